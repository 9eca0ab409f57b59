// Stand-in for Minecraft's Block (net.minecraft.world.level.block): a block kind with solidity, fluid, tags and properties.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    public static final int UPDATE_ALL = 3;

    private final String name;
    private final boolean solid;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private FluidState fluidState = Fluids.EMPTY.defaultFluidState();
    private BlockState defaultState;

    public Block(String name, boolean solid) {
        this.name = name;
        this.solid = solid;
    }

    /** Adds a property with its value in the default state (call from the constructor). */
    protected <T extends Comparable<T>> Block property(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
        defaultState = null;
        return this;
    }

    protected Block tag(TagKey<Block> tag) {
        tags.add(tag);
        return this;
    }

    protected Block fluid(FluidState fluidState) {
        this.fluidState = fluidState;
        return this;
    }

    public BlockState defaultBlockState() {
        if (defaultState == null) {
            defaultState = new BlockState(this, defaults);
        }
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    /**
     * There is one fluid per block here; Minecraft derives the fluid from each block state, such
     * as a waterlogged one.
     */
    public FluidState getFluidState() {
        return fluidState;
    }

    /** The block entity this block carries, or null when it has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    public boolean hasBlockEntity() {
        return false;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}

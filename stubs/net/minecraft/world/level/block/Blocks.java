// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): the vanilla blocks the mod and its tests use.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block STONE = new Block("minecraft:stone", true);
    public static final Block WATER = new Block("minecraft:water", false).fluid(Fluids.WATER.defaultFluidState());
    public static final Block CAULDRON = new Block("minecraft:cauldron", true);
    public static final Block WATER_CAULDRON = new LayeredCauldronBlock("minecraft:water_cauldron");
    public static final Block POINTED_DRIPSTONE = new Block("minecraft:pointed_dripstone", true);
    public static final Block DRIPSTONE_BLOCK = new Block("minecraft:dripstone_block", true);
    public static final Block OAK_LEAVES = new Block("minecraft:oak_leaves", true).tag(BlockTags.LEAVES);
    public static final Block IRON_BLOCK = new Block("minecraft:iron_block", true).tag(BlockTags.BEACON_BASE_BLOCKS);
    /**
     * The beacon here is a plain anonymous block; in Minecraft it is a BeaconBlock.
     */
    public static final Block BEACON = new Block("minecraft:beacon", true) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BeaconBlockEntity(pos, state);
        }

        @Override
        public boolean hasBlockEntity() {
            return true;
        }
    };

    private Blocks() {
    }
}

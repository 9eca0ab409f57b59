// Stand-in for Minecraft's FluidState (net.minecraft.world.level.material): a fluid and its amount (8 = source).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    static final int SOURCE_AMOUNT = 8;

    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() {
        return fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    /** Surface height inside the block: amount / 9 (8/9 for a source), 0 when empty. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        // Ignores level and pos; Minecraft gives 1.0 under the same fluid.
        return getAmount() / 9.0F;
    }

    @Override
    public String toString() {
        return fluid + "[" + getAmount() + "]";
    }
}

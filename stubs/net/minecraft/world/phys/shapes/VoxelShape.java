// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): a block's collision box.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public abstract class VoxelShape {
    public abstract boolean isEmpty();

    /** Largest coordinate along the axis inside the block (0..1); negative infinity when empty. */
    public abstract double max(Direction.Axis axis);
}

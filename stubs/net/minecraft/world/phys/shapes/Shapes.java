// Stand-in for Minecraft's Shapes (net.minecraft.world.phys.shapes): the full-cube and empty shapes.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class Shapes {
    private static final VoxelShape BLOCK = new Box(1.0D, 1.0D, 1.0D);
    private static final VoxelShape EMPTY = new VoxelShape() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public double max(Direction.Axis axis) {
            return Double.NEGATIVE_INFINITY;
        }
    };

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    private static final class Box extends VoxelShape {
        private final double maxX;
        private final double maxY;
        private final double maxZ;

        private Box(double maxX, double maxY, double maxZ) {
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public double max(Direction.Axis axis) {
            return switch (axis) {
                case X -> maxX;
                case Y -> maxY;
                case Z -> maxZ;
            };
        }
    }
}

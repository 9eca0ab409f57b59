/*
 * Keeps a player running on a water surface and lets them step off onto a shore block.
 * pinToSurface moves the feet toward a height just above the surface, but only by a limited step
 * and only when the moved box is free. It then sets the horizontal velocity from the direction and
 * speed, with a small vertical correction. tryShoreDismount probes ahead for a solid, non-water
 * block whose top sits near the surface, lifts the player onto it and gives them upward exit
 * velocity. Both methods reset fall distance and mark the motion for sending.
 */
package net.renvatro.event;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ResonanceWaterRunMount {
    /**
     * Farther of the two probe distances, in blocks along the direction; the nearer probe at 0.42
     * is tried first.
     */
    private static final double SHORE_PROBE_AHEAD = 0.68D;

    private ResonanceWaterRunMount() {
    }

    public static boolean pinToSurface(Player player, double surfaceY, Vec3 direction,
            double speed, double feetOffset) {
        double targetFeetY = surfaceY + feetOffset;
        double correction = targetFeetY - player.getY();
        // The returned flag is taken before clamping, so it is true only when the feet sit more
        // than 0.02 below the target; being above the target never counts.
        boolean corrected = correction > 0.02D;
        // Limits one call's position step to 0.16 down or 0.18 up; a feet gap of 0.5 below target
        // moves the player only 0.18.
        correction = Mth.clamp(correction, -0.16D, 0.18D);
        if (Math.abs(correction) > 0.001D
                && player.level().noCollision(player, player.getBoundingBox().move(0.0D, correction, 0.0D))) {
            player.setPos(player.getX(), player.getY() + correction, player.getZ());
            // Leaves the remaining gap for the velocity step below; if the box was blocked, the
            // full gap is still there.
            correction = targetFeetY - player.getY();
        }

        // Gaps under 0.025 give no vertical speed; otherwise 24% of the gap, clamped; a remaining
        // gap of 0.10 gives 0.024.
        double vertical = Math.abs(correction) < 0.025D
                ? 0.0D : Mth.clamp(correction * 0.24D, -0.018D, 0.035D);
        player.setDeltaMovement(direction.x * speed, vertical, direction.z * speed);
        player.resetFallDistance();
        // Flags the entity so the new velocity is sent to the client.
        player.hurtMarked = true;
        return corrected;
    }

    public static boolean tryShoreDismount(Player player, double surfaceY, Vec3 direction, double speed) {
        // A direction with length under about 0.71 counts as no heading, and nothing is probed.
        if (direction.lengthSqr() < 0.5D) {
            return false;
        }

        for (double probe : new double[] { 0.42D, SHORE_PROBE_AHEAD }) {
            double probeX = player.getX() + direction.x * probe;
            double probeZ = player.getZ() + direction.z * probe;
            int blockX = Mth.floor(probeX);
            int blockZ = Mth.floor(probeZ);
            // The rows checked are this block and the ones just below and above it.
            int feetBlockY = Mth.floor(surfaceY - 0.02D);
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos pos = new BlockPos(blockX, feetBlockY + dy, blockZ);
                if (player.level().getFluidState(pos).is(FluidTags.WATER)) {
                    continue;
                }

                BlockState state = player.level().getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(player.level(), pos);
                if (shape.isEmpty()) {
                    continue;
                }

                double topY = pos.getY() + shape.max(Direction.Axis.Y);
                // Only block tops from 0.20 below to 0.62 above the surface count as shore.
                if (topY < surfaceY - 0.20D || topY > surfaceY + 0.62D) {
                    continue;
                }

                // Never lowers the player; the target is 0.025 above the block top.
                double targetY = Math.max(player.getY(), topY + 0.025D);
                double climb = targetY - player.getY();
                if (climb > 0.62D) {
                    continue;
                }
                AABB targetBox = player.getBoundingBox().move(0.0D, climb, 0.0D);
                if (!player.level().noCollision(player, targetBox)) {
                    continue;
                }

                if (climb > 0.001D) {
                    player.setPos(player.getX(), targetY, player.getZ());
                }
                Vec3 velocity = player.getDeltaMovement();
                // Exit lift is at least 0.14 plus 22% of the climb, so a climb of 0.5 gives 0.25,
                // unless the player already rises faster.
                double exitVertical = Math.max(velocity.y, 0.14D + Math.max(0.0D, climb) * 0.22D);
                player.setDeltaMovement(direction.x * speed, exitVertical, direction.z * speed);
                player.resetFallDistance();
                player.hurtMarked = true;
                return true;
            }
        }
        return false;
    }
}

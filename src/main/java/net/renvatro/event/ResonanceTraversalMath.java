/*
 * Stateless velocity helpers: each takes the current motion, and optionally the look and wall
 * normal, and returns a new vector for a water-run jump or the horizontal part of a wall jump.
 */
package net.renvatro.event;

import net.minecraft.world.phys.Vec3;

/** 물 위 달리기 점프와 벽 점프의 속도 계산. */
public final class ResonanceTraversalMath {
    /**
     * A 35° split puts cos ≈ 0.819 of the direction along the wall and sin ≈ 0.574 outward.
     */
    private static final double WALL_JUMP_ANGLE_RADIANS = Math.toRadians(35.0D);

    private ResonanceTraversalMath() {
    }

    /**
     * 수평 속도는 최소 0.44로 보존하고 수직 속도는 최소 0.42로 올린다.
     * 거의 멈춘 상태에서는 시선 방향을 사용한다.
     */
    public static Vec3 waterRunJumpVelocity(Vec3 motion, Vec3 look) {
        Vec3 horizontal = new Vec3(motion.x, 0.0D, motion.z);
        double speed = horizontal.length();
        // Below 0.04 horizontal speed the flattened look direction is used instead.
        Vec3 direction = speed > 0.04D ? horizontal.normalize() : new Vec3(look.x, 0.0D, look.z);
        if (direction.lengthSqr() > 1.0E-3D) {
            direction = direction.normalize();
        } else {
            // A zero direction makes the result keep the original horizontal motion unchanged.
            direction = new Vec3(0.0D, 0.0D, 0.0D);
        }

        // Example: a speed of 0.3 is raised to 0.44, while 0.6 is kept; vertical speed becomes at
        // least 0.42.
        double preserved = Math.max(speed, 0.44D);
        double vertical = Math.max(motion.y, 0.42D);
        Vec3 nextHorizontal = direction.lengthSqr() > 1.0E-3D ? direction.scale(preserved) : horizontal;
        return new Vec3(nextHorizontal.x, vertical, nextHorizontal.z);
    }

    /**
     * 수평 속도를 벽면 접선에서 법선 쪽으로 35° 기운 방향으로 재지향하고, 속력을 최소/최대 범위로 제한한다.
     */
    public static Vec3 wallJumpHorizontal(Vec3 motion, Vec3 normal, Vec3 look, boolean overdrive) {
        Vec3 horizontalMotion = new Vec3(motion.x, 0.0D, motion.z);
        // Subtracting the normal component leaves the part of the motion that runs along the wall.
        Vec3 tangent = horizontalMotion.subtract(normal.scale(horizontalMotion.dot(normal)));
        if (tangent.lengthSqr() < 1.0E-3D) {
            // With almost no motion along the wall, a perpendicular to the normal is used, flipped
            // to the side the player looks toward.
            tangent = new Vec3(-normal.z, 0.0D, normal.x);
            Vec3 flatLook = new Vec3(look.x, 0.0D, look.z);
            if (flatLook.lengthSqr() > 1.0E-3D && tangent.dot(flatLook) < 0.0D) {
                tangent = tangent.scale(-1.0D);
            }
        }
        tangent = tangent.normalize();
        Vec3 outward = normal.normalize();

        Vec3 direction = tangent.scale(Math.cos(WALL_JUMP_ANGLE_RADIANS))
                .add(outward.scale(Math.sin(WALL_JUMP_ANGLE_RADIANS)))
                .normalize();
        double currentHorizontal = horizontalMotion.length();
        // Speed is bounded to 0.62–0.90, or 0.72–1.02 in overdrive; for example 0.5 becomes 0.62
        // and 1.2 becomes 0.90.
        double speed = Math.max(currentHorizontal, overdrive ? 0.72D : 0.62D);
        speed = Math.min(overdrive ? 1.02D : 0.90D, speed);
        return direction.scale(speed);
    }
}

/*
 * Spawns server-side particle effects through ServerLevel.sendParticles: a speed-scaled V-shaped
 * water wake behind a moving entity, a short splash burst for jumps from water, a ring burst on
 * landing, and dotted streams or trails between two points or two entities. The dust options are
 * built once as constants, and several aliases share the same two instances. Each entity overload
 * turns its entities into body-height points and delegates to the point version. Intensity-like
 * inputs pass through clamp01, which also maps non-finite values to zero.
 */
package net.renvatro.visual;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ResonanceParticleEffects {
    public static final DustParticleOptions ORIGINAL_ELECTRIC_DUST =
            new DustParticleOptions(Vec3.fromRGB24(0xFFE6FF).toVector3f(), 0.86F);
    public static final DustParticleOptions ORIGINAL_END_ROD_DUST =
            new DustParticleOptions(Vec3.fromRGB24(0xF4F5FF).toVector3f(), 1.02F);

    /**
     * These are aliases, not new options; each points at one of the two constants above.
     */
    public static final DustParticleOptions FULL_RESONANCE_DUST = ORIGINAL_ELECTRIC_DUST;
    public static final DustParticleOptions FULL_RESONANCE_BRIGHT_DUST = ORIGINAL_END_ROD_DUST;
    public static final DustParticleOptions FULL_FLOW_DUST = ORIGINAL_ELECTRIC_DUST;
    public static final DustParticleOptions FLOW_LOCK_DUST = ORIGINAL_END_ROD_DUST;
    public static final DustParticleOptions WATER_WAKE_DUST =
            new DustParticleOptions(Vec3.fromRGB24(0x3F76E4).toVector3f(), 0.80F);
    public static final DustParticleOptions WATER_WAKE_FOAM_DUST =
            new DustParticleOptions(Vec3.fromRGB24(0xE6F7FF).toVector3f(), 0.62F);
    public static final DustParticleOptions NEON_PURPLE_DUST = ORIGINAL_ELECTRIC_DUST;
    public static final DustParticleOptions NEON_PURPLE_BRIGHT_DUST = ORIGINAL_END_ROD_DUST;

    private ResonanceParticleEffects() {
    }

    /**
     * Returns false without spawning when horizontal motion is negligible or non-finite, when
     * combined intensity is too low, or on ticks the cadence skips. Example: speed 0.77 gives
     * speedIntensity 0.5, and flow and charge of 100 give energy 1.0, so intensity is 0.5 × 1.10 =
     * 0.55. Cadence is then 2, so only even surfaceTicks spawn, with 3 bands of 9 base segments.
     */
    public static boolean spawnWaterWake(ServerLevel level, Vec3 origin, Vec3 movement, double surfaceY, double speed,
                                         int surfaceTicks, double flow, double charge, boolean overdrive) {
        Vec3 flat = new Vec3(movement.x, 0.0, movement.z);
        double flatLenSq = flat.lengthSqr();
        if (!Double.isFinite(flatLenSq) || flatLenSq < 1.0E-5) {
            return false;
        }

        Vec3 forward = flat.normalize();
        // Horizontal perpendicular of forward, used to spread each band sideways.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        double speedIntensity = clamp01((speed - 0.30D) / 0.94D);
        double flowNorm = clamp01(flow / 100.0D);
        double chargeNorm = clamp01(charge / 100.0D);
        double energy = 0.58D * flowNorm + 0.42D * chargeNorm;
        double intensity = clamp01(speedIntensity * (0.82D + energy * 0.28D));
        if (intensity <= 0.025D) {
            return false;
        }

        // Higher intensity spawns more often: every tick at 0.70 and above, every second tick from
        // 0.38, otherwise every third tick.
        int cadence = intensity >= 0.70D ? 1 : (intensity >= 0.38D ? 2 : 3);
        if (surfaceTicks % cadence != 0) {
            return false;
        }

        // A fourth band appears only in overdrive above 0.72 intensity; length and half-width grow
        // with intensity, and grow more in overdrive.
        int bandCount = overdrive && intensity > 0.72D ? 4 : 3;
        double baseLength = 1.40D + intensity * (overdrive ? 2.75D : 2.30D);
        double baseHalfWidth = 0.68D + intensity * (overdrive ? 1.55D : 1.28D);
        int baseSegments = Math.max(7, Math.min(11, 7 + (int) Math.round(intensity * 4.0D)));
        double phase = surfaceTicks * 0.48D;
        Vec3 surfaceOrigin = new Vec3(origin.x, surfaceY + 0.145D, origin.z);

        for (int band = 0; band < bandCount; band++) {
            // age runs from 0 for the nearest band to 1 for the farthest, and the max guard keeps
            // the division defined. Older bands sit further back, are longer and wider, and lose
            // one segment every two bands. Each also gets a phase lag so the bands' ripples do not
            // move in step.
            double age = (double) band / Math.max(1, bandCount - 1);
            double backOffset = 0.14D + band * (0.46D + intensity * 0.12D);
            double length = baseLength * (1.0D + age * 0.28D);
            double width = baseHalfWidth * (1.0D + age * 0.42D);
            int segments = Math.max(3, baseSegments - band / 2);
            Vec3 apex = surfaceOrigin.subtract(forward.scale(backOffset));
            spawnWakeBand(level, apex, forward, right, length, width, segments,
                    phase - band * 0.72D, age, intensity, overdrive);
        }

        // Splash spray at the wake origin: 2 to 5 particles normally, or 2 to 6 in overdrive.
        int bowCount = 2 + (int) Math.round(intensity * (overdrive ? 4.0D : 3.0D));
        level.sendParticles(
                ParticleTypes.SPLASH,
                surfaceOrigin.x,
                surfaceOrigin.y + 0.015D,
                surfaceOrigin.z,
                bowCount,
                0.15D + intensity * 0.15D,
                0.018D,
                0.15D + intensity * 0.15D,
                0.035D + intensity * 0.035D
        );
        return true;
    }

    public static void spawnWaterJumpBurst(ServerLevel level, Vec3 origin, Vec3 movement, double feetY) {
        Vec3 flat = new Vec3(movement.x, 0.0, movement.z);
        // Falls back to +Z when there is no horizontal motion, so the burst still has a direction.
        Vec3 forward = flat.lengthSqr() > 1.0E-5 ? flat.normalize() : new Vec3(0.0, 0.0, 1.0);
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 base = new Vec3(origin.x, feetY + 0.08D, origin.z);
        // Seven points in a shallow V: the centre point sits 0.10 behind the feet, and each step
        // outward moves 0.09 sideways and 0.035 further back.
        for (int i = -3; i <= 3; i++) {
            Vec3 p = base.subtract(forward.scale(0.10D + Math.abs(i) * 0.035D)).add(right.scale(i * 0.09D));
            level.sendParticles(WATER_WAKE_DUST, p.x, p.y, p.z, 2, 0.015D, 0.012D, 0.015D, 0.0D);
            level.sendParticles(ParticleTypes.SPLASH, p.x, p.y, p.z, 1, 0.030D, 0.010D, 0.030D, 0.040D);
        }
    }

    public static boolean spawnWaterWake(ServerLevel level, Vec3 origin, Vec3 movement, double surfaceY, double speed,
                                         int surfaceTicks, boolean overdrive) {
        // Uses one value for both flow and charge: 100 in overdrive, 60 otherwise, which gives
        // energy 1.0 or 0.6.
        double meterLevel = overdrive ? 100.0D : 60.0D;
        return spawnWaterWake(level, origin, movement, surfaceY, speed, surfaceTicks,
                meterLevel, meterLevel, overdrive);
    }

    private static void spawnWakeBand(ServerLevel level, Vec3 apex, Vec3 forward, Vec3 right, double length,
                                      double halfWidth, int segments, double phase, double age, double intensity,
                                      boolean overdrive) {
        // Draws both arms of the V, one per side sign, outward from the apex.
        for (int sideSign : new int[] {-1, 1}) {
            for (int i = 0; i <= segments; i++) {
                double t = (double) i / Math.max(1, segments);
                // t runs from 0 to 1 along the arm. The exponents make sideways spread grow faster
                // than backward distance near the apex, so the arm curves outward. At t = 1 the
                // point is exactly length behind the apex and halfWidth to the side.
                double back = length * (0.14D * t + 0.86D * Math.pow(t, 1.12D));
                double lateral = sideSign * halfWidth * (0.10D * t + 0.90D * Math.pow(t, 0.78D));
                // Small sine offsets animate the edge: outward ripple grows toward the arm's tip,
                // and vertical ripple shrinks for older bands.
                double outwardRipple = Math.sin(phase + t * Math.PI * 1.65D + sideSign * 0.35D)
                        * (0.012D + intensity * 0.022D) * (0.35D + t * 0.65D);
                double yRipple = Math.sin(phase * 0.72D + t * Math.PI * 2.0D) * (0.005D + intensity * 0.010D)
                        * (1.0D - age * 0.45D);
                Vec3 point = apex
                        .subtract(forward.scale(back))
                        .add(right.scale(lateral + sideSign * outwardRipple))
                        .add(0.0D, yRipple, 0.0D);

                // Only the first band (age 0) is below 0.20, so only it uses wake dust at every
                // point; older bands use foam dust on alternating indices. Splash falls on every
                // third point for the newest band and every second point otherwise, shifted by age
                // so the bands do not line up.
                boolean newest = age < 0.20D;
                boolean dustPoint = newest || ((i + sideSign + segments) & 1) == 0;
                if (dustPoint) {
                    level.sendParticles(
                            newest ? WATER_WAKE_DUST : WATER_WAKE_FOAM_DUST,
                            point.x,
                            point.y + 0.018D,
                            point.z,
                            2,
                            0.006D,
                            0.003D,
                            0.006D,
                            0.0D
                    );
                }
                if (((i + (int) Math.round(age * 3.0D)) % (newest ? 3 : 2)) == 0) {
                    level.sendParticles(
                            ParticleTypes.SPLASH,
                            point.x,
                            point.y,
                            point.z,
                            1,
                            0.018D,
                            0.004D,
                            0.018D,
                            0.018D + intensity * 0.025D + (overdrive ? 0.006D : 0.0D)
                    );
                }
            }
        }
    }

    /**
     * Returns the core count plus one per ring point. Example: chargeNorm 1 and a fall of 31 give
     * fallNorm 0.5 and coreCount 10 + round(8 + 3) = 21. That yields 16 ring points at radius 0.55
     * and a return of 37.
     */
    public static int spawnLandingGuardBurst(ServerLevel level, Vec3 feet, double chargeNorm, float fallDistance) {
        double energy = clamp01(chargeNorm);
        // Falls of 7 or less add nothing, and the fall term reaches full strength at 55.
        double fallNorm = clamp01((fallDistance - 7.0D) / 48.0D);
        int coreCount = 10 + (int) Math.round(8.0D * energy + 6.0D * fallNorm);
        level.sendParticles(
                NEON_PURPLE_DUST,
                feet.x,
                feet.y + 0.025D,
                feet.z,
                coreCount,
                0.22D + 0.14D * energy,
                0.035D,
                0.22D + 0.14D * energy,
                0.035D + 0.025D * fallNorm
        );

        int ringPoints = 12 + (energy >= 0.50D ? 4 : 0);
        double radius = 0.34D + 0.16D * energy + 0.10D * fallNorm;
        for (int i = 0; i < ringPoints; i++) {
            double angle = Math.PI * 2.0D * i / ringPoints;
            double x = feet.x + Math.cos(angle) * radius;
            double z = feet.z + Math.sin(angle) * radius;
            // Lift rises and falls twice around the ring, giving it a slight wave.
            double lift = 0.020D + 0.018D * Math.sin(angle * 2.0D);
            level.sendParticles(NEON_PURPLE_DUST, x, feet.y + lift, z, 1, 0.012D, 0.008D, 0.012D, 0.010D);
        }
        return coreCount + ringPoints;
    }

    /**
     * Returns 0 when the points are closer than 0.05 or the distance is non-finite; otherwise
     * returns the number of points drawn. Example: intensity 0.5 gives 7 + round(4.5) = 12
     * segments, so 13 points from start to end inclusive.
     */
    public static int spawnKineticStream(ServerLevel level, Vec3 start, Vec3 end, double intensity, boolean flowLock) {
        Vec3 span = end.subtract(start);
        double distance = span.length();
        if (distance < 0.05D || !Double.isFinite(distance)) {
            return 0;
        }

        int segments = Math.min(18, 7 + (int) Math.round(clamp01(intensity) * 9.0D));
        Vec3 step = span.normalize().scale(distance / segments);
        Vec3 cursor = start;
        for (int i = 0; i <= segments; i++) {
            // Spread shrinks along the stream to 0.45 of its starting value at the end, and every
            // third point also gets a brighter particle.
            double fade = 1.0D - (double) i / segments * 0.55D;
            level.sendParticles(NEON_PURPLE_DUST, cursor.x, cursor.y, cursor.z, 1,
                    0.012D * fade, 0.012D * fade, 0.012D * fade, 0.0D);
            if (i % 3 == 0) {
                level.sendParticles(NEON_PURPLE_BRIGHT_DUST, cursor.x, cursor.y, cursor.z, 1,
                        0.010D, 0.010D, 0.010D, 0.015D + 0.020D * clamp01(intensity));
            }
            cursor = cursor.add(step);
        }
        return segments + 1;
    }

    public static int spawnKineticStream(ServerLevel level, LivingEntity from, LivingEntity to, double intensity,
                                         boolean flowLock) {
        // Starts at 58% of the source's bounding-box height and ends at 52% of the target's.
        Vec3 start = from.position().add(0.0, from.getBbHeight() * 0.58D, 0.0);
        Vec3 end = to.position().add(0.0, to.getBbHeight() * 0.52D, 0.0);
        return spawnKineticStream(level, start, end, intensity, flowLock);
    }

    public static int spawnNeonPurpleTrail(ServerLevel level, Vec3 start, Vec3 end, double intensity) {
        Vec3 span = end.subtract(start);
        double distance = span.length();
        if (!Double.isFinite(distance) || distance < 0.04D) {
            return 0;
        }

        double clamped = clamp01(intensity);
        // Segment count follows distance and is held between 6 and 24. Example: distance 2 at
        // intensity 0 gives ceil(9.0) = 9 segments and a return of 10.
        int segments = Math.min(24, Math.max(6, (int) Math.ceil(distance * (4.5D + clamped * 2.5D))));
        // Dividing the span by segments places the last cursor exactly on end.
        Vec3 step = span.scale(1.0D / segments);
        Vec3 cursor = start;
        for (int i = 0; i <= segments; i++) {
            double tail = 1.0D - (double) i / segments;
            level.sendParticles(NEON_PURPLE_DUST, cursor.x, cursor.y, cursor.z, 1,
                    0.006D + 0.010D * tail, 0.006D, 0.006D + 0.010D * tail, 0.0D);
            // Every fourth point gets a brighter accent, while horizontal spread tapers from start
            // to end.
            if ((i & 3) == 0) {
                level.sendParticles(NEON_PURPLE_BRIGHT_DUST, cursor.x, cursor.y, cursor.z, 1,
                        0.006D, 0.006D, 0.006D, 0.012D + clamped * 0.018D);
            }
            cursor = cursor.add(step);
        }
        return segments + 1;
    }

    public static int spawnNeonPurpleTrail(ServerLevel level, LivingEntity from, LivingEntity to, double intensity) {
        return spawnNeonPurpleTrail(level, from.position().add(0.0, from.getBbHeight() * 0.58D, 0.0),
                to.position().add(0.0, to.getBbHeight() * 0.52D, 0.0), intensity);
    }

    private static double clamp01(double value) {
        // Non-finite values become 0, so NaN or infinite inputs switch an effect off rather than
        // maxing it out.
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}

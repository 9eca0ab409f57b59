/*
 * Caches resonance state on the client for each entity id. accept clamps each incoming field, then
 * stores the new snapshot with the prior one and the time it arrived. snapshot returns the latest
 * value while it is under 2.5 s old. animationSnapshot blends the prior and current values for
 * rendering and, after 0.9 s, zeroes speeds and flags. Stale entries are dropped when read; clear
 * removes them directly. The concurrent map lets packet handling and rendering touch entries
 * without extra locking.
 */
package net.renvatro.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResonanceClientState {
    /**
     * Bits 2, 4 and 11 are not defined here, so the mask below strips them from incoming flags.
     */
    public static final int FLAG_OVERDRIVE = 1 << 0;
    public static final int FLAG_WALL_RUN = 1 << 1;
    public static final int FLAG_SURFACE_WATER = 1 << 3;
    public static final int FLAG_FLOW_LOCK = 1 << 5;
    public static final int FLAG_VAULT = 1 << 6;
    public static final int FLAG_ECHO_CHARGING = 1 << 7;
    public static final int FLAG_KINETIC_SLAM = 1 << 8;
    public static final int FLAG_WALL_KICK = 1 << 9;
    public static final int FLAG_DASH = 1 << 10;
    public static final int FLAG_KINETIC_ROLL = 1 << 12;
    public static final int FLAG_KINETIC_LEAP = 1 << 13;
    /**
     * Applied in accept, so unknown bits never reach a snapshot.
     */
    private static final int KNOWN_FLAGS = FLAG_OVERDRIVE | FLAG_WALL_RUN | FLAG_SURFACE_WATER
            | FLAG_FLOW_LOCK | FLAG_VAULT | FLAG_ECHO_CHARGING | FLAG_KINETIC_SLAM
            | FLAG_WALL_KICK | FLAG_DASH | FLAG_KINETIC_ROLL | FLAG_KINETIC_LEAP;
    // Animation data expires well before the state itself; past this grace period no motion is emitted.
    private static final long ANIMATION_STALE_NANOS = 900_000_000L;
    /**
     * Once an entry is 2.5 s past receipt, reads treat it as gone.
     */
    private static final long STALE_NANOS = 2_500_000_000L;
    private static final Map<Integer, TimedSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    private ResonanceClientState() {
    }

    public static void accept(ResonanceStatePayload payload) {
        // Each field is clamped to its range and non-finite floats become 0; a charge of 150
        // becomes 100, and a combo of -3 becomes 0.
        Snapshot next = new Snapshot(
                finiteClamp(payload.charge(), 0.0F, 100.0F),
                finiteClamp(payload.flow(), 0.0F, 100.0F),
                clampInt(payload.combo(), 0, 64),
                clampInt(payload.pieces(), 0, 4),
                clampInt(payload.dashCooldown(), 0, 1_200),
                clampInt(payload.leapCooldown(), 0, 1_200),
                clampInt(payload.echoCooldown(), 0, 1_200),
                clampInt(payload.slamCooldown(), 0, 1_200),
                clampInt(payload.wallKickCooldown(), 0, 1_200),
                clampInt(payload.rollCooldown(), 0, 1_200),
                clampInt(payload.wallSide(), -1, 1),
                finiteClamp(payload.horizontalSpeed(), 0.0F, 8.0F),
                finiteClamp(payload.verticalSpeed(), -8.0F, 8.0F),
                payload.flags() & KNOWN_FLAGS);
        long now = System.nanoTime();
        // The first packet uses next as its own previous, so blending starts flat; later packets
        // shift the old current into previous.
        SNAPSHOTS.compute(payload.entityId(), (id, prior) -> {
            Snapshot previous = prior == null ? next : prior.current;
            return new TimedSnapshot(previous, next, now);
        });
    }

    /**
     * Non-finite values become 0, which lies inside every range used here.
     */
    private static float finiteClamp(float value, float min, float max) {
        if (!Float.isFinite(value)) {
            return 0.0F;
        }
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Latest snapshot for the entity, or {@link Snapshot#EMPTY} once it is older than the stale limit.
     */
    public static Snapshot snapshot(int entityId) {
        TimedSnapshot timed = fresh(entityId);
        return timed == null ? Snapshot.EMPTY : timed.current;
    }

    /**
     * Snapshot for animation. After the animation grace period the motion values and flags are released.
     */
    public static Snapshot animationSnapshot(int entityId) {
        return animationSnapshot(entityId, 1.0F);
    }

    /**
     * Same as {@link #animationSnapshot(int)}, but interpolates between the previous and the current
     * snapshot by the given partial tick.
     */
    public static Snapshot animationSnapshot(int entityId, float partialTick) {
        TimedSnapshot timed = fresh(entityId);
        if (timed == null) {
            return Snapshot.EMPTY;
        }

        long age = System.nanoTime() - timed.receivedAtNanos;
        if (age > ANIMATION_STALE_NANOS) {
            return timed.current.withAnimationReleased();
        }
        // Clamping the partial tick keeps the blend between the two snapshots and stops it going
        // past them.
        return timed.current.interpolateFrom(timed.previous, finiteClamp(partialTick, 0.0F, 1.0F));
    }

    /**
     * Returns true when the newest snapshot is past the animation grace period but still within the
     * state's stale limit.
     */
    public static boolean isAnimationSoftStale(int entityId) {
        // Reads the map directly and, unlike fresh, never removes a stale entry.
        TimedSnapshot timed = SNAPSHOTS.get(entityId);
        if (timed == null) {
            return false;
        }
        long age = System.nanoTime() - timed.receivedAtNanos;
        return age > ANIMATION_STALE_NANOS && age <= STALE_NANOS;
    }

    private static TimedSnapshot fresh(int entityId) {
        TimedSnapshot timed = SNAPSHOTS.get(entityId);
        if (timed == null) {
            return null;
        }
        long age = System.nanoTime() - timed.receivedAtNanos;
        if (age > STALE_NANOS) {
            // Removes the entry only if it is still this one, so a snapshot stored meanwhile
            // survives.
            SNAPSHOTS.remove(entityId, timed);
            return null;
        }
        return timed;
    }

    public static void clear(int entityId) {
        SNAPSHOTS.remove(entityId);
    }

    public static void clear() {
        SNAPSHOTS.clear();
    }

    /**
     * Fields follow the payload's order and hold the ranges that accept clamps them to.
     */
    public record Snapshot(
            float charge,
            float flow,
            int combo,
            int pieces,
            int dashCooldown,
            int leapCooldown,
            int echoCooldown,
            int slamCooldown,
            int wallKickCooldown,
            int rollCooldown,
            int wallSide,
            float horizontalSpeed,
            float verticalSpeed,
            int flags) {
        public static final Snapshot EMPTY =
                new Snapshot(0F, 0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0F, 0F, 0);

        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        private Snapshot interpolateFrom(Snapshot previous, float t) {
            // A t of about 1 returns the current snapshot as is, which covers the default partial
            // tick of 1.
            if (previous == null || t >= 0.9999F) {
                return this;
            }
            // Only charge, flow and the two speeds blend; counts, cooldowns, wall side and flags
            // switch to the current values at once.
            return new Snapshot(
                    lerp(previous.charge, charge, t),
                    lerp(previous.flow, flow, t),
                    combo,
                    pieces,
                    dashCooldown,
                    leapCooldown,
                    echoCooldown,
                    slamCooldown,
                    wallKickCooldown,
                    rollCooldown,
                    wallSide,
                    lerp(previous.horizontalSpeed, horizontalSpeed, t),
                    lerp(previous.verticalSpeed, verticalSpeed, t),
                    flags);
        }

        /**
         * Zeroes the motion speeds and all flags but keeps gauges and cooldowns.
         */
        private Snapshot withAnimationReleased() {
            return new Snapshot(
                    charge,
                    flow,
                    combo,
                    pieces,
                    dashCooldown,
                    leapCooldown,
                    echoCooldown,
                    slamCooldown,
                    wallKickCooldown,
                    rollCooldown,
                    wallSide,
                    0F,
                    0F,
                    0);
        }

        private static float lerp(float from, float to, float t) {
            // Guards against overflow to infinity when the endpoints are extreme.
            float value = from + (to - from) * t;
            return Float.isFinite(value) ? value : 0F;
        }
    }

    /**
     * Holds previous, current and System.nanoTime at receipt; ages are differences from that
     * stamp.
     */
    private record TimedSnapshot(Snapshot previous, Snapshot current, long receivedAtNanos) {
    }
}

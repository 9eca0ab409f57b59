/*
 * Runs a visual-only pose preview for each server player. A successful start stores a TestState in
 * a shared concurrent map keyed by player UUID and at once sends a synthetic
 * ResonanceStatePayload; each later server tick of that player sends another one, built from the
 * pose's fixed flags, wall side and speeds, until the countdown runs out. Ending the test, whether
 * by stop or by the countdown, sends a released snapshot rebuilt from the player's real status and
 * motion. Logout discards the entry without sending anything. Nothing in this class writes to the
 * player's motion; it only sends payloads and log lines.
 */
package net.renvatro.event;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.renvatro.RenvaTroMod;
import net.renvatro.network.ResonanceStatePayload;

@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME)
public final class ResonanceAnimationTestEvents {
    /**
     * One entry per player UUID, so starting a new test while one runs replaces it with a fresh
     * countdown. The tick handler only removes the exact instance it read.
     */
    private static final Map<UUID, TestState> ACTIVE = new ConcurrentHashMap<>();

    private ResonanceAnimationTestEvents() {
    }

    /**
     * Returns false without touching ACTIVE when the name is null or unknown; the match is
     * case-insensitive through DebugPose.parse. On success the first snapshot goes out right away,
     * so the pose shows before the next tick.
     */
    public static boolean start(final ServerPlayer player, final String requestedPose) {
        final DebugPose pose = DebugPose.parse(requestedPose);
        if (pose == null) {
            return false;
        }
        // Remaining starts at the pose duration and age at 0, so roll counts down from 12.
        final TestState test = new TestState(pose, pose.durationTicks, 0);
        ACTIVE.put(player.getUUID(), test);
        sendTestSnapshot(player, test);
        RenvaTroMod.LOGGER.info(
                "[ResonanceAnimationTest] DEBUG_ANIM_START player={} pose={} durationTicks={} visualOnly=true snapshotPairStabilized=true",
                player.getScoreboardName(), pose.id, pose.durationTicks);
        return true;
    }

    /**
     * Returns false when no test was running, and in that case no released snapshot is sent.
     */
    public static boolean stop(final ServerPlayer player) {
        final TestState removed = ACTIVE.remove(player.getUUID());
        if (removed == null) {
            return false;
        }
        sendReleasedSnapshot(player);
        RenvaTroMod.LOGGER.info("[ResonanceAnimationTest] DEBUG_ANIM_END player={} pose={} ageTicks={} reason=manual",
                player.getScoreboardName(), removed.pose.id, removed.ageTicks);
        return true;
    }

    /**
     * Produces the text for /resonance anim status, e.g. "roll age=3 remaining=9" three ticks into
     * a roll, or "none" when idle.
     */
    public static String status(final ServerPlayer player) {
        final TestState state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return "none";
        }
        return state.pose.id + " age=" + state.ageTicks + " remaining=" + state.remainingTicks;
    }

    /**
     * Holds the same ids DebugPose.parse accepts, in enum order; a new pose needs an entry here
     * and a literal in the command tree.
     */
    public static String supportedPoses() {
        return "roll, slam, dash, vault, wallrun_left, wallrun_right, walljump_left, walljump_right, waterrun, leap, echo, overdrive, flowlock";
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the entry only; no released snapshot is sent for a player who is leaving.
        ACTIVE.remove(event.getEntity().getUUID());
    }

    /**
     * LOWEST priority makes this run after higher-priority subscribers of the same post-tick
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        final TestState test = ACTIVE.get(player.getUUID());
        if (test == null) {
            return;
        }

        // Countdown trace for roll (12 ticks): the tick handler sends snapshots while remaining is
        // 12 down to 1, and on the following tick remaining is 0 and the test ends. The
        // two-argument remove deletes only if the map still holds this instance.
        if (test.remainingTicks <= 0) {
            ACTIVE.remove(player.getUUID(), test);
            sendReleasedSnapshot(player);
            RenvaTroMod.LOGGER.info("[ResonanceAnimationTest] DEBUG_ANIM_END player={} pose={} ageTicks={} reason=complete",
                    player.getScoreboardName(), test.pose.id, test.ageTicks);
            return;
        }

        sendTestSnapshot(player, test);
        // Frame logs happen at age 0, at every tenth age and on the last active tick; a 24-tick
        // dash logs at ages 0, 10, 20 and 23.
        if (test.ageTicks == 0 || test.ageTicks % 10 == 0 || test.remainingTicks == 1) {
            final PoseSample sample = sample(test);
            RenvaTroMod.LOGGER.info(
                    "[ResonanceAnimationTest] DEBUG_ANIM_FRAME player={} pose={} age={} remaining={} flags={} wallSide={} hSpeed={} vSpeed={} rollCooldown={}",
                    player.getScoreboardName(), test.pose.id, test.ageTicks, test.remainingTicks,
                    sample.flags, sample.wallSide, fmt(sample.horizontalSpeed), fmt(sample.verticalSpeed),
                    sample.rollCooldown);
        }

        // Age and remaining move in lockstep, so while the test is active their sum always equals
        // the pose duration.
        test.ageTicks++;
        test.remainingTicks--;
    }

    /**
     * Charge, flow, combo, pieces and the named cooldowns come from the real debug status, while
     * roll cooldown, wall side, both speeds and flags come from the pose sample. The literal 0
     * after the leap cooldown fills a payload slot that this class never sets.
     */
    private static void sendTestSnapshot(final ServerPlayer player, final TestState test) {
        final ResonanceEvents.DebugStatus base = ResonanceEvents.debugStatus(player);
        final PoseSample sample = sample(test);
        final ResonanceStatePayload payload = new ResonanceStatePayload(player.getId(), (float) base.charge(),
                (float) base.flow(), base.combo(), base.pieces(), base.dashCooldown(), base.leapCooldown(), 0,
                base.slamCooldown(), base.wallKickCooldown(), sample.rollCooldown, sample.wallSide,
                sample.horizontalSpeed, sample.verticalSpeed, sample.flags);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    /**
     * Uses the same base fields, but roll cooldown comes from the real status and wall side and
     * flags are 0. Speeds come from real motion, clamped to 0..1.5 horizontally and -2..1
     * vertically, so a fall at y = -3.1 reports -2.
     */
    private static void sendReleasedSnapshot(final ServerPlayer player) {
        final ResonanceEvents.DebugStatus base = ResonanceEvents.debugStatus(player);
        final Vec3 motion = player.getDeltaMovement();
        final ResonanceStatePayload payload = new ResonanceStatePayload(player.getId(), (float) base.charge(),
                (float) base.flow(), base.combo(), base.pieces(), base.dashCooldown(), base.leapCooldown(), 0,
                base.slamCooldown(), base.wallKickCooldown(), base.rollCooldown(), 0,
                clamp((float) motion.horizontalDistance(), 0.0F, 1.5F), clamp((float) motion.y, -2.0F, 1.0F), 0);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    /**
     * Most poses report their fixed enum values; only ROLL and LEAP change with age.
     */
    private static PoseSample sample(final TestState test) {
        final DebugPose pose = test.pose;
        float h = pose.horizontalSpeed;
        float v = pose.verticalSpeed;
        int rollCooldown = 0;

        if (pose == DebugPose.ROLL) {
            // Roll cooldown counts down from 17 at age 0 to 9 at age 8 and then holds at 9; age 3
            // gives 17 - 3 = 14.
            rollCooldown = Math.max(9, 17 - Math.min(test.ageTicks, 8));
        } else if (pose == DebugPose.LEAP) {
            // Progress p runs from 0 to 1 over the pose's ticks. Leap lasts 10 ticks, so p = age /
            // 9 and reaches 1 on its last tick; Math.max(1, ...) keeps the divisor positive for a
            // one-tick duration.
            final float p = clamp(test.ageTicks / Math.max(1.0F, pose.durationTicks - 1.0F), 0.0F, 1.0F);
            // Vertical speed falls linearly from 0.54 to 0.04 while p < 0.42, then from 0.04 down
            // to -0.52 at p = 1. At age 3, p ≈ 0.333, so v ≈ 0.54 - 0.794 × 0.5 ≈ 0.143.
            if (p < 0.42F) {
                v = 0.54F - (p / 0.42F) * 0.50F;
            } else {
                v = 0.04F - ((p - 0.42F) / 0.58F) * 0.56F;
            }
        }

        return new PoseSample(pose.flags, pose.wallSide, h, v, rollCooldown);
    }

    private static float clamp(final float value, final float min, final float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String fmt(final float value) {
        // Locale.ROOT keeps a dot as the decimal separator in log output whatever the server
        // locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * A mutable countdown held in ACTIVE; only the tick handler advances it.
     */
    private static final class TestState {
        private final DebugPose pose;
        private int remainingTicks;
        private int ageTicks;

        private TestState(final DebugPose pose, final int remainingTicks, final int ageTicks) {
            this.pose = pose;
            this.remainingTicks = remainingTicks;
            this.ageTicks = ageTicks;
        }
    }

    private record PoseSample(int flags, int wallSide, float horizontalSpeed, float verticalSpeed, int rollCooldown) {
    }

    /**
     * Each constant holds the command id, a single-bit flags value, a wall side (-1 for the _left
     * ids, 1 for _right, 0 otherwise), horizontal and vertical speed, and a duration in ticks.
     */
    private enum DebugPose {
        ROLL("roll", 4096, 0, 0.45F, 0.0F, 12),
        SLAM("slam", 256, 0, 0.18F, -1.05F, 40),
        DASH("dash", 1024, 0, 1.0F, 0.08F, 24),
        VAULT("vault", 64, 0, 0.62F, 0.36F, 10),
        WALL_RUN_LEFT("wallrun_left", 2, -1, 0.66F, 0.04F, 60),
        WALL_RUN_RIGHT("wallrun_right", 2, 1, 0.66F, 0.04F, 60),
        WALL_JUMP_LEFT("walljump_left", 512, -1, 0.72F, 0.42F, 30),
        WALL_JUMP_RIGHT("walljump_right", 512, 1, 0.72F, 0.42F, 30),
        WATER_RUN("waterrun", 8, 0, 0.68F, 0.0F, 60),
        LEAP("leap", 8192, 0, 0.74F, 0.54F, 10),
        ECHO("echo", 128, 0, 0.0F, 0.0F, 50),
        OVERDRIVE("overdrive", 1, 0, 0.0F, 0.0F, 80),
        FLOW_LOCK("flowlock", 32, 0, 0.0F, 0.0F, 80);

        private final String id;
        private final int flags;
        private final int wallSide;
        private final float horizontalSpeed;
        private final float verticalSpeed;
        private final int durationTicks;

        DebugPose(final String id, final int flags, final int wallSide, final float horizontalSpeed,
                  final float verticalSpeed, final int durationTicks) {
            this.id = id;
            this.flags = flags;
            this.wallSide = wallSide;
            this.horizontalSpeed = horizontalSpeed;
            this.verticalSpeed = verticalSpeed;
            this.durationTicks = durationTicks;
        }

        /**
         * Compares against every id in a linear scan; null or no match returns null, which start
         * reports as failure.
         */
        private static DebugPose parse(final String value) {
            if (value == null) {
                return null;
            }
            for (DebugPose pose : values()) {
                if (pose.id.equalsIgnoreCase(value)) {
                    return pose;
                }
            }
            return null;
        }
    }
}

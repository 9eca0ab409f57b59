/*
 * Changes fall damage for players wearing all four resonance pieces through two LivingFallEvent
 * passes that share per-UUID maps. The HIGHEST pass reads ResonanceEvents.debugStatus and decides
 * whether the landing is protected. It zeroes the multiplier in that case and stores a
 * LandingContext for every four-piece landing. The LOWEST pass, which also sees cancelled events,
 * consumes that context for the same tick. It then either re-zeroes the multiplier and applies a
 * rebound, or caps the multiplier at the suit value. The rebound writes tick deadlines for
 * cooldown and roll hold, and the player tick handler keeps the roll state raised until the hold
 * runs out. Roll state lives inside ResonanceEvents and is reached through reflective Field
 * handles that are looked up once and cached; after a failed lookup, roll forcing is skipped.
 */
package net.renvatro.event;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.renvatro.visual.ResonanceParticleEffects;

/**
 * 공명 세트 낙하 안정화.
 *
 * <p>4부위 착용, 충전 25 이상, 낙하 거리 7~40(충전 50 이상이면 55), 안전한 착지면,
 * 쿨다운 준비가 모두 충족되면 낙하 피해를 무효화하고 반동을 준다.
 * On an unprotected landing the damage multiplier is held at most at the set multiplier (a separate
 * one in overdrive).
 */
@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME)
public final class ResonanceLandingEvents {

    /**
     * Thresholds are on the 0–100 scale that the charge is clamped to before comparison.
     */
    private static final double MIN_RESONANCE = 25.0D;
    private static final double HIGH_RESONANCE = 50.0D;
    /**
     * Example: at charge 30 a 45-block fall exceeds the 40 cap and is not protected, while at
     * charge 60 the cap becomes 55 and the same fall is protected.
     */
    private static final float MIN_PROTECTED_FALL = 7.0F;
    private static final float LOW_TIER_MAX_FALL = 40.0F;
    private static final float HIGH_TIER_MAX_FALL = 55.0F;

    // 연속 반동 남용을 막기 위한 쿨다운.
    private static final int REBOUND_COOLDOWN_TICKS = 10;
    /**
     * Deadlines below are in player tickCount units: a rebound at tick 100 blocks the next until
     * 110 and holds the roll through 108.
     */
    private static final int REBOUND_ROLL_HOLD_TICKS = 8;
    private static final double LOW_TIER_REBOUND_Y = 0.30D;
    private static final double HIGH_TIER_REBOUND_Y = 0.35D;
    private static final double LOW_TIER_FORWARD_BONUS = 0.055D;
    private static final double HIGH_TIER_FORWARD_BONUS = 0.085D;

    /** 세트 착용 시 낙하 피해 배율. */
    private static final float FULL_SUIT_FALL_MULTIPLIER = 0.45F;

    /** 오버드라이브 시 낙하 피해 배율. */
    private static final float OVERDRIVE_FALL_MULTIPLIER = 0.22F;

    /**
     * LANDINGS carries data from the HIGHEST pass to the LOWEST pass of one event; the other two
     * maps hold tickCount deadlines that each rebound overwrites.
     */
    private static final Map<UUID, LandingContext> LANDINGS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> REBOUND_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> REBOUND_ROLL_UNTIL = new ConcurrentHashMap<>();

    /**
     * Volatile so that the double-checked lazy lookup in rollStateAccess publishes the handles and
     * the failure flag across threads.
     */
    private static volatile RollStateAccess ROLL_STATE_ACCESS;
    private static volatile boolean ROLL_STATE_ACCESS_FAILED;

    private ResonanceLandingEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFallHigh(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ResonanceEvents.DebugStatus status = ResonanceEvents.debugStatus(player);
        if (status.pieces() != 4) {
            return;
        }

        float distance = event.getDistance();
        // Clamping also maps a non-finite charge to 0, so a NaN charge never passes the
        // thresholds.
        double charge = clamp(status.charge(), 0.0D, 100.0D);
        boolean slamTechnique = status.slamActive();
        boolean safeSurface = isSafeLandingSurface(player);
        float maxProtectedFall = charge >= HIGH_RESONANCE ? HIGH_TIER_MAX_FALL : LOW_TIER_MAX_FALL;
        boolean inDistanceWindow = distance >= MIN_PROTECTED_FALL && distance <= maxProtectedFall;
        // With no entry, the default of MIN_VALUE means the first rebound is always ready. A deadline
        // further ahead than the cooldown was set before a relog or respawn restarted tickCount.
        int cooldownUntil = REBOUND_COOLDOWN_UNTIL.getOrDefault(player.getUUID(), Integer.MIN_VALUE);
        // Example: a rebound at tick 100 stores 110; at tick 105 it is not ready, and from tick
        // 110 on it is ready.
        boolean cooldownReady = player.tickCount >= cooldownUntil || cooldownUntil - player.tickCount > REBOUND_COOLDOWN_TICKS;
        // Slam landings are never protected here, and the LOWEST pass leaves their multiplier as
        // other handlers set it.
        boolean protectedLanding = !slamTechnique
                && charge >= MIN_RESONANCE
                && inDistanceWindow
                && safeSurface
                && cooldownReady;

        // A context is stored even for unprotected landings so the LOWEST pass can still apply the
        // suit cap.
        LANDINGS.put(player.getUUID(), new LandingContext(
                player.tickCount,
                slamTechnique,
                protectedLanding,
                status.overdrive(),
                charge,
                distance,
                player.getDeltaMovement()
        ));

        if (protectedLanding) {
            // 다른 핸들러가 배율을 바꿔도 LOWEST 단계에서 다시 0으로 고정된다.
            event.setDamageMultiplier(0.0F);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFallLow(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Removing the entry consumes it; a missing entry, one from another tick or a cancelled
        // event means no rebound and no cap.
        LandingContext context = LANDINGS.remove(player.getUUID());
        if (context == null || context.tick() != player.tickCount || event.isCanceled()) {
            return;
        }
        if (context.slamTechnique()) {
            return;
        }
        // The rebound happens only in this last pass, after the cancellation check, so a cancelled
        // fall never launches the player.
        if (context.protectedLanding()) {
            event.setDamageMultiplier(0.0F);
            applyCombinedRollBoost(player, context);
            return;
        }

        float suitMultiplier = context.overdrive()
                ? OVERDRIVE_FALL_MULTIPLIER
                : FULL_SUIT_FALL_MULTIPLIER;
        if (suitMultiplier <= 0.0F) {
            return;
        }

        // The set's reduction applied elsewhere (x0.45, x0.22 in overdrive) is kept, and a larger
        // multiplier is brought down to it; a roll's further reduction stays.
        event.setDamageMultiplier(Math.min(event.getDamageMultiplier(), suitMultiplier));
    }

    /**
     * 반동 직후 유지 구간 동안 구름 틱을 최소 9로 유지한다.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        UUID id = player.getUUID();
        // Deadlines are written only by applyCombinedRollBoost.
        Integer until = REBOUND_ROLL_UNTIL.get(id);
        if (until == null) {
            return;
        }
        // A deadline further ahead than the hold was set before a respawn restarted tickCount.
        if (player.tickCount > until || until - player.tickCount > REBOUND_ROLL_HOLD_TICKS) {
            REBOUND_ROLL_UNTIL.remove(id);
            return;
        }

        // Example: a rebound at tick 100 stores 108, so ticks 100–108 keep roll ticks at least 9,
        // and tick 109 removes the entry.
        forceRollState(player, 9, false);
    }

    /**
     * 안정 착지 시 수평 속도에 전진 보너스를 더하고 위쪽 반동을 준다.
     * 충전 50 이상이면 보너스와 반동이 더 크다.
     */
    private static void applyCombinedRollBoost(ServerPlayer player, LandingContext context) {
        // Current motion is read after the landing, and incoming motion was captured in the
        // HIGHEST pass; the faster of the two sets the base speed.
        Vec3 current = player.getDeltaMovement();
        Vec3 incoming = context.incomingMotion();
        double currentHorizontal = horizontalLength(current);
        double incomingHorizontal = horizontalLength(incoming);
        double baseSpeed = Math.max(currentHorizontal, incomingHorizontal);

        Vec3 direction;
        // The direction prefers current motion and falls back to incoming motion; the 0.00001
        // threshold avoids dividing by a near-zero length.
        if (currentHorizontal > 0.00001D) {
            direction = new Vec3(current.x / currentHorizontal, 0.0D, current.z / currentHorizontal);
        } else if (incomingHorizontal > 0.00001D) {
            direction = new Vec3(incoming.x / incomingHorizontal, 0.0D, incoming.z / incomingHorizontal);
        } else {
            direction = Vec3.ZERO;
        }

        boolean highTier = context.charge() >= HIGH_RESONANCE;
        double bonus = highTier ? HIGH_TIER_FORWARD_BONUS : LOW_TIER_FORWARD_BONUS;
        // Example: with a base speed of 0.2, charge 60 gives 0.285 and charge 30 gives 0.255; a
        // standing landing gets no forward bonus.
        double targetSpeed = baseSpeed > 0.00001D ? baseSpeed + bonus : 0.0D;
        double reboundY = highTier ? HIGH_TIER_REBOUND_Y : LOW_TIER_REBOUND_Y;

        // With no target speed, the existing x and z are kept and only the vertical rebound
        // applies.
        double outX = targetSpeed <= 0.0D ? current.x : direction.x * targetSpeed;
        double outZ = targetSpeed <= 0.0D ? current.z : direction.z * targetSpeed;
        // Vertical speed is raised to at least 0.30 or 0.35 and never lowered; hurtMarked flags
        // the new velocity to be sent to the client.
        player.setDeltaMovement(outX, Math.max(current.y, reboundY), outZ);
        player.hurtMarked = true;

        UUID id = player.getUUID();
        REBOUND_COOLDOWN_UNTIL.put(id, player.tickCount + REBOUND_COOLDOWN_TICKS);
        REBOUND_ROLL_UNTIL.put(id, player.tickCount + REBOUND_ROLL_HOLD_TICKS);

        // 상태 객체가 이미 있을 때만 구름 틱과 구름 쿨다운을 끌어올린다.
        forceRollState(player, 10, true);
        // Intensity is passed as charge scaled to 0–1, together with the recorded fall distance.
        ResonanceParticleEffects.spawnLandingGuardBurst(
                player.serverLevel(),
                player.position().add(0.0D, 0.045D, 0.0D),
                context.charge() / 100.0D,
                context.fallDistance()
        );
    }

    /**
     * Probes the block 0.08 below the player's feet, so it finds the block being landed on rather
     * than the air at foot level.
     */
    private static boolean isSafeLandingSurface(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos landingPos = BlockPos.containing(
                player.getX(),
                player.getY() - 0.08D,
                player.getZ()
        );
        BlockState landing = level.getBlockState(landingPos);

        // 유체 위나 물/용암 속 착지는 안전하지 않다.
        if (!landing.getFluidState().isEmpty() || player.isInWater() || player.isInLava()) {
            return false;
        }
        if (landing.is(BlockTags.LEAVES)
                || landing.is(Blocks.POINTED_DRIPSTONE)
                || landing.is(Blocks.DRIPSTONE_BLOCK)) {
            return false;
        }
        // 블록 엔티티가 있는 착지면은 제외한다.
        if (landing.hasBlockEntity()) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 for a NaN or infinite result, so callers' thresholds treat such motion as standing
     * still.
     */
    private static double horizontalLength(Vec3 motion) {
        double lengthSq = motion.x * motion.x + motion.z * motion.z;
        if (!Double.isFinite(lengthSq) || lengthSq <= 0.0D) {
            return 0.0D;
        }
        return Math.sqrt(lengthSq);
    }

    /**
     * Returns true only when a state object exists and every write succeeds; any reflective or
     * runtime failure returns false, and all callers ignore the result.
     */
    private static boolean forceRollState(ServerPlayer player, int minimumRollTicks, boolean begin) {
        RollStateAccess access = rollStateAccess();
        if (access == null) {
            return false;
        }

        try {
            // STATES is read as a static field, hence get(null).
            @SuppressWarnings("unchecked")
            Map<UUID, ?> states = (Map<UUID, ?>) access.states().get(null);
            Object state = states.get(player.getUUID());
            if (state == null) {
                return false;
            }

            int ticks = access.rollTicks().getInt(state);
            if (ticks < minimumRollTicks) {
                access.rollTicks().setInt(state, minimumRollTicks);
            }
            if (begin) {
                int cooldown = access.rollCooldown().getInt(state);
                // Only a beginning roll raises the cooldown, lifting it to at least 18.
                if (cooldown < 18) {
                    access.rollCooldown().setInt(state, 18);
                }
            }
            access.forceSync().setBoolean(state, true);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static RollStateAccess rollStateAccess() {
        // After one failed lookup this flag stays set, so the reflective search is never retried.
        if (ROLL_STATE_ACCESS_FAILED) {
            return null;
        }
        RollStateAccess cached = ROLL_STATE_ACCESS;
        if (cached != null) {
            return cached;
        }

        // Double-checked locking: the second read inside the lock stops two threads from both
        // building the handles.
        synchronized (ResonanceLandingEvents.class) {
            cached = ROLL_STATE_ACCESS;
            if (cached != null) {
                return cached;
            }
            try {
                Field states = ResonanceEvents.class.getDeclaredField("STATES");
                // Passing false loads the nested class without running its static initialiser.
                Class<?> stateClass = Class.forName(
                        "net.renvatro.event.ResonanceEvents$ResonanceState",
                        false,
                        ResonanceEvents.class.getClassLoader()
                );
                Field rollTicks = stateClass.getDeclaredField("rollTicks");
                Field rollCooldown = stateClass.getDeclaredField("rollCooldown");
                Field forceSync = stateClass.getDeclaredField("forceSync");
                states.setAccessible(true);
                rollTicks.setAccessible(true);
                rollCooldown.setAccessible(true);
                forceSync.setAccessible(true);
                cached = new RollStateAccess(states, rollTicks, rollCooldown, forceSync);
                ROLL_STATE_ACCESS = cached;
                return cached;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                ROLL_STATE_ACCESS_FAILED = true;
                return null;
            }
        }
    }

    /**
     * Non-finite input returns min, e.g. NaN becomes 0, before the normal bounding.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * tick pairs the two fall passes; charge, fallDistance and incomingMotion feed the rebound and
     * burst.
     */
    private record LandingContext(
            int tick,
            boolean slamTechnique,
            boolean protectedLanding,
            boolean overdrive,
            double charge,
            float fallDistance,
            Vec3 incomingMotion
    ) {
    }

    /**
     * Cached handles into ResonanceEvents' state map and the roll fields of each state.
     */
    private record RollStateAccess(
            Field states,
            Field rollTicks,
            Field rollCooldown,
            Field forceSync
    ) {
    }
}

/*
 * Keeps one mutable resonance state per player, keyed by UUID, and drives it from server-side
 * NeoForge game events. The Post player tick does most of the work: it decays cooldowns and Flow,
 * builds Flow from sprinting, turns Flow into charge, and lets at most one traversal technique
 * claim the tick, in a fixed priority order. The jump, fall, damage, projectile, equipment and
 * item-use handlers read the same state, spending charge or capturing it. Each technique calls
 * chainTechnique, which raises combo and Flow and can start a flow lock or a flow surge. State
 * reaches clients through ResonanceStatePayload whenever forceSync is set, while a pose is active,
 * or every fourth tick. The Pre tick removes the depth-strider modifier for a water run, and the
 * Post tick puts it back, so the modifier is missing only during the movement in between.
 */
package net.renvatro.event;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.renvatro.RenvaTroMod;
import net.renvatro.attribute.ResonanceArmorHelper;
import net.renvatro.network.ResonanceStatePayload;
import net.renvatro.visual.ResonanceParticleEffects;

@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME)
public final class ResonanceEvents {
    /**
     * Charge and Flow both run from 0 to these caps, and every gain in this class is clamped with
     * Math.min against them.
     */
    private static final double MAX_RESONANCE = 100.0;
    private static final double MAX_FLOW = 100.0;
    /**
     * Overdrive starts when charge reaches 99.5 and stops only when it falls to 20, so the wide
     * gap keeps the mode from switching on and off around a single value.
     */
    private static final double OVERDRIVE_START = 99.5;
    private static final double OVERDRIVE_STOP = 20.0;
    /**
     * Ticks after a technique during which Flow does not decay and another, different technique
     * still extends the combo; chainTechnique resets it to this value.
     */
    private static final int FLOW_GRACE_TICKS = 45;
    /**
     * Minimum flow grace kept alive during an ongoing wall run or water run, so Flow does not
     * start decaying mid-run.
     */
    private static final int ACTIVE_TRAVERSAL_FLOW_CARRY_TICKS = 12;
    /**
     * Length of a flow lock; while it counts down, tickFlow pins Flow at 100, costs get the 0.62
     * efficiency, and overdrive drains more slowly.
     */
    private static final int FLOW_LOCK_TICKS = 100;
    /**
     * Number of consecutive standing, sneaking ticks needed before an echo pulse fires.
     */
    private static final int ECHO_HOLD_TICKS = 20;
    /**
     * Regular sync period: with no forced sync and no active pose, a payload goes out every fourth
     * server tick.
     */
    private static final int STATE_SYNC_INTERVAL = 4;
    /**
     * Flow lost per tick once grace runs out; a full bar of 100 empties in about 238 ticks.
     */
    private static final double FLOW_DECAY_PER_TICK = 0.42;
    private static final double IDLE_RESONANCE_DECAY_PER_TICK = 0.035;
    private static final double OVERDRIVE_DRAIN_PER_TICK = 0.24;
    /**
     * Threshold shared by kinetic backlash, projectile return, the armor removal penalty and the
     * resonance arc: each needs charge of at least (or above) 50.
     */
    private static final double RETALIATION_MIN_CHARGE = 50.0;
    private static final int KINETIC_BACKLASH_COOLDOWN_TICKS = 14;
    private static final int ARMOR_REMOVAL_PENALTY_TICKS = 160;
    /**
     * Cap on consecutive managed hops; chainNorm in applyJumpMomentum reaches 1.0 at the eighth
     * hop.
     */
    private static final int MAX_HOP_CHAIN = 8;
    /**
     * Grounded ticks after which any remaining hop momentum is removed in full rather than at 55%
     * per tick.
     */
    private static final int GROUND_MOMENTUM_SETTLE_TICKS = 8;
    private static final double ABRUPT_STOP_INPUT_THRESHOLD = 0.08;
    /**
     * Extra horizontal speed a powered jump targets above the ground target speed, so even the
     * first hop adds some momentum.
     */
    private static final double POWERED_JUMP_SPEED_MARGIN = 0.14;
    /**
     * A water run needs at least 15 charge to start, but once running it continues regardless of
     * charge until its tick limit or until the surface is lost.
     */
    private static final double WATER_RUN_MIN_RESONANCE = 15.0;
    /**
     * A water run lasts at most 120 ticks; on timeout, charge is zeroed outside peaceful and a
     * 20-tick restart cooldown applies.
     */
    private static final int WATER_RUN_MAX_TICKS = 120;
    private static final int WATER_RUN_RESTART_COOLDOWN_TICKS = 20;
    /**
     * Flow added per wall-run tick before the difficulty multiplier.
     */
    private static final double WALL_RUN_FLOW_PER_TICK = 0.06;
    /**
     * After a wall kick, a second wall must be reached within 40 ticks, then held for 60 ticks, to
     * earn 200 ticks of Absorption.
     */
    private static final int WALL_TRANSFER_WINDOW_TICKS = 40;
    private static final int WALL_TRANSFER_SUSTAIN_TICKS = 60;
    private static final int WALL_TRANSFER_ABSORPTION_TICKS = 200;
    private static final int FULL_RESONANCE_HASTE_TICKS = 200;
    /**
     * Share of Flow kept after eating or drinking, e.g. 80 Flow drops to 28.
     */
    private static final double CONSUMPTION_FLOW_RETAINED = 0.35;
    /**
     * Multiplier applied to charge gains while an active beacon is nearby, rescanned every 40
     * ticks within a 16-block circle and 8 blocks up and down.
     */
    private static final double BEACON_RESONANCE_MULTIPLIER = 1.015;
    private static final int BEACON_SCAN_INTERVAL_TICKS = 40;
    private static final int BEACON_SCAN_RADIUS = 16;
    private static final int BEACON_SCAN_VERTICAL = 8;
    /**
     * Id looked up on the water movement efficiency attribute; the Pre tick removes the modifier
     * with this id during a water run and the Post tick re-adds it.
     */
    private static final ResourceLocation DEPTH_STRIDER_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("minecraft", "enchantment.depth_strider/feet");
    /**
     * A jump sets this many ticks of jump intent, and a wall mount can only fire within that
     * window.
     */
    private static final int WALL_MOUNT_JUMP_INTENT_TICKS = 7;
    /**
     * Angles are measured between the flat look direction and the direction into the wall, so 0
     * degrees is head-on. A mount needs at most 28, a new wall run needs 28 to 92, and a wall run
     * already in progress stays within 20 to 96.
     */
    private static final double WALL_MOUNT_MAX_HEADON_DEGREES = 28.0;
    private static final double WALL_RUN_MIN_DEGREES = 28.0;
    private static final double WALL_RUN_MAX_DEGREES = 92.0;
    private static final double WALL_RUN_CONTINUE_MIN_DEGREES = 20.0;
    private static final double WALL_RUN_CONTINUE_MAX_DEGREES = 96.0;
    /**
     * Base Flow per sprinting tick; pieces and speed add to it in the Post tick.
     */
    private static final double FLOW_BUILD_BASE_PER_TICK = 0.16;
    /**
     * Scales Flow into charge per tick: at 50 Flow this adds 0.21 to the 0.03 base before the
     * piece factor.
     */
    private static final double RESONANCE_FROM_FLOW_SCALE = 0.0042;
    /**
     * The water probe scans from 0.62 above the feet and accepts a surface up to 0.62 above the
     * feet, which lets a player who has sunk slightly be pulled back onto the surface.
     */
    private static final double WATER_RUN_RECOVERY_DEPTH = 0.62;
    /**
     * Offset passed to the surface pin so the feet are held a little above the water surface.
     */
    private static final double WATER_RUN_FEET_OFFSET = 0.105;
    /**
     * Concurrent map of per-player state. Entries are created lazily by computeIfAbsent in most
     * handlers and dropped on logout, on respawn, or once an unequipped player's state is idle;
     * debugReset replaces the entry. Damage and projectile handlers use get, so they do nothing
     * for a player without an entry.
     */
    private static final Map<UUID, ResonanceState> STATES = new ConcurrentHashMap<>();

    private ResonanceEvents() {
    }

    /**
     * Snapshot for debugging; computeIfAbsent means calling it creates an empty entry for a player
     * who has none.
     */
    public static DebugStatus debugStatus(ServerPlayer player) {
        int pieces = ResonanceArmorHelper.countResonanceArmor(player);
        ResonanceState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ResonanceState());
        return new DebugStatus(pieces, state.charge, state.flow, state.combo, state.overdrive,
            state.wallTicks, state.surfaceTicks, state.slamActive,
            state.dashCooldown, state.leapCooldown, state.wallKickCooldown, state.slamCooldown,
            state.rollCooldown, state.vaultCooldown);
    }

    /**
     * Sets charge to 90, which is below the 99.5 overdrive threshold, so overdrive starts only
     * once later Flow feeding pushes charge past it. Flow and combo are only raised, never
     * lowered, and every cooldown is cleared.
     */
    public static void debugPrime(ServerPlayer player) {
        ResonanceState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ResonanceState());
        state.charge = 90.0;
        state.flow = Math.max(state.flow, 80.0);
        state.combo = Math.max(state.combo, 3);
        state.flowGrace = FLOW_GRACE_TICKS;
        state.dashCooldown = 0;
        state.leapCooldown = 0;
        state.wallKickCooldown = 0;
        state.slamCooldown = 0;
        state.rollCooldown = 0;
        state.vaultCooldown = 0;
        state.echoCooldown = 0;
        state.arcCooldown = 0;
        state.backlashCooldown = 0;
        state.waterRunCooldown = 0;
        state.beaconScanCooldown = 0;
        // Drops any managed hop momentum so the primed state starts without leftover velocity
        // bookkeeping.
        clearAirMomentumState(state);
        // forceSync is set before the direct sync, so the next Post tick syncs again as well.
        state.forceSync = true;
        int pieces = ResonanceArmorHelper.countResonanceArmor(player);
        syncState(player, pieces, state);
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] DEBUG_PRIME player={} pieces={} resonance={} flow={} combo={}",
            player.getName().getString(), pieces, state.charge, state.flow, state.combo);
    }

    /**
     * Replaces the entry with a fresh state instead of clearing fields, so counters and any stored
     * depth-strider modifier in the old object are discarded along with it.
     */
    public static void debugReset(ServerPlayer player) {
        ResonanceState state = new ResonanceState();
        STATES.put(player.getUUID(), state);
        int pieces = ResonanceArmorHelper.countResonanceArmor(player);
        syncState(player, pieces, state);
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] DEBUG_RESET player={} pieces={}",
            player.getName().getString(), pieces);
    }

    /**
     * Read-only view of the fields debugStatus copies; it holds values, not a live view of the
     * state.
     */
    public record DebugStatus(
        int pieces,
        double charge,
        double flow,
        int combo,
        boolean overdrive,
        int wallTicks,
        int surfaceTicks,
        boolean slamActive,
        int dashCooldown,
        int leapCooldown,
        int wallKickCooldown,
        int slamCooldown,
        int rollCooldown,
        int vaultCooldown
    ) {
    }

    /**
     * Runs before the player's movement for the tick, and only with the full set of four pieces.
     * It works out whether a water run is already active or can start this tick, using the same
     * charge, sprint grace and sneak conditions as the Post tick, and if so strips the
     * depth-strider modifier so the movement that follows runs without it.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }

        int pieces = ResonanceArmorHelper.countResonanceArmor(player);
        if (pieces < 4) {
            return;
        }

        ResonanceState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ResonanceState());
        // A water run counts as active only while surfaceTicks is positive and the kind is WATER;
        // both are cleared together by cancelWaterRun.
        boolean activeWaterRun = state.surfaceTicks > 0 && state.surfaceKind == SurfaceKind.WATER;
        // Mirrors the start conditions checked in the Post tick, including the 15-charge minimum
        // and a surface found by findWaterSurface, so the modifier is removed on the same tick the
        // run can begin.
        boolean enteringWaterRun = !activeWaterRun
            && state.waterRunCooldown <= 0
            && state.sprintGrace > 0
            && !player.isShiftKeyDown()
            && !player.isInLava()
            && !player.onClimbable()
            && state.charge >= WATER_RUN_MIN_RESONANCE
            && findWaterSurface(player) != null;
        if (activeWaterRun || enteringWaterRun) {
            AttributeInstance waterEfficiency = player.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY);
            // The modifier is saved only when nothing is already stored, so a second Pre tick
            // never overwrites the saved copy; restoreDepthStrider clears the field when it puts
            // the modifier back.
            if (waterEfficiency != null && state.suppressedDepthStrider == null) {
                AttributeModifier depthStrider = waterEfficiency.getModifier(DEPTH_STRIDER_MODIFIER_ID);
                if (depthStrider != null) {
                    state.suppressedDepthStrider = depthStrider;
                    waterEfficiency.removeModifier(DEPTH_STRIDER_MODIFIER_ID);
                }
            }
        }
    }

    /**
     * Main per-tick driver, server side only. It decays cooldowns and Flow first, then either
     * winds down an unequipped player or runs charge upkeep and the technique checks, where each
     * check is skipped once movementClaimed is set. It ends by restoring depth strider and
     * syncing.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }

        int pieces = ResonanceArmorHelper.countResonanceArmor(player);
        ResonanceState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ResonanceState());
        // Cooldowns and Flow decay run before the pieces check, so they keep counting down even
        // while no armor is worn.
        tickCooldowns(state);
        tickFlow(state);
        // While sprinting, grace is refreshed to a Flow-dependent 4 to 14 ticks; otherwise it
        // counts down. Sprint-gated checks such as the sneak dash rely on this, since they can
        // happen just after sprinting ends.
        if (player.isSprinting()) {
            state.sprintGrace = sprintGraceForFlow(state);
        } else if (state.sprintGrace > 0) {
            state.sprintGrace--;
        }

        // With no pieces worn, the player's charge and Flow drain and traversal state is cleared,
        // and none of the technique logic runs.
        if (pieces <= 0) {
            restoreDepthStrider(player, state);
            resetStateIfUnequipped(player, state);
            return;
        }
        // Cleared while any piece is worn, so the next time the last piece comes off, one empty
        // payload is sent again.
        state.sentUnequipped = false;
        // Beacon scans are costly block loops, so they run only every 40 ticks; a change in the
        // result forces a sync and logs the new multiplier.
        if (state.beaconScanCooldown <= 0) {
            boolean previous = state.nearActiveBeacon;
            state.nearActiveBeacon = hasNearbyActiveBeacon(player);
            state.beaconScanCooldown = BEACON_SCAN_INTERVAL_TICKS;
            if (previous != state.nearActiveBeacon) {
                state.forceSync = true;
                RenvaTroMod.LOGGER.debug(
                    "[ResonanceTelemetry] BEACON_RESONANCE player={} active={} multiplier={} pos={}",
                    player.getScoreboardName(),
                    state.nearActiveBeacon,
                    state.nearActiveBeacon ? BEACON_RESONANCE_MULTIPLIER : 1.0,
                    player.blockPosition()
                );
            }
        }
        // On peaceful, Flow and charge are pinned at their caps every tick and grace is held full,
        // so nothing decays.
        boolean peacefulEnergy = player.level().getDifficulty() == Difficulty.PEACEFUL;
        if (peacefulEnergy) {
            state.flow = MAX_FLOW;
            state.charge = MAX_RESONANCE;
            state.flowGrace = FLOW_GRACE_TICKS;
        }
        // A slam needs the full set; removing a piece mid-slam ends it here, before any movement
        // is applied.
        if (state.slamActive && pieces < 4) {
            cancelSlam(player, state, "incomplete_set");
        }
        // Blocked players (dead, riding, elytra, creative flight, spectating, sleeping, or
        // swimming outside a water-run recovery) lose the idle decay of charge, have every
        // transient technique cleared and overdrive stopped, and still sync at the normal rate
        // before leaving.
        if (isTraversalBlocked(player, pieces, state)) {
            state.charge = Math.max(0.0, state.charge - IDLE_RESONANCE_DECAY_PER_TICK);
            if (state.slamActive) {
                cancelSlam(player, state, "controller_block");
            }
            clearTransientTraversal(state);
            if (state.overdrive) {
                stopOverdrive(player, state);
            }
            state.lastSneaking = player.isShiftKeyDown();
            if (player instanceof ServerPlayer serverPlayer && (state.forceSync || player.tickCount % STATE_SYNC_INTERVAL == 0)) {
                syncState(serverPlayer, pieces, state);
                state.forceSync = false;
            }
            // The depth-strider modifier removed in the Pre tick is put back on this early-return
            // path too, since the restore at the end of the method is never reached here.
            restoreDepthStrider(player, state);
            return;
        }
        // Shed managed hop momentum once the player is back on the ground.
        cancelAirMomentumOnAbruptStop(player, state);
        // The abrupt-stop check runs first, so a grounded player who stopped sprinting loses the
        // managed momentum at once, and only otherwise does it bleed off over the settle ticks.
        settleAirMomentumOnGround(player, state);
        // Speed is read after the momentum adjustments above, so Flow gain and the echo check see
        // the corrected velocity.
        double horizontalSpeed = player.getDeltaMovement().horizontalDistance();
        // Sprinting alone is not enough; horizontal speed must also exceed 0.08, so sprinting into
        // a wall builds no Flow.
        boolean activelyMoving = player.isSprinting() && horizontalSpeed > 0.08;

        if (activelyMoving) {
            // Example: four pieces at a horizontal speed of 0.3 give 0.16 + 0.112 + min(0.12,
            // 0.033) = 0.305 Flow per tick, before the difficulty multiplier.
            double movementFlow = (FLOW_BUILD_BASE_PER_TICK + pieces * 0.028 + Math.min(0.12, horizontalSpeed * 0.11))
                * flowGainMultiplier(player);
            state.flow = peacefulEnergy ? MAX_FLOW : Math.min(MAX_FLOW, state.flow + movementFlow);
            // tickFlow runs before this each tick and uses up one grace tick, so holding grace at
            // 8 or more keeps Flow from decaying while the player keeps sprinting.
            state.flowGrace = Math.max(state.flowGrace, 8);
            state.movementTicks++;
        }

        // Charge upkeep is skipped during a water run, because applyWaterRun lowers charge along
        // its own linear schedule.
        if (peacefulEnergy) {
            state.charge = MAX_RESONANCE;
        } else if (state.surfaceTicks <= 0 || state.surfaceKind != SurfaceKind.WATER) {
            if (state.overdrive) {
                // During a flow lock the drain is 0.24 × 0.58 ≈ 0.139 per tick; otherwise the
                // factor is 1 − flow × 0.0015, floored at 0.78, so 100 Flow drains 0.204 and 0
                // Flow drains 0.24.
                double drain = OVERDRIVE_DRAIN_PER_TICK * (state.flowLockTicks > 0 ? 0.58 : Math.max(0.78, 1.0 - state.flow * 0.0015));
                state.charge = Math.max(0.0, state.charge - drain);
            } else if (state.flow > 0.01) {
                // Example: 50 Flow with four pieces gives (0.03 + 0.21) × (0.56 + 0.44) = 0.24
                // charge per tick, times the difficulty and beacon multiplier.
                double flowFeed = (0.03 + state.flow * RESONANCE_FROM_FLOW_SCALE)
                    * (0.56 + pieces * 0.11)
                    * resonanceGainMultiplier(player);
                state.charge = Math.min(MAX_RESONANCE, state.charge + flowFeed);
            } else {
                // With almost no Flow left, charge slowly leaks away at the idle rate.
                state.charge = Math.max(0.0, state.charge - IDLE_RESONANCE_DECAY_PER_TICK);
            }
        }

        // A full set under open sky during a thunderstorm gains 0.42 charge per tick on top of the
        // normal feed, and every 40 ticks shows particles.
        if (pieces == 4 && player.level() instanceof ServerLevel level && level.isThundering() && level.canSeeSky(player.blockPosition().above())) {
            state.charge = peacefulEnergy ? MAX_RESONANCE : Math.min(MAX_RESONANCE, state.charge + 0.42 * resonanceGainMultiplier(player));
            if (player.tickCount % 40 == 0) {
                level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 1.1, player.getZ(), 5, 0.35, 0.7, 0.35, 0.04);
            }
            // At 96 charge or more during the storm, one durability point is mended every 40 ticks
            // at a cost of 3.5 charge, so mending keeps pulling charge below full.
            if (state.charge >= 96.0 && player.tickCount % 40 == 0) {
                mendOneArmorPiece(player, state);
            }
        }

        // Haste is latched when charge reaches 100 and is granted once; it does not refresh every
        // tick while charge stays full.
        if (pieces == 4 && !peacefulEnergy && state.charge >= MAX_RESONANCE - 0.0001) {
            if (!state.fullResonanceHasteLatched) {
                state.fullResonanceHasteLatched = true;
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, FULL_RESONANCE_HASTE_TICKS, 0, false, true, true));
                state.forceSync = true;
                RenvaTroMod.LOGGER.info("[ResonanceTelemetry] FULL_RESONANCE_HASTE player={} durationTicks={} charge={} flow={} pos={}",
                    player.getScoreboardName(), FULL_RESONANCE_HASTE_TICKS, fmt(state.charge), fmt(state.flow),
                    player.blockPosition());
            }
        } else if (state.charge < MAX_RESONANCE - 1.0 || peacefulEnergy) {
            // The latch rearms only once charge falls below 99 (or on peaceful), so small dips
            // right under 100 do not grant Haste again.
            state.fullResonanceHasteLatched = false;
        }

        // Overdrive needs the full set and charge of at least 99.5; it stops when a piece comes
        // off or charge drops to 20 or below.
        if (!state.overdrive && pieces == 4 && state.charge >= OVERDRIVE_START) {
            startOverdrive(player, state);
        } else if (state.overdrive && (pieces < 4 || state.charge <= OVERDRIVE_STOP)) {
            stopOverdrive(player, state);
        }

        // Only the tick on which sneaking starts counts as a press, which is why lastSneaking is
        // updated at the end of the tick and on the blocked path.
        boolean sneakPressed = player.isShiftKeyDown() && !state.lastSneaking;
        // A roll is set to 10 ticks and counted down before this check, so leaving the ground
        // during its first couple of ticks is allowed, but from 7 ticks left onward, being
        // airborne ends it.
        if (state.rollTicks > 0 && state.rollTicks <= 7 && !player.onGround()) {
            state.rollTicks = 0;
            state.forceSync = true;
        }
        // A roll in progress, or the tick right after a leap (leapTicks starts at 7 and has been
        // decremented once), claims movement so no other technique overrides the new velocity.
        boolean movementClaimed = state.rollTicks > 0 || state.leapTicks >= 6;
        // A sneak press during a water run ends the run with no restart cooldown.
        if (pieces == 4 && sneakPressed && state.surfaceTicks > 0 && state.surfaceKind == SurfaceKind.WATER) {
            cancelWaterRun(player, state, "sneak");
            movementClaimed = true;
        }
        // A sneak press while wall running kicks off the wall; the last normal must be a real axis
        // normal.
        if (pieces == 4 && sneakPressed && state.wallTicks > 0 && state.wallKickCooldown <= 0 && state.lastWallNormal.lengthSqr() > 0.5) {
            triggerWallKick(player, state);
            movementClaimed = true;
        }
        // An ongoing slam keeps forcing a dive until it lands. Fluids or ladders, 160 ticks, or
        // touching ground without a fall event cancel it without an impact.
        if (!movementClaimed && state.slamActive) {
            if (player.isInWater() || player.isInLava() || player.onClimbable()) {
                cancelSlam(player, state, "fluid_or_climbable");
            } else if (state.slamTicks >= 160) {
                cancelSlam(player, state, "timeout");
            } else if (player.onGround()) {
                cancelSlam(player, state, "ground_without_fall_event");
            } else {
                sustainKineticSlam(player, state);
                movementClaimed = true;
            }
        }
        // A slam needs the full set, a fresh sneak press, airborne descent faster than 0.34 per
        // tick, pitch at least 38 degrees downward, no wall or water run, no horizontal collision,
        // and 12 charge after Flow discount.
        if (!movementClaimed && pieces == 4 && sneakPressed && !player.onGround()
            && player.getDeltaMovement().y < -0.34 && player.getXRot() >= 38.0F
            && state.slamCooldown <= 0 && state.wallTicks <= 0 && state.surfaceTicks <= 0
            && !player.horizontalCollision && !player.isInWater() && !player.isInLava() && !player.onClimbable()
            && state.charge >= adjustedCost(state, 12.0)) {
            triggerKineticSlam(player, state);
            movementClaimed = true;
        }
        // A dash needs the sneak press within sprint grace, 18 charge after discount, and no water
        // anywhere under the player, so a sneak press near water is not taken as a dash.
        if (!movementClaimed && pieces == 4 && sneakPressed && state.sprintGrace > 0
            && state.dashCooldown <= 0 && state.charge >= adjustedCost(state, 18.0)
            && !player.horizontalCollision && state.wallTicks <= 0 && state.surfaceTicks <= 0
            && !state.slamActive && findWaterSurface(player) == null && !player.isInWater() && !player.isInLava()) {
            triggerDash(player, state);
            movementClaimed = true;
        }
        // The probe runs only when nothing has claimed the tick and the full set is worn; a null
        // result means no usable surface.
        WaterSurfaceProbe waterSurface = !movementClaimed && pieces == 4 ? findWaterSurface(player) : null;
        boolean surfaceIntent = state.sprintGrace > 0 || state.surfaceTicks > 0;
        // Once a run has started (surfaceTicks > 0), it continues even below 15 charge; the
        // minimum applies only to the first tick.
        boolean surfaceEligible = waterSurface != null
            && surfaceIntent
            && !player.isShiftKeyDown()
            && !player.isInLava()
            && !player.onClimbable()
            && state.waterRunCooldown <= 0
            && state.surfaceTicks < WATER_RUN_MAX_TICKS
            && (state.surfaceTicks > 0 || state.charge >= WATER_RUN_MIN_RESONANCE);
        // applyWaterRun returns false only when it has no heading, in which case the else branch
        // below ends the run.
        if (surfaceEligible && applyWaterRun(player, state, waterSurface)) {
            movementClaimed = true;
        } else {
            // When a surface exists but a run cannot start, a diagnostic is logged at most every
            // 20 ticks.
            if (waterSurface != null && pieces == 4 && state.surfaceTicks == 0 && player.tickCount % 20 == 0) {
                RenvaTroMod.LOGGER.debug(
                    "[ResonanceTelemetry] WATER_RUN_BLOCKED player={} resonance={} flow={} sprintGrace={} sneak={} swimming={} surfaceGap={} pos={}",
                    player.getScoreboardName(),
                    fmt(state.charge),
                    fmt(state.flow),
                    state.sprintGrace,
                    player.isShiftKeyDown(),
                    player.isSwimming(),
                    fmt(waterSurface.gap),
                    player.blockPosition()
                );
            }
            // An active run that loses eligibility ends with reason timeout once it has reached
            // the limit (which also sets the restart cooldown), and surface_lost otherwise.
            if (state.surfaceTicks > 0) {
                cancelWaterRun(player, state, state.surfaceTicks >= WATER_RUN_MAX_TICKS ? "timeout" : "surface_lost");
            } else {
                // No run was active, so the fields are cleared directly, without logging or
                // starting a cooldown.
                state.surfaceTicks = 0;
                state.surfaceKind = SurfaceKind.NONE;
                state.waterRunStartCharge = 0.0;
            }
        }

        // A wall mount needs a jump within the last 7 ticks, sprint grace and the vault cooldown
        // clear; it is tried before the vault, so a tall wall hit head-on is mounted rather than
        // vaulted.
        if (!movementClaimed && pieces == 4 && state.sprintGrace > 0 && state.jumpIntentTicks > 0
            && state.vaultCooldown <= 0
            && !player.isShiftKeyDown() && !player.isInWater() && !player.isInLava() && !player.onClimbable()) {
            Vec3 mountNormal = findWallNormal(player);
            double mountAngle = wallApproachAngleDegrees(player, mountNormal);
            // The wall must be within 28 degrees of head-on and be clearable at 1 or 2 blocks up;
            // otherwise the height is 0 and nothing fires.
            int mountHeight = mountNormal.lengthSqr() > 0.5 && mountAngle <= WALL_MOUNT_MAX_HEADON_DEGREES
                ? wallMountHeight(player, mountNormal)
                : 0;
            if (mountHeight > 0) {
                triggerWallMount(player, state, mountNormal, mountHeight);
                movementClaimed = true;
            }
        }

        // A vault needs only three pieces and no charge check, and the player must be grounded or
        // falling no faster than 0.2 per tick.
        if (!movementClaimed && pieces >= 3 && state.sprintGrace > 0 && (player.onGround() || player.getDeltaMovement().y > -0.2)
            && state.vaultCooldown <= 0 && canVault(player)) {
            triggerVault(player, state);
            movementClaimed = true;
        }

        // A wall run requires sprint grace, being airborne, not sneaking, and no fluid or ladder.
        boolean wallRunning = false;
        if (!movementClaimed && pieces == 4 && state.sprintGrace > 0 && !player.isShiftKeyDown() && !player.onGround()
            && !player.isInWater() && !player.isInLava() && !player.onClimbable()) {
            wallRunning = applyWallRun(player, state);
            movementClaimed = wallRunning;
        }
        // Leaving a wall clears a wall transfer only once it has reached the second wall, so
        // failing the 60-tick hold there forfeits the reward, while a kick still flying toward its
        // second wall stays primed.
        if (!wallRunning) {
            if (state.wallTicks > 0 && state.wallTransferSecondWall) {
                clearWallTransfer(state);
            }
            state.wallTicks = 0;
            state.wallContactGrace = 0;
        }

        // Stride assist only nudges normal sprinting and never acts on a tick a technique claimed.
        if (!movementClaimed && pieces >= 2 && activelyMoving) {
            applyStrideAssist(player, pieces, state);
        }
        // Wall and water runs keep flow grace at no less than 12 ticks, so Flow holds during long
        // runs even between techniques.
        sustainFlowThroughTraversal(state);

        tickEchoPulse(player, pieces, horizontalSpeed, state);
        state.lastSneaking = player.isShiftKeyDown();

        if (state.overdrive) {
            applyOverdriveField(player, state);
        }
        // Pairs with the removal in the Pre tick, so the depth-strider modifier is missing only
        // during this tick's movement.
        restoreDepthStrider(player, state);

        if (player instanceof ServerPlayer serverPlayer) {
            if (player.tickCount % 20 == 0) {
                sendChargeParticles(serverPlayer, pieces, state.charge, state.overdrive);
            }
            // While any pose timer is active, state is sent every tick so clients see the pose
            // start and end on time.
            if (state.forceSync || hasActivePoseState(state) || player.tickCount % STATE_SYNC_INTERVAL == 0) {
                syncState(serverPlayer, pieces, state);
                state.forceSync = false;
            }
        }

        // Every 200 ticks, players holding at least 10 charge or Flow get a full debug dump.
        if (player.tickCount % 200 == 0 && (state.charge >= 10.0 || state.flow >= 10.0)) {
            RenvaTroMod.LOGGER.debug(
                "[ResonanceTelemetry] HEARTBEAT player={} pieces={} charge={} flow={} combo={} speed={} wallTicks={} wallGrace={} surface={} slam={} dashCd={} leapCd={} slamCd={} echoCd={} overdrive={} lock={} pos={}",
                player.getScoreboardName(),
                pieces,
                fmt(state.charge),
                fmt(state.flow),
                state.combo,
                fmt(horizontalSpeed),
                state.wallTicks,
                state.wallContactGrace,
                state.surfaceKind,
                state.slamActive,
                state.dashCooldown,
                state.leapCooldown,
                state.slamCooldown,
                state.echoCooldown,
                state.overdrive,
                state.flowLockTicks,
                player.blockPosition()
            );
        }
    }

    /**
     * Jumps by full-set players always record jump intent for a wall mount. A sprint jump outside
     * slams, rolls, wall runs, water runs, fluids and ladders becomes either a kinetic leap, when
     * charge allows, or plain hop momentum.
     */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (ResonanceArmorHelper.countResonanceArmor(player) != 4) {
            return;
        }

        ResonanceState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ResonanceState());
        // Intent is set for any jump, even one that does not leap, so a jump into a wall can turn
        // into a mount during the next ticks.
        state.jumpIntentTicks = WALL_MOUNT_JUMP_INTENT_TICKS;
        // Sprint grace counts as sprint intent, so a jump right after sprinting ends can still
        // leap.
        boolean sprintIntent = player.isSprinting() || state.sprintGrace > 0;
        boolean safeMomentum = !state.slamActive
            && state.rollTicks <= 0
            && state.wallTicks <= 0
            && state.surfaceTicks <= 0
            && !player.isInWater()
            && !player.isInLava()
            && !player.onClimbable();
        if (sprintIntent && safeMomentum) {
            // A sprint jump becomes a kinetic leap when charge allows; otherwise it only gets hop momentum.
            boolean leapReady = state.leapCooldown <= 0
                && (state.overdrive || state.charge >= 10.0);
            // Example: at 50 Flow the base cost of 6 becomes 6 × 0.86 = 5.16; overdrive lowers the
            // base to 4 and also removes the 10-charge minimum for leapReady.
            double leapCost = adjustedCost(state, state.overdrive ? 4.0 : 6.0);
            if (leapReady && state.charge >= leapCost) {
                triggerKineticLeap(player, state, leapCost);
            } else {
                applyJumpMomentum(player, state);
            }
        }
    }

    /**
     * Reacts to each armor slot change: putting on the first piece turns an active Speed effect
     * into Flow, and taking a piece off while charge exceeds 50 applies Slowness II and Weakness
     * II for 160 ticks.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        boolean fromResonance = ResonanceArmorHelper.isResonanceArmor(event.getFrom());
        boolean toResonance = ResonanceArmorHelper.isResonanceArmor(event.getTo());
        ResonanceState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ResonanceState());

        // A count of exactly 1 after the change means the piece just equipped is the only one
        // worn.
        if (!fromResonance && toResonance && ResonanceArmorHelper.countResonanceArmor(player) == 1) {
            // Only the first equipped piece converts an active Speed effect into Flow.
            MobEffectInstance speed = player.getEffect(MobEffects.MOVEMENT_SPEED);
            if (speed != null) {
                // Example: Speed II for 1800 ticks weighs 1800 × 2 = 3600, which becomes 37.5
                // Flow; the effect is removed either way.
                double converted = speedEffectToFlow(speed);
                player.removeEffect(MobEffects.MOVEMENT_SPEED);
                // Converted Flow never lowers existing Flow and is capped at 95, so equipping
                // cannot reach 100 on its own.
                state.flow = Math.min(95.0, Math.max(state.flow, converted));
                state.flowGrace = Math.max(state.flowGrace, FLOW_GRACE_TICKS);
                state.forceSync = true;
                RenvaTroMod.LOGGER.info("[ResonanceTelemetry] SPEED_TO_FLOW_ON_EQUIP player={} durationTicks={} amplifier={} convertedFlow={} flow={}",
                    player.getScoreboardName(), speed.getDuration(), speed.getAmplifier(), fmt(converted), fmt(state.flow));
            }
        }

        // Charge is not reduced here, so removing several pieces in a row while above 50 applies
        // the penalty for each one and counts each.
        if (fromResonance && !toResonance && state.charge > RETALIATION_MIN_CHARGE) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ARMOR_REMOVAL_PENALTY_TICKS, 1, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ARMOR_REMOVAL_PENALTY_TICKS, 1, false, true, true));
            state.armorRemovalPenalties++;
            state.forceSync = true;
            ServerLevel level = player.serverLevel();
            level.sendParticles(ResonanceParticleEffects.FULL_FLOW_DUST, player.getX(), player.getY() + 1.0, player.getZ(),
                14, 0.32, 0.55, 0.32, 0.02);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.55F, 1.35F);
            RenvaTroMod.LOGGER.info("[ResonanceTelemetry] ARMOR_REMOVAL_OVERLOAD player={} slot={} resonance={} flow={} durationTicks={}",
                player.getScoreboardName(), event.getSlot().getName(), fmt(state.charge), fmt(state.flow), ARMOR_REMOVAL_PENALTY_TICKS);
        }
    }

    /**
     * Handles finished item use by any player wearing at least one piece. A Speed potion is
     * checked first: potions also use the drink animation, so otherwise a Speed potion would break
     * the chain as a drink.
     */
    @SubscribeEvent
    public static void onUseItemFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || ResonanceArmorHelper.countResonanceArmor(player) <= 0) {
            return;
        }
        ItemStack used = event.getItem();
        ResonanceState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ResonanceState());
        if (isSpeedPotion(used)) {
            player.removeEffect(MobEffects.MOVEMENT_SPEED);
            // On peaceful, a Speed potion fills both bars; otherwise only Flow is filled and grace
            // reset.
            if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
                state.flow = MAX_FLOW;
                state.charge = MAX_RESONANCE;
            } else {
                state.flow = MAX_FLOW;
                state.flowGrace = FLOW_GRACE_TICKS;
            }
            state.forceSync = true;
            RenvaTroMod.LOGGER.info("[ResonanceTelemetry] SPEED_POTION_TO_FLOW player={} flow={} charge={} pos={}",
                player.getScoreboardName(), fmt(state.flow), fmt(state.charge), player.blockPosition());
        } else if (isFoodOrDrink(used)) {
            // Eating or drinking breaks the chain and keeps only part of the Flow.
            double before = state.flow;
            // The flow lock and grace are cleared too, so Flow begins decaying on the next tick
            // and the next technique starts a new combo.
            state.flow = Math.max(0.0, state.flow * CONSUMPTION_FLOW_RETAINED);
            state.flowLockTicks = 0;
            state.flowGrace = 0;
            state.combo = 0;
            state.lastTechnique = Technique.NONE;
            state.forceSync = true;
            state.consumptionFlowBreaks++;
            RenvaTroMod.LOGGER.info("[ResonanceTelemetry] CONSUMPTION_FLOW_BREAK player={} before={} after={} pos={}",
                player.getScoreboardName(), fmt(before), fmt(state.flow), player.blockPosition());
        }
    }

    /**
     * HIGHEST priority, so the projectile is turned back before lower-priority listeners act on
     * the hit. A full-set player with at least 50 charge sends any other owner's entity-hit
     * projectile back at the same speed and becomes its owner; no charge is spent here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile.level().isClientSide() || !(event.getRayTraceResult() instanceof EntityHitResult entityHit)
            || !(entityHit.getEntity() instanceof ServerPlayer defender)) {
            return;
        }
        // get rather than computeIfAbsent, so a player without a state entry is not affected.
        ResonanceState state = STATES.get(defender.getUUID());
        if (state == null || ResonanceArmorHelper.countResonanceArmor(defender) != 4 || state.charge < RETALIATION_MIN_CHARGE) {
            return;
        }

        Entity originalOwner = projectile.getOwner();
        // The defender's own projectiles are left to normal handling.
        if (originalOwner == defender) {
            return;
        }
        Vec3 incoming = projectile.getDeltaMovement();
        double speed = incoming.length();
        // Slow or non-finite projectiles are ignored, which also keeps normalize from working on a
        // near-zero vector.
        if (!Double.isFinite(speed) || speed < 0.05) {
            return;
        }

        Vec3 impact = entityHit.getLocation();
        // The return aims at the live owner's eyes from the impact point, otherwise straight back
        // along the incoming path.
        Vec3 target = originalOwner != null && originalOwner.isAlive()
            ? originalOwner.getEyePosition().subtract(impact)
            : incoming.scale(-1.0);
        // If the owner's eyes are at the impact point, reversing the incoming path is the
        // fallback; a projectile that is still near zero is not returned.
        if (target.lengthSqr() < 1.0E-6) {
            target = incoming.scale(-1.0);
        }
        if (target.lengthSqr() < 1.0E-6) {
            return;
        }

        Vec3 returned = target.normalize().scale(speed);
        // Cancelling the impact stops the normal hit on the defender; ownership and velocity are
        // replaced afterwards.
        event.setCanceled(true);
        projectile.setOwner(defender);
        projectile.setDeltaMovement(returned);
        // The projectile is moved 0.55 blocks from the impact point along its new heading, so it
        // starts moving away from the defender.
        Vec3 released = impact.add(returned.normalize().scale(0.55));
        projectile.setPos(released.x, released.y, released.z);
        // Without an owner the trail stops short: its length is min(8, 2 + speed × 6), so speed
        // 0.5 gives 5 blocks.
        Vec3 trailEnd = originalOwner != null
            ? originalOwner.getEyePosition()
            : impact.add(returned.normalize().scale(Math.min(8.0, 2.0 + speed * 6.0)));
        int particles = ResonanceParticleEffects.spawnNeonPurpleTrail(
            defender.serverLevel(), impact, trailEnd, Mth.clamp(speed / 2.0, 0.35, 1.0));
        defender.serverLevel().playSound(null, defender.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.PLAYERS, 0.62F, 1.72F);
        state.forceSync = true;
        RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] PROJECTILE_RETURN player={} projectile={} speed={} particles={} charge={}",
            defender.getScoreboardName(), projectile.getType().toString(), fmt(speed), particles, fmt(state.charge));
    }

    /**
     * Applies to players with at least three pieces. Fall damage is reduced by 28% with three
     * pieces, 55% with four, or 78% in overdrive. Then an active slam lands; otherwise a sneaking
     * roll, a shockwave or an impact capture may follow, in that order.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        int pieces = ResonanceArmorHelper.countResonanceArmor(player);
        if (pieces < 3) {
            return;
        }

        ResonanceState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ResonanceState());
        float distance = event.getDistance();
        float reduction = pieces == 4 ? 0.55F : 0.28F;
        if (state.overdrive) {
            reduction = 0.78F;
        }
        // Example: 10 damage with a full set outside overdrive becomes 10 × 0.45 = 4.5.
        event.setDamageMultiplier(event.getDamageMultiplier() * (1.0F - reduction));

        // A landing in fluid or on a ladder counts as wet, and no technique fires on it.
        boolean dryImpact = !player.isInWater() && !player.isInLava() && !player.onClimbable();
        // Any fall event ends the slam. A dry, full-set landing stacks a further 0.35 factor
        // (about 0.16 of the original with the full set) and releases the impact; any other
        // landing is only logged.
        if (state.slamActive) {
            state.slamActive = false;
            state.slamTicks = 0;
            state.forceSync = true;
            if (dryImpact && pieces == 4) {
                event.setDamageMultiplier(event.getDamageMultiplier() * 0.35F);
                triggerSlamImpact(player, state, distance);
            } else {
                RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] MOVEMENT_ABORT player={} mechanic=kinetic_slam reason=unsafe_landing pos={}", player.getScoreboardName(), player.blockPosition());
            }
            return;
        }

        // A roll needs sneaking, at least 3 blocks of fall and 5 charge after discount. It is
        // tried before the shockwave, and when it succeeds nothing else happens on this landing.
        if (dryImpact && pieces == 4 && player.isShiftKeyDown() && distance >= 3.0F
            && state.rollCooldown <= 0 && state.charge >= adjustedCost(state, 5.0)) {
            if (triggerKineticRoll(player, state, event, distance)) {
                return;
            }
        }

        // A fall of 4 or more blocks with at least 25 charge after discount releases a shockwave;
        // otherwise a dry fall of 2.5 or more blocks turns impact into charge, even with three
        // pieces.
        if (dryImpact && pieces == 4 && distance >= 4.0F && state.charge >= adjustedCost(state, 25.0)) {
            triggerLandingShockwave(player, state, distance);
        } else if (dryImpact && distance >= 2.5F) {
            captureLandingImpact(player, state, pieces, distance);
        }
    }

    /**
     * Runs for every incoming damage event. For a defending full-set player it applies, in order:
     * backlash, the overdrive projectile screen, lightning or explosion capture, the charge guard,
     * and then any fixed creeper gain, so the guard cannot spend that gain. Then, if the source is
     * a full-set player, it adds the resonant strike bonus.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer defender) {
            ResonanceState state = STATES.get(defender.getUUID());
            // get rather than computeIfAbsent, so damage alone never creates a state entry.
            boolean fullSet = state != null && ResonanceArmorHelper.countResonanceArmor(defender) == 4;
            if (fullSet && event.getAmount() > 0.0F) {
                boolean backlashTriggered = false;
                double guaranteedPostDamageResonanceGain = 0.0;
                boolean creeperCapture = false;
                // internalDamageDepth is raised while this class deals its own damage, so a hit
                // caused by backlash or hurtInternal cannot trigger another backlash; only
                // melee-style hits, where the direct entity is the attacker itself, qualify.
                if (state.internalDamageDepth <= 0 && state.backlashCooldown <= 0
                    && state.charge >= RETALIATION_MIN_CHARGE
                    && event.getSource().getEntity() instanceof LivingEntity attacker
                    && event.getSource().getDirectEntity() == attacker && attacker != defender) {
                    backlashTriggered = triggerKineticBacklash(defender, attacker, state);
                }

                if (state.overdrive && event.getSource().getDirectEntity() instanceof Projectile
                    && state.charge >= adjustedCost(state, 5.0)) {
                    float incoming = event.getAmount();
                    // Example: a 6-damage projectile has 3.48 prevented, costing 5 + 3.48 × 1.15 =
                    // 9.0 charge at 0 Flow.
                    float prevented = incoming * 0.58F;
                    double screenCost = adjustedCost(state, 5.0 + prevented * 1.15);
                    if (state.charge >= screenCost) {
                        event.setAmount(Math.max(0.0F, incoming - prevented));
                        state.charge = Math.max(0.0, state.charge - screenCost);
                        state.projectileScreens++;
                        chainTechnique(defender, state, Technique.PROJECTILE_SCREEN, 7.0);
                        pulseProjectileScreen(defender, prevented, state);
                        state.forceSync = true;
                    }
                }

                // Lightning is cut to 34% of its damage and turned into charge: 5 damage leaves
                // 1.7 and captures min(46, 40) = 40 charge before the gain multiplier.
                if (event.getSource().is(DamageTypeTags.IS_LIGHTNING)) {
                    float original = event.getAmount();
                    event.setAmount(original * 0.34F);
                    double captured = Math.min(46.0, 20.0 + original * 4.0) * resonanceGainMultiplier(defender);
                    state.charge = Math.min(MAX_RESONANCE, state.charge + captured);
                    chainTechnique(defender, state, Technique.LIGHTNING_GROUND, 18.0);
                    state.energyCaptureEvents++;
                    state.forceSync = true;
                    RenvaTroMod.LOGGER.info("[ResonanceTelemetry] ENERGY_CAPTURE player={} type=lightning incoming={} captured={} charge={} flow={}",
                        defender.getScoreboardName(), fmt(original), fmt(captured), fmt(state.charge), fmt(state.flow));
                } else if (event.getSource().is(DamageTypeTags.IS_EXPLOSION)) {
                    // Explosions are cut to 82%. A creeper drains all Flow for a fixed 25 charge
                    // later on, while other blasts capture min(24, 4 + damage × 2.2) charge.
                    float original = event.getAmount();
                    event.setAmount(original * 0.82F);
                    if (event.getSource().getEntity() instanceof Creeper) {
                        // A creeper blast drains all Flow; its fixed resonance reward is added after the guard below.
                        guaranteedPostDamageResonanceGain = 25.0;
                        creeperCapture = true;
                        drainFlowCompletely(state);
                        state.creeperCaptures++;
                        state.energyCaptureEvents++;
                        state.forceSync = true;
                    } else {
                        double captured = Math.min(24.0, 4.0 + original * 2.2) * resonanceGainMultiplier(defender);
                        state.charge = Math.min(MAX_RESONANCE, state.charge + captured);
                        chainTechnique(defender, state, Technique.BLAST_CAPTURE, 8.0);
                        state.energyCaptureEvents++;
                        state.forceSync = true;
                        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] ENERGY_CAPTURE player={} type=explosion incoming={} captured={} charge={} flow={}",
                            defender.getScoreboardName(), fmt(original), fmt(captured), fmt(state.charge), fmt(state.flow));
                    }
                }

                if (state.charge >= 10.0 && event.getAmount() > 0.0F) {
                    // The guard share rises with charge and Flow and is capped at 42%, or 55% in
                    // overdrive. Example: 60 charge and 45 Flow give 0.18 + 0.12 + 0.05 = 0.35.
                    float ratio = (float) Mth.clamp(0.18 + (state.charge / 500.0) + (state.flow / 900.0), 0.18, state.overdrive ? 0.55 : 0.42);
                    float wantedPrevented = event.getAmount() * ratio;
                    double costPerDamage = adjustedCost(state, 3.0);
                    // Prevention is limited by what charge can pay. Continuing the example, 8
                    // damage wants 2.8 prevented at 3 × 0.874 = 2.62 charge each, so 2.8 is
                    // prevented for about 7.3 charge.
                    float affordablePrevented = (float) (state.charge / Math.max(0.1, costPerDamage));
                    float prevented = Math.min(wantedPrevented, affordablePrevented);
                    if (prevented > 0.05F) {
                        event.setAmount(Math.max(0.0F, event.getAmount() - prevented));
                        state.charge = Math.max(0.0, state.charge - prevented * costPerDamage);
                        state.guardDamagePrevented += prevented;
                        // The guard pushes the attacker back only when backlash did not already
                        // push it this hit.
                        pulseGuard(defender, event.getSource().getEntity(), prevented, state, !backlashTriggered);
                    }
                }
                // Added after the guard so the creeper reward cannot be spent on preventing the
                // same blast.
                if (guaranteedPostDamageResonanceGain > 0.0) {
                    state.charge = Math.min(MAX_RESONANCE, state.charge + guaranteedPostDamageResonanceGain);
                    state.forceSync = true;
                    if (creeperCapture) {
                        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] ENERGY_CAPTURE player={} type=creeper captured={} charge={} flow={} postGuard=true",
                            defender.getScoreboardName(), fmt(guaranteedPostDamageResonanceGain), fmt(state.charge), fmt(state.flow));
                    }
                }
            }
        }

        // The attacker branch covers any victim, including other players; the direct entity must
        // be the attacking player, so projectiles and this class's own internal damage (blocked by
        // the depth check) do not count.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker
            && event.getSource().getDirectEntity() == attacker
            && event.getEntity() != attacker) {
            ResonanceState state = STATES.get(attacker.getUUID());
            // Without a state the cost value is unused, because the condition below needs state to
            // be non-null.
            double strikeCost = state == null ? 12.0 : adjustedCost(state, state.overdrive ? 10.0 : 12.0);
            if (state != null && state.internalDamageDepth <= 0
                && ResonanceArmorHelper.countResonanceArmor(attacker) == 4
                && state.charge >= strikeCost
                && (attacker.isSprinting() || state.overdrive)) {
                // Example: 56 charge and 40 Flow give 0.8 + 2 + 1 = 3.8 bonus damage, capped at
                // 6.5.
                float bonus = (float) Math.min(6.5, 0.8 + state.charge / 28.0 + state.flow / 40.0);
                event.setAmount(event.getAmount() + bonus);
                state.charge = Math.max(0.0, state.charge - strikeCost);
                state.resonantStrikes++;
                chainTechnique(attacker, state, Technique.STRIKE, 10.0);
                pulseStrike(attacker, event.getEntity(), bonus, state);
                // The arc is checked against charge after the strike has been paid for.
                if (state.charge >= RETALIATION_MIN_CHARGE && state.arcCooldown <= 0) {
                    triggerResonanceArc(attacker, event.getEntity(), state);
                }
                state.forceSync = true;
            }
        }
    }

    /**
     * Puts the depth-strider modifier back before dropping the state, and logs a session summary
     * only for players who used a technique or moved.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ResonanceState state = STATES.get(event.getEntity().getUUID());
        if (state != null) {
            restoreDepthStrider(event.getEntity(), state);
        }
        state = STATES.remove(event.getEntity().getUUID());
        if (state != null && (state.techniqueEvents > 0 || state.movementTicks > 0)) {
            RenvaTroMod.LOGGER.info("[ResonanceTelemetry] SESSION_SUMMARY player={} techniques={} bestCombo={} flowLocks={} flowSurges={} flowCarryTicks={} wallRuns={} wallGraceTicks={} wallRecoverySuccesses={} wallRecoveryFailures={} wallKicks={} kineticLeaps={} airMomentumBoosts={} maxHopChain={} slams={} slamAborts={} kineticRolls={} vaults={} waterRuns={} waterWakePulses={} waterRecoveryTicks={} waterProbeMisses={} kineticBacklashes={} armorRemovalPenalties={} consumptionFlowBreaks={} creeperCaptures={} wallTransferRewards={} impactCaptures={} echoes={} projectileScreens={} strikes={} resonanceArcs={} energyCaptures={} wallProbeMisses={} prevented={} movementTicks={}",
                event.getEntity().getScoreboardName(), state.techniqueEvents, state.bestCombo,
                state.flowLocks, state.flowSurges, state.flowCarryTicks,
                state.wallRunStarts, state.wallGraceTicks, state.wallRecoverySuccesses, state.wallRecoveryFailures, state.wallKicks,
                state.kineticLeaps, state.airMomentumBoosts, state.maxHopChain,
                state.slams, state.slamAborts, state.kineticRolls, state.vaults,
                state.surfaceRunStarts, state.waterWakePulses, state.waterRecoveryTicks, state.waterProbeMisses,
                state.kineticBacklashes, state.armorRemovalPenalties, state.consumptionFlowBreaks, state.creeperCaptures,
                state.wallTransferRewards, state.impactCaptures, state.echoPulses,
                state.projectileScreens, state.resonantStrikes, state.resonanceArcs, state.energyCaptureEvents,
                state.wallProbeMisses, fmt(state.guardDamagePrevented), state.movementTicks);
        }
    }

    /**
     * A respawn discards the whole state and sends a zeroed payload to the player and anyone
     * tracking them, so charge and Flow do not carry over death.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        ResonanceState existing = STATES.get(event.getEntity().getUUID());
        if (existing != null) {
            restoreDepthStrider(event.getEntity(), existing);
        }
        ResonanceState removed = STATES.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(serverPlayer, emptyPayload(serverPlayer));
        }
        if (removed != null && (removed.charge > 0.0 || removed.flow > 0.0 || removed.techniqueEvents > 0)) {
            RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] STATE_RESET player={} reason=respawn charge={} flow={} combo={}",
                event.getEntity().getScoreboardName(), fmt(removed.charge), fmt(removed.flow), removed.combo);
        }
    }

    /**
     * Traversal is blocked for dead, riding, elytra-flying, creatively flying, spectating or
     * sleeping players. Swimming blocks it too, unless the same conditions that would allow a
     * water run hold, so a player who has sunk into water can still be pulled back onto the
     * surface.
     */
    private static boolean isTraversalBlocked(Player player, int pieces, ResonanceState state) {
        boolean waterRunRecovery = pieces == 4
            && player.isSwimming()
            && !player.isShiftKeyDown()
            && (state.sprintGrace > 0 || state.surfaceTicks > 0)
            && state.waterRunCooldown <= 0
            && state.surfaceTicks < WATER_RUN_MAX_TICKS
            && (state.surfaceTicks > 0 || state.charge >= WATER_RUN_MIN_RESONANCE)
            && findWaterSurface(player) != null;
        return !player.isAlive()
            || player.isPassenger()
            || player.isFallFlying()
            || player.getAbilities().flying
            || player.isSpectator()
            || player.isSleeping()
            || (player.isSwimming() && !waterRunRecovery);
    }

    /**
     * Clears every timed traversal flag, the sprint and jump windows, and hop momentum, but leaves
     * charge, Flow, combo and cooldowns unchanged.
     */
    private static void clearTransientTraversal(ResonanceState state) {
        state.wallTicks = 0;
        state.wallContactGrace = 0;
        state.surfaceTicks = 0;
        state.surfaceKind = SurfaceKind.NONE;
        state.waterRunStartCharge = 0.0;
        clearWallTransfer(state);
        state.vaultTicks = 0;
        state.wallKickTicks = 0;
        state.dashTicks = 0;
        state.leapTicks = 0;
        state.rollTicks = 0;
        state.slamActive = false;
        state.slamTicks = 0;
        state.echoHoldTicks = 0;
        state.sprintGrace = 0;
        state.jumpIntentTicks = 0;
        clearAirMomentumState(state);
        state.lastWallNormal = Vec3.ZERO;
        state.forceSync = true;
    }

    /**
     * Called every tick while nothing is worn. Charge drops 2.5 and Flow 3 per tick on top of
     * tickFlow, so 50 charge is gone in 20 ticks. The entry is removed only on a tick that started
     * already idle.
     */
    private static void resetStateIfUnequipped(Player player, ResonanceState state) {
        restoreDepthStrider(player, state);
        // Read before the decay below, so the tick on which the bars reach zero keeps the entry,
        // and the following tick removes it.
        boolean wasActive = state.overdrive || state.charge > 0.0 || state.flow > 0.0 || state.wallTicks > 0 || state.surfaceTicks > 0;
        state.charge = Math.max(0.0, state.charge - 2.5);
        state.flow = Math.max(0.0, state.flow - 3.0);
        state.wallTicks = 0;
        state.wallContactGrace = 0;
        state.surfaceTicks = 0;
        state.surfaceKind = SurfaceKind.NONE;
        state.waterRunStartCharge = 0.0;
        clearWallTransfer(state);
        state.fullResonanceHasteLatched = false;
        state.nearActiveBeacon = false;
        state.lastWallNormal = Vec3.ZERO;
        state.wallKickTicks = 0;
        state.dashTicks = 0;
        state.leapTicks = 0;
        state.rollTicks = 0;
        state.slamActive = false;
        state.slamTicks = 0;
        state.echoHoldTicks = 0;
        state.sprintGrace = 0;
        state.jumpIntentTicks = 0;
        clearAirMomentumState(state);
        state.lastSneaking = player.isShiftKeyDown();
        if (state.overdrive) {
            stopOverdrive(player, state);
        }
        // One empty payload per unequip; sentUnequipped is cleared again by the Post tick once a
        // piece is worn.
        if (!state.sentUnequipped && player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(serverPlayer, emptyPayload(serverPlayer));
            state.sentUnequipped = true;
        }
        if (!wasActive && state.charge <= 0.0 && state.flow <= 0.0) {
            STATES.remove(player.getUUID());
        }
    }

    /**
     * Counts down every cooldown and pose timer by one per tick, stopping at zero.
     */
    private static void tickCooldowns(ResonanceState state) {
        if (state.dashCooldown > 0) {
            state.dashCooldown--;
        }
        if (state.leapCooldown > 0) {
            state.leapCooldown--;
        }
        if (state.echoCooldown > 0) {
            state.echoCooldown--;
        }
        if (state.vaultCooldown > 0) {
            state.vaultCooldown--;
        }
        if (state.wallKickCooldown > 0) {
            state.wallKickCooldown--;
        }
        if (state.slamCooldown > 0) {
            state.slamCooldown--;
        }
        if (state.rollCooldown > 0) {
            state.rollCooldown--;
        }
        if (state.arcCooldown > 0) {
            state.arcCooldown--;
        }
        if (state.backlashCooldown > 0) {
            state.backlashCooldown--;
        }
        if (state.waterRunCooldown > 0) {
            state.waterRunCooldown--;
        }
        if (state.beaconScanCooldown > 0) {
            state.beaconScanCooldown--;
        }
        if (state.wallTransferWindowTicks > 0) {
            state.wallTransferWindowTicks--;
            // A kick that primed a wall transfer but reached no second wall within 40 ticks loses
            // the transfer here; once the second wall is reached, the window no longer matters.
            if (state.wallTransferWindowTicks == 0 && state.wallTransferPrimed && !state.wallTransferSecondWall) {
                clearWallTransfer(state);
            }
        }
        if (state.vaultTicks > 0) {
            state.vaultTicks--;
        }
        if (state.wallKickTicks > 0) {
            state.wallKickTicks--;
        }
        if (state.dashTicks > 0) {
            state.dashTicks--;
        }
        if (state.leapTicks > 0) {
            state.leapTicks--;
        }
        if (state.rollTicks > 0) {
            state.rollTicks--;
        }
        if (state.flowLockTicks > 0) {
            state.flowLockTicks--;
        }
        if (state.jumpIntentTicks > 0) {
            state.jumpIntentTicks--;
        }
    }

    /**
     * Decides each tick whether Flow holds or decays: a flow lock pins it at 100, grace pauses
     * decay, and otherwise 0.42 is lost per tick.
     */
    private static void tickFlow(ResonanceState state) {
        if (state.flowLockTicks > 0) {
            state.flow = MAX_FLOW;
            state.flowGrace = Math.max(state.flowGrace, 8);
            return;
        }

        // Grace is used up one tick at a time, and Flow does not move while it lasts.
        if (state.flowGrace > 0) {
            state.flowGrace--;
            return;
        }

        if (state.flow > 0.0) {
            state.flow = Math.max(0.0, state.flow - FLOW_DECAY_PER_TICK);
            // Flow reaching near zero also ends the combo, so the next technique starts a new
            // chain.
            if (state.flow <= 0.01) {
                state.flow = 0.0;
                state.combo = 0;
                state.lastTechnique = Technique.NONE;
            }
        }
    }

    /**
     * Grace is only raised to 12, never lowered; flowCarryTicks counts the ticks where this
     * actually added grace.
     */
    private static void sustainFlowThroughTraversal(ResonanceState state) {
        boolean continuousTraversal = state.wallTicks > 0 || state.surfaceTicks > 0;
        if (!continuousTraversal) {
            return;
        }
        int before = state.flowGrace;
        state.flowGrace = Math.max(state.flowGrace, ACTIVE_TRAVERSAL_FLOW_CARRY_TICKS);
        if (state.flowGrace > before) {
            state.flowCarryTicks++;
        }
    }

    /**
     * Discounts a technique's base cost by Flow: efficiency is 1 − flow × 0.0028, down to 0.72 at
     * 100 Flow, or 0.62 during a flow lock. Example: a base of 18 at 50 Flow costs 18 × 0.86 =
     * 15.48.
     */
    private static double adjustedCost(ResonanceState state, double baseCost) {
        double efficiency = state.flowLockTicks > 0 ? 0.62 : 1.0 - Math.min(0.28, state.flow * 0.0028);
        return Math.max(baseCost * 0.55, baseCost * efficiency);
    }

    /**
     * Grace after sprinting: 4 ticks up to 50 Flow, rising to 12 at 100 Flow, plus 2 in overdrive;
     * 75 Flow gives 4 + 4 = 8.
     */
    private static int sprintGraceForFlow(ResonanceState state) {
        if (state.flow <= 50.0) {
            return 4;
        }
        double normalized = Mth.clamp((state.flow - 50.0) / 50.0, 0.0, 1.0);
        return 4 + (int) Math.round(normalized * 8.0) + (state.overdrive ? 2 : 0);
    }

    /**
     * Speed used as a reference by hops, leaps and the stop check. Example: 50 Flow and 50 charge
     * outside overdrive give 0.48 + 0.05 + 0.01 = 0.54, capped at 0.62; overdrive at full bars
     * gives 0.82, capped at 0.84.
     */
    private static double resonanceGroundTargetSpeed(ResonanceState state) {
        double flow = Mth.clamp(state.flow, 0.0, MAX_FLOW);
        double charge = Mth.clamp(state.charge, 0.0, MAX_RESONANCE);
        double base = (state.overdrive ? 0.72 : 0.48)
            + flow / (state.overdrive ? 1250.0 : 1000.0)
            + charge / 5000.0;
        return Math.min(state.overdrive ? 0.84 : 0.62, base);
    }

    /**
     * Adds horizontal speed to a sprint jump that could not leap, up to a target that grows with
     * Flow, charge and hop count. It records how much it added, so the grounding logic can take
     * back exactly that amount later.
     */
    private static void applyJumpMomentum(ServerPlayer player, ResonanceState state) {
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        double horizontalSpeed = horizontal.length();
        // Non-finite motion drops all momentum bookkeeping and applies nothing.
        if (!Double.isFinite(horizontalSpeed)) {
            clearAirMomentumState(state);
            return;
        }
        // The push follows where the player is heading; if that is undefined, it falls back to
        // current motion above 0.06, and then to the flat look.
        Vec3 direction = momentumWishDirection(player, horizontal);
        if (direction.lengthSqr() < 0.001) {
            direction = horizontalSpeed > 0.06 ? horizontal.normalize() : flatLook(player);
        }
        if (direction.lengthSqr() < 0.001) {
            return;
        }

        // Example at 50 Flow, 50 charge, hop 1: potential = 0.14 + 0.18 + 0.09 = 0.41 and
        // chainBonus = 0.41 × 0.335 ≈ 0.137, against a floor of 0.54 + 0.14 + 0.004 ≈ 0.684, so
        // the hop aims for 0.684.
        double flowNorm = Mth.clamp(state.flow / MAX_FLOW, 0.0, 1.0);
        double chargeNorm = Mth.clamp(state.charge / MAX_RESONANCE, 0.0, 1.0);
        double groundTarget = resonanceGroundTargetSpeed(state);
        double absoluteCap = state.overdrive ? 1.48 : 1.28;
        // Players already well past the cap get no boost, and their managed momentum is forgotten
        // rather than kept.
        if (horizontalSpeed > absoluteCap + 0.08) {
            clearAirMomentumState(state);
            return;
        }

        // Jumping resets the grounded counter, so back-to-back hops keep the chain instead of
        // settling it.
        state.groundedMomentumTicks = 0;
        state.hopChain = Math.min(MAX_HOP_CHAIN, state.hopChain + 1);
        state.maxHopChain = Math.max(state.maxHopChain, state.hopChain);
        double chainNorm = state.hopChain / (double) MAX_HOP_CHAIN;
        double potential = 0.14 + flowNorm * 0.36 + chargeNorm * 0.18 + (state.overdrive ? 0.12 : 0.0);
        double chainBonus = potential * Math.min(1.0, 0.22 + chainNorm * 0.92);
        double minimumJumpTarget = Math.min(absoluteCap, groundTarget + POWERED_JUMP_SPEED_MARGIN + chainNorm * 0.035);
        double desiredAlong = Math.min(absoluteCap, Math.max(minimumJumpTarget, groundTarget + chainBonus));

        double currentAlong = horizontal.dot(direction);
        double missingAlong = desiredAlong - currentAlong;
        // Already fast enough along the heading: nothing is added, but the hop still counts toward
        // the chain and the owned amount is re-reported.
        if (missingAlong <= 0.0) {
            state.airMomentumBonus = Math.max(0.0, new Vec3(state.managedMomentumX, 0.0, state.managedMomentumZ).length());
            state.forceSync = true;
            return;
        }

        // The per-hop cap grows slightly as the player gets closer to the absolute cap.
        double highSpeedNorm = Mth.clamp((horizontalSpeed - groundTarget) / Math.max(0.1, absoluteCap - groundTarget), 0.0, 1.0);
        // Continuing the example, moving at 0.5 along the heading leaves 0.184 missing;
        // highSpeedNorm is 0, so the per-hop cap is 0.19 × 0.88 ≈ 0.167, and that is what gets
        // added.
        double perHopCap = (0.12 + flowNorm * 0.09 + chargeNorm * 0.05) * (0.88 + highSpeedNorm * 0.12);
        double added = Math.min(missingAlong, perHopCap);
        Vec3 addition = direction.scale(added);
        Vec3 next = horizontal.add(addition);
        double nextSpeed = next.length();
        // The cap only trims a hop that crosses it; motion that was already above the cap before
        // this hop is left unchanged.
        if (nextSpeed > absoluteCap && horizontalSpeed <= absoluteCap) {
            Vec3 capped = next.normalize().scale(absoluteCap);
            addition = capped.subtract(horizontal);
            next = capped;
            nextSpeed = absoluteCap;
        }

        player.setDeltaMovement(next.x, motion.y, next.z);
        player.hurtMarked = true;
        // managedMomentum accumulates only what this class added across hops; settling and the
        // abrupt stop subtract exactly this vector.
        state.managedMomentumX += addition.x;
        state.managedMomentumZ += addition.z;
        state.airMomentumBonus = Math.sqrt(state.managedMomentumX * state.managedMomentumX + state.managedMomentumZ * state.managedMomentumZ);
        state.lastManagedHopSpeed = nextSpeed;
        state.airMomentumBoosts++;
        state.forceSync = true;
        RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] AIR_MOMENTUM player={} hop={} added={} speed={} groundTarget={} owned={} flow={} charge={}",
            player.getScoreboardName(), state.hopChain, fmt(addition.horizontalDistance()), fmt(nextSpeed),
            fmt(groundTarget), fmt(state.airMomentumBonus), fmt(state.flow), fmt(state.charge));
    }

    /**
     * When a grounded player stops sprinting or nearly stands still, the added momentum is removed
     * at once instead of bleeding off over the settle ticks.
     */
    private static void cancelAirMomentumOnAbruptStop(Player player, ResonanceState state) {
        if (state.hopChain <= 0 && state.airMomentumBonus <= 0.001) {
            return;
        }
        // Only a grounded player who is no longer sprinting forward drops the managed momentum.
        if (!player.onGround()) {
            return;
        }
        Vec3 motion = player.getDeltaMovement();
        double horizontalSpeed = motion.horizontalDistance();
        if (player.isSprinting() && horizontalSpeed > 0.06) {
            return;
        }
        // residual is the velocity the player would have without the managed boost, for instance a
        // knockback.
        Vec3 owned = new Vec3(state.managedMomentumX, 0.0, state.managedMomentumZ);
        Vec3 residual = new Vec3(motion.x, 0.0, motion.z).subtract(owned);
        double residualSpeed = residual.length();
        // A residual within ground target + 0.18 (0.72 at 50 Flow and 50 charge) is treated as
        // leftover running speed and zeroed; a larger one, such as an external push, is kept.
        double safeStopEnvelope = resonanceGroundTargetSpeed(state) + 0.18;
        if (Double.isFinite(residualSpeed)) {
            if (residualSpeed <= safeStopEnvelope) {
                residual = Vec3.ZERO;
            }
            player.setDeltaMovement(residual.x, motion.y, residual.z);
            player.hurtMarked = true;
        }
        clearAirMomentumState(state);
        state.forceSync = true;
    }

    /**
     * Bleeds managed hop momentum off a grounded player: 55% of what is left is removed each tick,
     * and all of it on the eighth grounded tick. Vaults and water runs pause this by resetting the
     * counter.
     */
    private static void settleAirMomentumOnGround(Player player, ResonanceState state) {
        if (!player.onGround() || state.surfaceTicks > 0 || state.vaultTicks > 0) {
            state.groundedMomentumTicks = 0;
            return;
        }
        if (state.hopChain <= 0 && state.airMomentumBonus <= 0.001) {
            return;
        }
        // Example: 0.2 owned becomes 0.09 after one tick and about 0.04 after two; whatever
        // remains is removed on the eighth tick.
        state.groundedMomentumTicks++;
        Vec3 motion = player.getDeltaMovement();
        Vec3 owned = new Vec3(state.managedMomentumX, 0.0, state.managedMomentumZ);
        if (owned.lengthSqr() > 1.0E-7) {
            // Remove part of the owned momentum each tick, and all of it once the settle time has passed.
            double settleFactor = state.groundedMomentumTicks >= GROUND_MOMENTUM_SETTLE_TICKS ? 1.0 : 0.55;
            Vec3 removal = owned.scale(settleFactor);
            Vec3 current = new Vec3(motion.x, 0.0, motion.z);
            // The negated test also catches a NaN dot product.
            if (!(current.dot(owned) > 0.0)) {
                // Motion no longer runs along the owned momentum; drop it instead of pushing the player backwards.
                clearAirMomentumState(state);
                return;
            }
            Vec3 next = current.subtract(removal);
            player.setDeltaMovement(next.x, motion.y, next.z);
            player.hurtMarked = true;
            state.managedMomentumX -= removal.x;
            state.managedMomentumZ -= removal.z;
            state.airMomentumBonus = Math.sqrt(state.managedMomentumX * state.managedMomentumX
                + state.managedMomentumZ * state.managedMomentumZ);
        }
        // Also clears once the owned amount is negligible, so hopChain restarts from zero after a
        // landing.
        if (state.groundedMomentumTicks >= GROUND_MOMENTUM_SETTLE_TICKS || state.airMomentumBonus <= 0.002) {
            clearAirMomentumState(state);
        }
    }

    /**
     * Resets the hop chain and the owned momentum; it does not touch the player's actual velocity.
     */
    private static void clearAirMomentumState(ResonanceState state) {
        state.hopChain = 0;
        state.groundedMomentumTicks = 0;
        state.airMomentumBonus = 0.0;
        state.lastManagedHopSpeed = 0.0;
        state.managedMomentumX = 0.0;
        state.managedMomentumZ = 0.0;
    }

    /**
     * Counts any item whose potion contents include Speed, including a mixed potion; items without
     * potion contents return false.
     */
    private static boolean isSpeedPotion(ItemStack stack) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return false;
        }
        for (MobEffectInstance effect : contents.getAllEffects()) {
            if (effect.is(MobEffects.MOVEMENT_SPEED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Anything with a food component or the drink use animation counts; Speed potions never get
     * here because the caller checks them first.
     */
    private static boolean isFoodOrDrink(ItemStack stack) {
        return stack.has(DataComponents.FOOD) || stack.getUseAnimation() == UseAnim.DRINK;
    }

    private static double speedEffectToFlow(MobEffectInstance speed) {
        // Longer and stronger Speed effects convert into more Flow.
        double weightedTicks = speed.getDuration() * (speed.getAmplifier() + 1.0);
        // The result stays between 1 and 95, so even a short effect gives at least 1 Flow.
        return Mth.clamp(weightedTicks / 96.0, 1.0, 95.0);
    }

    /**
     * Used by creeper capture: empties Flow and ends the combo, grace and flow lock together, so
     * Flow starts from zero with nothing to carry.
     */
    private static void drainFlowCompletely(ResonanceState state) {
        state.flow = 0.0;
        state.combo = 0;
        state.flowGrace = 0;
        state.flowLockTicks = 0;
        state.lastTechnique = Technique.NONE;
    }

    /**
     * Puts back the modifier saved by the Pre tick as a transient one, unless that id is already
     * present again, and always forgets the saved copy.
     */
    private static void restoreDepthStrider(Player player, ResonanceState state) {
        if (state.suppressedDepthStrider == null) {
            return;
        }
        AttributeInstance waterEfficiency = player.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY);
        if (waterEfficiency != null && !waterEfficiency.hasModifier(DEPTH_STRIDER_MODIFIER_ID)) {
            waterEfficiency.addTransientModifier(state.suppressedDepthStrider);
        }
        state.suppressedDepthStrider = null;
    }

    /**
     * Knocks a melee attacker away and deals 2 thorns damage from the defender, then charges the
     * cost and starts a 14-tick cooldown. Returns false only when no horizontal direction can be
     * found.
     */
    private static boolean triggerKineticBacklash(ServerPlayer defender, LivingEntity attacker, ResonanceState state) {
        Vec3 fromDefender = attacker.position().subtract(defender.position());
        Vec3 flat = new Vec3(fromDefender.x, 0.0, fromDefender.z);
        // With the attacker directly above or below, the push goes opposite the defender's flat
        // look.
        if (flat.lengthSqr() < 0.001) {
            flat = flatLook(defender).scale(-1.0);
        }
        if (flat.lengthSqr() < 0.001) {
            return false;
        }
        double flowNorm = Mth.clamp(state.flow / MAX_FLOW, 0.0, 1.0);
        double chargeNorm = Mth.clamp(state.charge / MAX_RESONANCE, 0.0, 1.0);
        // Example: 50 Flow and 60 charge outside overdrive give strength 1.35 + 0.225 + 0.3 =
        // 1.875 and lift 0.30.
        double strength = 1.35 + flowNorm * 0.45 + chargeNorm * 0.50 + (state.overdrive ? 0.18 : 0.0);
        double lift = 0.22 + flowNorm * 0.16 + (state.overdrive ? 0.06 : 0.0);
        Vec3 push = flat.normalize().scale(strength);
        attacker.push(push.x, lift, push.z);
        attacker.hurtMarked = true;

        ResonanceState attackerState = attacker instanceof ServerPlayer targetPlayer
            ? STATES.get(targetPlayer.getUUID()) : null;
        // The depth is raised on both states around the thorns hit, so the nested damage event
        // neither triggers backlash for the defender nor a strike for an attacker who is also a
        // resonance player.
        state.internalDamageDepth++;
        if (attackerState != null) {
            attackerState.internalDamageDepth++;
        }
        try {
            attacker.hurt(defender.damageSources().thorns(defender), 2.0F);
        } finally {
            state.internalDamageDepth = Math.max(0, state.internalDamageDepth - 1);
            if (attackerState != null) {
                attackerState.internalDamageDepth = Math.max(0, attackerState.internalDamageDepth - 1);
            }
        }

        // The cost is charged after the hit, whatever the thorns damage did.
        double cost = adjustedCost(state, state.overdrive ? 5.0 : 7.0);
        state.charge = Math.max(0.0, state.charge - cost);
        state.backlashCooldown = KINETIC_BACKLASH_COOLDOWN_TICKS;
        state.kineticBacklashes++;
        state.forceSync = true;
        ServerLevel level = defender.serverLevel();
        int particles = ResonanceParticleEffects.spawnNeonPurpleTrail(level, defender, attacker, chargeNorm);
        level.playSound(null, defender.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.PLAYERS, 0.70F, 1.65F);
        level.playSound(null, attacker.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
            SoundSource.PLAYERS, 0.22F, 1.85F);
        RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] KINETIC_BACKLASH player={} attacker={} strength={} lift={} cost={} particles={} flow={} charge={}",
            defender.getScoreboardName(), attacker.getType().toString(), fmt(strength), fmt(lift),
            fmt(cost), particles, fmt(state.flow), fmt(state.charge));
        return true;
    }

    /**
     * Adds a small speed boost along the current heading toward a cap that depends on Flow; it
     * never changes direction and never slows a player already at or above the cap.
     */
    private static void applyStrideAssist(Player player, int pieces, ResonanceState state) {
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        if (horizontal.lengthSqr() < 0.0001) {
            return;
        }

        // Example: four pieces, 90 charge and 46 Flow give 0.0035 × 4 × 0.95 × 1.2 ≈ 0.016 per
        // tick, toward a cap of 0.48 + 0.046 = 0.526.
        double assist = 0.0035 * pieces * (0.45 + state.charge / 180.0);
        assist *= 1.0 + (state.flow / 230.0);
        if (state.overdrive) {
            assist *= 2.25;
        }

        double maxHorizontal = (state.overdrive ? 0.72 : 0.48) + state.flow / (state.overdrive ? 1250.0 : 1000.0);
        double currentHorizontal = horizontal.length();
        if (currentHorizontal >= maxHorizontal) {
            return;
        }

        double nextSpeed = Math.min(maxHorizontal, currentHorizontal + assist);
        Vec3 nextHorizontal = horizontal.normalize().scale(nextSpeed);
        player.setDeltaMovement(nextHorizontal.x, motion.y, nextHorizontal.z);
        player.hurtMarked = true;
    }

    /**
     * Keeps an airborne player running along a wall. A lost probe is bridged for up to two ticks
     * by reusing the last normal. Speed follows the wall plane, with a small pull into the wall to
     * stay in contact. Returns true while the run continues.
     */
    private static boolean applyWallRun(Player player, ResonanceState state) {
        // A wall kick's 12-tick cooldown stops the player from grabbing the wall they just kicked
        // off.
        if (state.wallKickCooldown > 0) {
            return false;
        }

        Vec3 normal = findWallNormal(player);
        boolean interpolatedContact = false;
        if (normal.lengthSqr() < 0.5) {
            // Bridging applies only to a run already in progress, with fewer than two missed ticks
            // and a stored normal; a third straight miss ends the run and counts as a failed
            // recovery.
            if (state.wallTicks <= 0 || state.wallContactGrace >= 2 || !(state.lastWallNormal.lengthSqr() > 0.5)) {
                if (state.wallTicks > 0 && state.wallContactGrace >= 2) {
                    state.wallRecoveryFailures++;
                    RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] WALL_RECOVERY_FAIL player={} missedTicks={} pos={}",
                        player.getScoreboardName(), state.wallContactGrace, player.blockPosition());
                }
                state.wallProbeMisses++;
                if (state.wallProbeMisses % 20 == 1) {
                    RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] MOVEMENT_ABORT player={} mechanic=wall_run reason=no_wall_probe pos={}", player.getScoreboardName(), player.blockPosition());
                }
                return false;
            }
            normal = state.lastWallNormal;
            state.wallContactGrace++;
            state.wallGraceTicks++;
            interpolatedContact = true;
            if (state.wallContactGrace == 1) {
                RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] WALL_CONTACT_GRACE player={} ticks={} pos={}",
                    player.getScoreboardName(), state.wallContactGrace, player.blockPosition());
            }
        } else {
            if (state.wallContactGrace > 0) {
                state.wallRecoverySuccesses++;
                RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] WALL_RECOVERY_SUCCESS player={} missedTicks={} pos={}",
                    player.getScoreboardName(), state.wallContactGrace, player.blockPosition());
            }
            state.wallContactGrace = 0;
        }

        // Below about 0.063 horizontal speed, the flat look is the heading.
        Vec3 motion = player.getDeltaMovement();
        Vec3 desired = new Vec3(motion.x, 0.0, motion.z);
        if (desired.lengthSqr() < 0.004) {
            desired = flatLook(player);
        }
        if (desired.lengthSqr() < 0.001) {
            return false;
        }
        // The angle is only checked on real contact; bridged ticks keep the earlier heading
        // without a new check.
        if (!interpolatedContact) {
            double approachAngle = wallApproachAngleDegrees(player, normal);
            double minAngle = state.wallTicks > 0 ? WALL_RUN_CONTINUE_MIN_DEGREES : WALL_RUN_MIN_DEGREES;
            double maxAngle = state.wallTicks > 0 ? WALL_RUN_CONTINUE_MAX_DEGREES : WALL_RUN_MAX_DEGREES;
            if (!Double.isFinite(approachAngle) || approachAngle < minAngle || approachAngle > maxAngle) {
                if (state.wallTicks == 0 && player.tickCount % 10 == 0) {
                    RenvaTroMod.LOGGER.debug(
                        "[ResonanceTelemetry] WALL_RUN_BLOCKED player={} angle={} required={}-{} pos={}",
                        player.getScoreboardName(), fmt(approachAngle), fmt(minAngle), fmt(maxAngle),
                        player.blockPosition()
                    );
                }
                return false;
            }
        }
        // Removing the normal component leaves the motion along the wall; with almost none, the
        // heading is the wall direction that agrees with the look.
        Vec3 tangent = desired.subtract(normal.scale(desired.dot(normal)));
        double incomingTangent = tangent.length();
        if (tangent.lengthSqr() < 0.004) {
            tangent = new Vec3(-normal.z, 0.0, normal.x);
            if (tangent.dot(flatLook(player)) < 0.0) {
                tangent = tangent.scale(-1.0);
            }
            incomingTangent = 0.0;
        }
        tangent = tangent.normalize();

        double wallCap = state.overdrive ? 0.56 : 0.47;
        // Example: 80 charge and 50 Flow give 0.25 + 0.123 + 0.037 = 0.41, within the 0.47 cap;
        // faster incoming motion along the wall is kept up to the cap.
        double targetHorizontal = Mth.clamp(0.25 + state.charge / 650.0 + state.flow / 1350.0, 0.25, wallCap);
        targetHorizontal = Math.min(wallCap, Math.max(targetHorizontal, incomingTangent));

        // For the first six ticks the player rises at least 0.05 per tick, and after that falls no
        // faster than 0.03 per tick.
        double vertical = Math.max(motion.y, state.wallTicks < 7 ? 0.050 : -0.030);
        if (state.overdrive) {
            vertical = Math.max(vertical, 0.018);
        }
        if (interpolatedContact) {
            // Without real wall contact, give no lift and let gravity act.
            vertical = Math.min(vertical, 0.0);
        }

        // The small component into the wall keeps the box touching it, so the next probe still
        // finds contact.
        Vec3 next = tangent.scale(targetHorizontal).add(normal.scale(interpolatedContact ? -0.010 : -0.022));
        player.setDeltaMovement(next.x, vertical, next.z);
        // Fall distance resets only on real contact, so a run that ends in bridged ticks still
        // accumulates fall damage.
        if (!interpolatedContact) {
            player.resetFallDistance();
        }
        player.hurtMarked = true;
        state.wallTicks++;
        state.lastWallNormal = normal;
        if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
            state.flow = MAX_FLOW;
        } else {
            state.flow = Math.min(MAX_FLOW, state.flow + WALL_RUN_FLOW_PER_TICK * flowGainMultiplier(player));
        }
        state.flowGrace = Math.max(state.flowGrace, ACTIVE_TRAVERSAL_FLOW_CARRY_TICKS);
        // Only the first tick on a wall can connect a primed transfer, and only when this wall is
        // a different one from the wall kicked off.
        if (state.wallTicks == 1 && state.wallTransferPrimed && isDistinctWallTransition(player, state, normal)) {
            state.wallTransferSecondWall = true;
            state.wallTransferPrimed = false;
            state.wallTransferWindowTicks = 0;
            state.wallTransferSustainTicks = 0;
            RenvaTroMod.LOGGER.info(
                "[ResonanceTelemetry] WALL_TRANSFER_CONNECTED player={} normal=({},{}) flow={} pos={}",
                player.getScoreboardName(), fmt(normal.x), fmt(normal.z), fmt(state.flow), player.blockPosition()
            );
        }
        // The reward comes after 60 ticks on the second wall; leaving early clears the transfer,
        // as the Post tick does.
        if (state.wallTransferSecondWall) {
            state.wallTransferSustainTicks++;
            if (state.wallTransferSustainTicks >= WALL_TRANSFER_SUSTAIN_TICKS) {
                grantWallTransferAbsorption(player, state);
                clearWallTransfer(state);
            }
        }

        if (player.level() instanceof ServerLevel level) {
            if (state.wallTicks == 1) {
                state.wallRunStarts++;
                chainTechnique(player, state, Technique.WALL_RUN, 4.0);
                state.forceSync = true;
                level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.8F, 1.65F);
                RenvaTroMod.LOGGER.info("[ResonanceTelemetry] WALL_RUN_START player={} normal=({},{}) charge={} flow={} combo={} pos={}",
                    player.getScoreboardName(), fmt(normal.x), fmt(normal.z), fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
            }
            if ((state.wallTicks & 1) == 0) {
                level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.7, player.getZ(),
                    state.overdrive ? 4 : 2, 0.18, 0.35, 0.18, 0.015);
            }
        }
        return true;
    }

    /**
     * Two walls count as different when their normals differ by more than about 11.5 degrees, or
     * when they face the same way but stand more than 1.2 blocks apart along that normal.
     */
    private static boolean isDistinctWallTransition(Player player, ResonanceState state, Vec3 newNormal) {
        Vec3 oldNormal = state.wallTransferSourceNormal;
        if (oldNormal.lengthSqr() < 0.5 || newNormal.lengthSqr() < 0.5) {
            return false;
        }
        // The absolute value makes a wall facing the opposite way count as the same orientation,
        // so the plane distance decides, e.g. across a corridor.
        double normalDot = Math.abs(oldNormal.normalize().dot(newNormal.normalize()));
        if (normalDot < 0.98) {
            return true;
        }
        double oldPlane = state.wallTransferSourcePlane;
        double newPlane = player.position().dot(oldNormal.normalize());
        return Math.abs(newPlane - oldPlane) > 1.2;
    }

    private static void grantWallTransferAbsorption(Player player, ResonanceState state) {
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,
            WALL_TRANSFER_ABSORPTION_TICKS, 0, false, true, true));
        state.wallTransferRewards++;
        state.forceSync = true;
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ResonanceParticleEffects.FULL_FLOW_DUST, player.getX(), player.getY() + 1.0,
                player.getZ(), 18, 0.35, 0.55, 0.35, 0.05);
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.70F, 1.25F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] WALL_TRANSFER_REWARD player={} effect=absorption durationTicks={} flow={} charge={} pos={}",
            player.getScoreboardName(), WALL_TRANSFER_ABSORPTION_TICKS, fmt(state.flow), fmt(state.charge),
            player.blockPosition());
    }

    private static void clearWallTransfer(ResonanceState state) {
        state.wallTransferPrimed = false;
        state.wallTransferSecondWall = false;
        state.wallTransferWindowTicks = 0;
        state.wallTransferSustainTicks = 0;
        state.wallTransferSourceNormal = Vec3.ZERO;
        state.wallTransferSourcePlane = 0.0;
    }

    /**
     * Moves the bounding box 0.16 blocks along each axis direction and keeps every direction that
     * collides. Of those, it returns the one whose wall the motion or look heads into most; with
     * no contact it returns Vec3.ZERO, and results are only ever axis-aligned.
     */
    private static Vec3 findWallNormal(Player player) {
        AABB box = player.getBoundingBox();
        double probe = 0.16;
        Vec3 desired = player.getDeltaMovement();
        Vec3 flatDesired = new Vec3(desired.x, 0.0, desired.z);
        if (flatDesired.lengthSqr() < 0.003) {
            flatDesired = flatLook(player);
        }

        Vec3 best = Vec3.ZERO;
        double bestScore = Double.NEGATIVE_INFINITY;
        Vec3[] offsets = {
            new Vec3(probe, 0.0, 0.0),
            new Vec3(-probe, 0.0, 0.0),
            new Vec3(0.0, 0.0, probe),
            new Vec3(0.0, 0.0, -probe)
        };
        Vec3[] normals = {
            new Vec3(-1.0, 0.0, 0.0),
            new Vec3(1.0, 0.0, 0.0),
            new Vec3(0.0, 0.0, -1.0),
            new Vec3(0.0, 0.0, 1.0)
        };

        for (int i = 0; i < offsets.length; i++) {
            Vec3 offset = offsets[i];
            if (!player.level().noCollision(player, box.move(offset.x, 0.0, offset.z))) {
                // The score is the negated dot of heading and normal, so a wall straight ahead
                // scores 1 and one beside the player scores about 0.
                double score = flatDesired.lengthSqr() > 0.001 ? -flatDesired.normalize().dot(normals[i]) : 0.0;
                if (score > bestScore) {
                    best = normals[i];
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Returns how high the wall in front can be climbed: 1 when the space 1.05 up is free, 2 when
     * only the space 2.05 up is free, 0 when there is no wall within 0.34 or it is taller than
     * that.
     */
    private static int wallMountHeight(Player player, Vec3 wallNormal) {
        if (wallNormal.lengthSqr() < 0.5) {
            return 0;
        }
        AABB box = player.getBoundingBox();
        Vec3 intoWall = wallNormal.scale(-0.34);
        if (player.level().noCollision(player, box.move(intoWall.x, 0.0, intoWall.z))) {
            return 0;
        }

        boolean clearsAtOne = player.level().noCollision(player, box.move(intoWall.x, 1.05, intoWall.z));
        if (clearsAtOne) {
            return 1;
        }
        boolean clearsAtTwo = player.level().noCollision(player, box.move(intoWall.x, 2.05, intoWall.z));
        return clearsAtTwo ? 2 : 0;
    }

    /**
     * Returns the angle between the flat look, or the motion when the look is vertical, and the
     * direction into the wall: 0 means head-on and 90 means alongside. NaN means there is no wall
     * or no heading, and every range check rejects NaN.
     */
    private static double wallApproachAngleDegrees(Player player, Vec3 wallNormal) {
        if (wallNormal.lengthSqr() < 0.5) {
            return Double.NaN;
        }
        Vec3 desired = flatLook(player);
        if (desired.lengthSqr() < 0.001) {
            Vec3 motion = player.getDeltaMovement();
            desired = new Vec3(motion.x, 0.0, motion.z);
            if (desired.lengthSqr() > 0.001) {
                desired = desired.normalize();
            }
        }
        if (desired.lengthSqr() < 0.001) {
            desired = flatLook(player);
        }
        if (desired.lengthSqr() < 0.001) {
            return Double.NaN;
        }
        Vec3 intoWall = wallNormal.scale(-1.0).normalize();
        double dot = Mth.clamp(desired.normalize().dot(intoWall), -1.0, 1.0);
        return Math.toDegrees(Math.acos(dot));
    }

    /**
     * Throws the player up and forward over a wall 1 or 2 blocks high; it costs no charge and
     * reuses the vault state and cooldown.
     */
    private static void triggerWallMount(Player player, ResonanceState state, Vec3 wallNormal, int wallHeight) {
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        Vec3 forward = movementWishDirection(player);
        if (forward.lengthSqr() < 0.001) {
            forward = flatLook(player);
        }
        if (forward.lengthSqr() < 0.001) {
            forward = wallNormal.scale(-1.0);
        }

        double incoming = horizontal.length();
        // Example: a 2-block wall approached at 0.3 gives at least 0.41 forward and 0.69 up,
        // rising to 0.47 and 0.735 in overdrive.
        double minimumForward = wallHeight >= 2 ? 0.41 : 0.35;
        double forwardSpeed = Math.max(incoming, minimumForward);
        double vertical = wallHeight >= 2 ? 0.69 : 0.53;
        if (state.overdrive) {
            forwardSpeed += 0.06;
            vertical += 0.045;
        }

        Vec3 next = forward.normalize().scale(forwardSpeed);
        player.setDeltaMovement(next.x, Math.max(motion.y, vertical), next.z);
        player.hurtMarked = true;
        player.resetFallDistance();

        // A wall mount costs no charge.
        // A wall mount counts as a vault. vaultTicks drives the vault pose flag and pauses
        // momentum settling.
        state.vaultTicks = 8;
        // Jump intent and wall-run state are cleared, so the same jump cannot mount again or start
        // a wall run on the wall being climbed.
        state.vaultCooldown = 12;
        state.jumpIntentTicks = 0;
        state.wallTicks = 0;
        state.wallContactGrace = 0;
        state.vaults++;
        chainTechnique(player, state, Technique.WALL_MOUNT, wallHeight >= 2 ? 13.0 : 10.0);
        state.forceSync = true;

        if (player.level() instanceof ServerLevel level) {
            int particles = wallHeight >= 2 ? 20 : 14;
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.18, player.getZ(),
                particles, 0.26, 0.22, 0.26, 0.055);
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.55F, wallHeight >= 2 ? 1.42F : 1.62F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] WALL_MOUNT player={} height={} resonance={} flow={} speed={} pos={}",
            player.getScoreboardName(), wallHeight, fmt(state.charge), fmt(state.flow), fmt(forwardSpeed), player.blockPosition());
    }

    /**
     * Launches the player 35 degrees off the wall they last ran on, keeping speed along it, and
     * primes a wall transfer aimed at a second wall.
     */
    private static void triggerWallKick(Player player, ResonanceState state) {
        Vec3 normal = state.lastWallNormal;
        if (normal.lengthSqr() < 0.5) {
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        // Subtracting the normal component leaves motion along the wall; with none, the wall
        // direction that agrees with the look is used.
        Vec3 tangent = new Vec3(motion.x, 0.0, motion.z).subtract(normal.scale(new Vec3(motion.x, 0.0, motion.z).dot(normal)));
        if (tangent.lengthSqr() < 0.001) {
            tangent = new Vec3(-normal.z, 0.0, normal.x);
            if (tangent.dot(flatLook(player)) < 0.0) {
                tangent = tangent.scale(-1.0);
            }
        }
        tangent = tangent.normalize();

        // cos 35 ≈ 0.819 along the wall and sin 35 ≈ 0.574 away from it.
        double angle = Math.toRadians(35.0);
        Vec3 launchDirection = tangent.scale(Math.cos(angle)).add(normal.normalize().scale(Math.sin(angle))).normalize();
        double currentHorizontal = new Vec3(motion.x, 0.0, motion.z).length();
        // Launch speed is the current speed clamped to 0.62–0.90 (0.72–1.02 in overdrive);
        // vertical speed is at least 0.42 (0.50).
        double launchSpeed = Math.max(currentHorizontal, state.overdrive ? 0.72 : 0.62);
        launchSpeed = Math.min(state.overdrive ? 1.02 : 0.90, launchSpeed);
        Vec3 horizontal = launchDirection.scale(launchSpeed);
        player.setDeltaMovement(horizontal.x, Math.max(motion.y, state.overdrive ? 0.50 : 0.42), horizontal.z);
        player.resetFallDistance();
        player.hurtMarked = true;

        state.wallTransferPrimed = true;
        state.wallTransferSecondWall = false;
        state.wallTransferWindowTicks = WALL_TRANSFER_WINDOW_TICKS;
        state.wallTransferSustainTicks = 0;
        state.wallTransferSourceNormal = normal;
        // The distance along the old normal is stored, so isDistinctWallTransition can tell a
        // parallel wall apart from the same one.
        state.wallTransferSourcePlane = player.position().dot(normal);
        state.wallTicks = 0;
        state.wallContactGrace = 0;
        state.wallKickTicks = 7;
        state.wallKickCooldown = 12;
        state.wallKicks++;
        chainTechnique(player, state, Technique.WALL_KICK, 11.0);
        state.forceSync = true;
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.7, player.getZ(),
                7, 0.18, 0.28, 0.18, 0.10);
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.9, player.getZ(),
                10, 0.24, 0.4, 0.24, 0.12);
            level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.55F, 1.65F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] WALL_JUMP player={} angle=35 normal=({},{}) speed={} charge={} flow={} combo={} pos={}",
            player.getScoreboardName(), fmt(normal.x), fmt(normal.z), fmt(launchSpeed), fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Charges the slam cost up front and applies the first dive at once; the impact itself is
     * released later by onFall.
     */
    private static void triggerKineticSlam(Player player, ResonanceState state) {
        double cost = adjustedCost(state, state.overdrive ? 8.0 : 12.0);
        state.charge = Math.max(0.0, state.charge - cost);
        state.slamActive = true;
        state.slamTicks = 0;
        state.slamCooldown = state.overdrive ? 22 : 32;
        state.forceSync = true;
        sustainKineticSlam(player, state);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.35, player.getZ(),
                10, 0.22, 0.18, 0.22, 0.11);
            level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS,
                0.42F, 0.72F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] KINETIC_SLAM_START player={} cost={} charge={} flow={} ySpeed={} pos={}",
            player.getScoreboardName(), fmt(cost), fmt(state.charge), fmt(state.flow),
            fmt(player.getDeltaMovement().y), player.blockPosition());
    }

    /**
     * Each tick limits horizontal speed to 0.68 (0.82 in overdrive), or damps it by 6% when it is
     * below that, and forces the fall to at least 1.28 (1.48) per tick downward.
     */
    private static void sustainKineticSlam(Player player, ResonanceState state) {
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        double cap = state.overdrive ? 0.82 : 0.68;
        if (horizontal.length() > cap) {
            horizontal = horizontal.normalize().scale(cap);
        } else {
            horizontal = horizontal.scale(0.94);
        }
        double downward = state.overdrive ? -1.48 : -1.28;
        player.setDeltaMovement(horizontal.x, Math.min(motion.y, downward), horizontal.z);
        player.hurtMarked = true;
        state.slamTicks++;
        if (player.level() instanceof ServerLevel level && state.slamTicks % 3 == 0) {
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 1.25, player.getZ(),
                2, 0.12, 0.1, 0.12, 0.02);
        }
    }

    /**
     * Does nothing for a slam that is not active, so callers need no check; each real cancel
     * counts as an abort, and the cost is not refunded.
     */
    private static void cancelSlam(Player player, ResonanceState state, String reason) {
        if (!state.slamActive) {
            return;
        }

        state.slamActive = false;
        state.slamTicks = 0;
        state.slamAborts++;
        state.forceSync = true;
        RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] MOVEMENT_ABORT player={} mechanic=kinetic_slam reason={} pos={}", player.getScoreboardName(), reason, player.blockPosition());
    }

    /**
     * Gives a sprint jump more lift and forward speed, then charges the cost. Horizontal gain is
     * capped at 0.98 (1.18 in overdrive), and the added part joins the managed momentum like a
     * hop.
     */
    private static void triggerKineticLeap(ServerPlayer player, ResonanceState state, double cost) {
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        double currentSpeed = horizontal.length();
        if (!Double.isFinite(currentSpeed)) {
            clearAirMomentumState(state);
            return;
        }
        Vec3 direction = momentumWishDirection(player, horizontal);
        if (direction.lengthSqr() < 0.001) {
            direction = currentSpeed > 0.08 ? horizontal.normalize() : flatLook(player);
        }
        if (direction.lengthSqr() < 0.001) {
            return;
        }

        // A player more than 0.12 above the cap is not slowed; only the vertical lift is applied.
        double leapCap = state.overdrive ? 1.18 : 0.98;
        if (currentSpeed > leapCap + 0.12) {
            // Already well past the leap cap: keep horizontal motion and only add the lift.
            double vertical = Math.max(motion.y, state.overdrive ? 0.53 : 0.47);
            player.setDeltaMovement(motion.x, vertical, motion.z);
            finishKineticLeap(player, state, cost, currentSpeed, vertical);
            return;
        }
        double flowNorm = Mth.clamp(state.flow / MAX_FLOW, 0.0, 1.0);
        double chargeNorm = Mth.clamp(state.charge / MAX_RESONANCE, 0.0, 1.0);
        // Example at 50 Flow and 50 charge outside overdrive: the target is 0.54 + 0.20 + 0.04 +
        // 0.025 = 0.805, and at most 0.1725 is added per leap.
        double desiredAlong = Math.min(leapCap,
            resonanceGroundTargetSpeed(state) + 0.20 + flowNorm * 0.08 + chargeNorm * 0.05);
        double currentAlong = horizontal.dot(direction);
        double add = Math.max(0.0, Math.min(desiredAlong - currentAlong,
            0.125 + flowNorm * 0.065 + chargeNorm * 0.03));
        Vec3 addition = direction.scale(add);
        Vec3 next = horizontal.add(addition);
        double nextSpeed = next.length();
        // The cap only trims a leap that crosses it, as in applyJumpMomentum.
        if (nextSpeed > leapCap && currentSpeed <= leapCap) {
            Vec3 capped = next.normalize().scale(leapCap);
            addition = capped.subtract(horizontal);
            next = capped;
            nextSpeed = leapCap;
        }
        double vertical = Math.max(motion.y, state.overdrive ? 0.53 : 0.47);
        player.setDeltaMovement(next.x, vertical, next.z);
        player.hurtMarked = true;
        state.groundedMomentumTicks = 0;
        state.hopChain = Math.min(MAX_HOP_CHAIN, state.hopChain + 1);
        state.maxHopChain = Math.max(state.maxHopChain, state.hopChain);
        state.managedMomentumX += addition.x;
        state.managedMomentumZ += addition.z;
        state.airMomentumBonus = Math.sqrt(state.managedMomentumX * state.managedMomentumX
            + state.managedMomentumZ * state.managedMomentumZ);
        state.lastManagedHopSpeed = nextSpeed;
        finishKineticLeap(player, state, cost, nextSpeed, vertical);
    }

    /**
     * Shared tail of both leap paths: pays the cost, sets a 10-tick cooldown, and sets a 7-tick
     * leap pose that claims the next Post tick.
     */
    private static void finishKineticLeap(ServerPlayer player, ResonanceState state, double cost,
                                           double horizontalSpeed, double vertical) {

        state.charge = Math.max(0.0, state.charge - cost);
        state.leapCooldown = 10;
        state.leapTicks = 7;
        state.kineticLeaps++;
        state.forceSync = true;
        ServerLevel level = player.serverLevel();
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.08, player.getZ(),
            6, 0.18, 0.03, 0.18, 0.055);
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.18, player.getZ(),
            state.overdrive ? 7 : 4, 0.18, 0.10, 0.18, 0.070);
        level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_STEP, SoundSource.PLAYERS,
            0.34F, 1.72F);
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] KINETIC_LEAP player={} cost={} speed={} vertical={} charge={} flow={} combo={} pos={}",
            player.getScoreboardName(), fmt(cost), fmt(horizontalSpeed), fmt(vertical),
            fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Adds a burst along the flat look to the current motion, capped by Flow, with a small upward
     * floor so the player leaves the ground.
     */
    private static void triggerDash(Player player, ResonanceState state) {
        Vec3 look = flatLook(player);
        // flatLook returns the Vec3.ZERO constant itself when the look is vertical, so the
        // identity comparison holds.
        if (look == Vec3.ZERO) {
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        // Example: 65 Flow outside overdrive gives an impulse of 0.78 + 0.10 = 0.88, and the total
        // is capped at 1.05 + 0.13 = 1.18.
        double impulse = (state.overdrive ? 1.05 : 0.78) + state.flow / 650.0;
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z).add(look.scale(impulse));
        double max = (state.overdrive ? 1.30 : 1.05) + state.flow / 500.0;
        if (horizontal.length() > max) {
            horizontal = horizontal.normalize().scale(max);
        }
        player.setDeltaMovement(horizontal.x, Math.max(motion.y, 0.075), horizontal.z);
        player.resetFallDistance();
        player.hurtMarked = true;
        state.charge = Math.max(0.0, state.charge - adjustedCost(state, state.overdrive ? 12.0 : 18.0));
        state.dashCooldown = state.overdrive ? 14 : 24;
        state.dashTicks = 6;
        state.dashes++;
        chainTechnique(player, state, Technique.DASH, 14.0);
        state.forceSync = true;

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.8, player.getZ(),
                18, 0.35, 0.55, 0.35, 0.22);
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.15, player.getZ(),
                9, 0.25, 0.08, 0.25, 0.12);
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.65F, 1.45F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] DASH player={} charge={} flow={} combo={} cooldown={} overdrive={} pos={}",
            player.getScoreboardName(), fmt(state.charge), fmt(state.flow), state.combo, state.dashCooldown, state.overdrive, player.blockPosition());
    }

    /**
     * Public jump handler for full-set players who already have a state: during a water run it
     * hops off the surface, otherwise it wall-kicks when a wall run is active and the kick
     * cooldown is clear.
     */
    public static void handleWallJumpInput(ServerPlayer player) {
        if (ResonanceArmorHelper.countResonanceArmor(player) < 4) {
            return;
        }

        ResonanceState state = STATES.get(player.getUUID());
        if (state == null) {
            return;
        }

        // The hop ends the run directly rather than through cancelWaterRun, so no end is logged
        // and no restart cooldown starts.
        if (state.surfaceTicks > 0 && state.surfaceKind == SurfaceKind.WATER) {
            Vec3 next = ResonanceTraversalMath.waterRunJumpVelocity(player.getDeltaMovement(), flatLook(player));
            player.setDeltaMovement(next.x, next.y, next.z);
            player.resetFallDistance();
            player.hurtMarked = true;
            state.surfaceTicks = 0;
            state.surfaceKind = SurfaceKind.NONE;
            state.forceSync = true;
            if (player.level() instanceof ServerLevel level) {
                ResonanceParticleEffects.spawnWaterJumpBurst(level, player.position(), next, player.getY());
                level.playSound(null, player.blockPosition(), SoundEvents.BOAT_PADDLE_WATER, SoundSource.PLAYERS, 0.38F, 1.45F);
            }
            RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] WATER_RUN_JUMP player={} speed={} vertical={} pos={}",
                player.getScoreboardName(), fmt(next.horizontalDistance()), fmt(next.y), player.blockPosition());
            return;
        }
        if (state.wallTicks <= 0 || state.wallKickCooldown > 0 || state.lastWallNormal.lengthSqr() < 0.5) {
            return;
        }
        triggerWallKick(player, state);
    }

    /**
     * Tries three distances ahead, 0.18, 0.32 and 0.48 blocks. A vault is possible where the box
     * is blocked at body height but free 1.04 higher, and still free 0.22 further on.
     */
    private static boolean canVault(Player player) {
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        Vec3 direction = horizontal.lengthSqr() > 0.012 ? horizontal.normalize() : flatLook(player);
        if (direction.lengthSqr() < 0.001) {
            return false;
        }
        AABB box = player.getBoundingBox();
        double[] distances = {0.18, 0.32, 0.48};
        for (double distance : distances) {
            AABB forward = box.move(direction.x * distance, 0.0, direction.z * distance);
            if (player.level().noCollision(player, forward)) {
                continue;
            }
            AABB raised = forward.move(0.0, 1.04, 0.0);
            if (!player.level().noCollision(player, raised)) {
                continue;
            }
            AABB exit = raised.move(direction.x * 0.22, 0.0, direction.z * 0.22);
            if (player.level().noCollision(player, exit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches the player over a low obstacle at a minimum forward speed; an airborne player gets
     * a mantle, with a lower speed floor and their own upward motion kept.
     */
    private static void triggerVault(Player player, ResonanceState state) {
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        Vec3 direction = horizontal.lengthSqr() > 0.003 ? horizontal.normalize() : flatLook(player);
        if (direction.lengthSqr() < 0.001) {
            return;
        }

        boolean mantle = !player.onGround();
        // Example outside overdrive: on the ground the speed is at least 0.59 with 0.50 up; a
        // mantle has at least 0.50 and keeps any upward speed above 0.44.
        double minimumSpeed = state.overdrive ? 0.74 : (mantle ? 0.50 : 0.59);
        double speed = Math.max(horizontal.length(), minimumSpeed);
        double vertical = state.overdrive ? 0.58 : (mantle ? Math.max(motion.y, 0.44) : 0.50);
        player.setDeltaMovement(direction.x * speed, vertical, direction.z * speed);
        player.resetFallDistance();
        player.hurtMarked = true;

        state.charge = Math.max(0.0, state.charge - adjustedCost(state, 8.0));
        state.vaultCooldown = 14;
        state.vaultTicks = mantle ? 10 : 9;
        state.vaults++;
        chainTechnique(player, state, Technique.VAULT, 11.0);
        state.forceSync = true;
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + (mantle ? 0.55 : 0.1), player.getZ(),
                mantle ? 11 : 8, 0.20, 0.08, 0.20, 0.10);
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.75, player.getZ(),
                mantle ? 6 : 3, 0.18, 0.28, 0.18, 0.06);
            level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_STEP, SoundSource.PLAYERS,
                0.55F, mantle ? 1.42F : 1.62F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] VAULT player={} mode={} charge={} flow={} combo={} pos={}",
            player.getScoreboardName(), mantle ? "mantle" : "ground", fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Looks for a water surface near the feet. It samples seven columns: the center, four around
     * the body, and two ahead along the heading. It returns the surface closest to the feet with a
     * small penalty for forward columns, or null when none qualifies.
     */
    private static WaterSurfaceProbe findWaterSurface(Player player) {
        AABB box = player.getBoundingBox();
        double feetY = player.getY();
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        Vec3 forward = horizontal.lengthSqr() > 0.01 ? horizontal.normalize() : flatLook(player);
        // The side samples reach 42% of the box width, but at most 0.27 blocks from the center.
        double halfX = Math.min(0.27, (box.maxX - box.minX) * 0.42);
        double halfZ = Math.min(0.27, (box.maxZ - box.minZ) * 0.42);
        double[][] samples = {
            {0.0, 0.0},
            {halfX, 0.0}, {-halfX, 0.0}, {0.0, halfZ}, {0.0, -halfZ},
            {forward.x * 0.55, forward.z * 0.55},
            {forward.x * 0.95, forward.z * 0.95}
        };

        WaterSurfaceProbe best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // Each column is scanned downward from 0.62 above the feet to 1.2 below them.
        int highY = Mth.floor(feetY + WATER_RUN_RECOVERY_DEPTH);
        int lowY = Mth.floor(feetY - 1.20);
        for (int i = 0; i < samples.length; i++) {
            double sampleX = player.getX() + samples[i][0];
            double sampleZ = player.getZ() + samples[i][1];
            int blockX = Mth.floor(sampleX);
            int blockZ = Mth.floor(sampleZ);
            for (int y = highY; y >= lowY; y--) {
                BlockPos pos = new BlockPos(blockX, y, blockZ);
                FluidState fluid = player.level().getFluidState(pos);
                if (!fluid.is(FluidTags.WATER)) {
                    continue;
                }
                // Only a water block with no water above it counts as the surface.
                FluidState above = player.level().getFluidState(pos.above());
                if (above.is(FluidTags.WATER)) {
                    continue;
                }
                // gap = feet − surface; positive means the feet are above the water. For example,
                // with the feet 0.3 above the water it is 0.3.
                double surfaceY = pos.getY() + fluid.getHeight(player.level(), pos);
                double gap = feetY - surfaceY;
                // Body columns accept feet up to 0.52 above the surface, forward columns up to
                // 0.90, so a run can start just before the edge; any column accepts feet down to
                // 0.62 below it.
                double maxEntryGap = i <= 4 ? 0.52 : 0.90;
                if (gap < -WATER_RUN_RECOVERY_DEPTH || gap > maxEntryGap) {
                    continue;
                }
                boolean underBody = i <= 4;
                // Forward samples get a penalty of 0.08 + i × 0.005, so water under the body wins
                // at an equal gap.
                double score = Math.abs(gap) + (underBody ? 0.0 : 0.08 + i * 0.005);
                if (score < bestScore) {
                    best = new WaterSurfaceProbe(surfaceY, gap, underBody);
                    bestScore = score;
                }
                // The first accepted surface going down ends the column, so deeper water in the
                // same column is not used.
                break;
            }
        }
        return best;
    }

    /**
     * Keeps a water-run tick going: it enforces a minimum speed, tries to step onto a shore, pins
     * the feet to the surface, and drains charge linearly to zero over the 120-tick run. It
     * returns false only on timeout at entry or when there is no heading.
     */
    private static boolean applyWaterRun(Player player, ResonanceState state, WaterSurfaceProbe surface) {
        if (state.surfaceTicks >= WATER_RUN_MAX_TICKS) {
            cancelWaterRun(player, state, "timeout");
            return false;
        }
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        Vec3 direction = horizontal.lengthSqr() > 0.003 ? horizontal.normalize() : flatLook(player);
        if (direction.lengthSqr() < 0.001) {
            state.waterProbeMisses++;
            return false;
        }

        // Example: 60 Flow outside overdrive gives a floor of 0.42 + 0.08 = 0.50; faster motion is
        // kept up to 1.35.
        double minimumSpeed = 0.42 + state.flow / 750.0;
        if (state.overdrive) {
            minimumSpeed += 0.10;
        }
        double speed = Math.min(1.35, Math.max(horizontal.length(), minimumSpeed));

        // Step off onto a shore when one is reachable; otherwise hold the feet on the water surface.
        if (ResonanceWaterRunMount.tryShoreDismount(player, surface.surfaceY, direction, speed)) {
            cancelWaterRun(player, state, "shore");
            return true;
        }
        // waterRecoveryTicks counts the ticks on which the pin reports a true result.
        if (ResonanceWaterRunMount.pinToSurface(player, surface.surfaceY, direction, speed, WATER_RUN_FEET_OFFSET)) {
            state.waterRecoveryTicks++;
        }

        // The start charge is recorded on the first tick and defines the drain for the rest of the
        // run.
        boolean started = state.surfaceTicks == 0 || state.surfaceKind != SurfaceKind.WATER;
        if (started) {
            state.waterRunStartCharge = Mth.clamp(state.charge, 0.0, MAX_RESONANCE);
        }
        state.surfaceKind = SurfaceKind.WATER;
        state.surfaceTicks++;
        if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
            state.charge = MAX_RESONANCE;
        } else {
            // Charge may only fall, never rise: starting at 60, it is at most 45 after 30 ticks
            // and reaches 0 at 120.
            double targetRemaining = state.waterRunStartCharge
                * Math.max(0.0, 1.0 - (double) state.surfaceTicks / WATER_RUN_MAX_TICKS);
            state.charge = Math.min(state.charge, targetRemaining);
        }

        if (started) {
            state.surfaceRunStarts++;
            chainTechnique(player, state, Technique.WATER_RUN, 12.0);
            state.forceSync = true;
            RenvaTroMod.LOGGER.info("[ResonanceTelemetry] WATER_RUN_START player={} speed={} surfaceY={} gap={} startCharge={} flow={} combo={} maxTicks={} pos={}",
                player.getScoreboardName(), fmt(speed), fmt(surface.surfaceY), fmt(surface.gap),
                fmt(state.waterRunStartCharge), fmt(state.flow), state.combo, WATER_RUN_MAX_TICKS, player.blockPosition());
        }
        if (player.level() instanceof ServerLevel level) {
            boolean wake = ResonanceParticleEffects.spawnWaterWake(level, player.position(), player.getDeltaMovement(),
                surface.surfaceY, speed, state.surfaceTicks, state.flow, state.charge, state.overdrive);
            if (wake) {
                state.waterWakePulses++;
            }
            if (state.surfaceTicks % 8 == 0) {
                level.playSound(null, player.blockPosition(), SoundEvents.BOAT_PADDLE_WATER, SoundSource.PLAYERS,
                    0.34F, 1.55F);
            }
        }
        // A run that reaches the limit ends here on its last tick, with charge zeroed outside
        // peaceful and the restart cooldown set.
        if (state.surfaceTicks >= WATER_RUN_MAX_TICKS) {
            if (player.level().getDifficulty() != Difficulty.PEACEFUL) {
                state.charge = 0.0;
            }
            cancelWaterRun(player, state, "timeout");
        }
        return true;
    }

    /**
     * Ends a water run; only a timeout starts the 20-tick restart cooldown, while sneak, shore or
     * a lost surface allow an immediate restart.
     */
    private static void cancelWaterRun(Player player, ResonanceState state, String reason) {
        if (state.surfaceTicks > 0) {
            RenvaTroMod.LOGGER.info("[ResonanceTelemetry] WATER_RUN_END player={} reason={} ticks={} charge={} flow={} pos={}",
                player.getScoreboardName(), reason, state.surfaceTicks, fmt(state.charge), fmt(state.flow), player.blockPosition());
        }
        if ("timeout".equals(reason)) {
            state.waterRunCooldown = WATER_RUN_RESTART_COOLDOWN_TICKS;
        }
        state.surfaceTicks = 0;
        state.surfaceKind = SurfaceKind.NONE;
        state.waterRunStartCharge = 0.0;
        state.forceSync = true;
    }

    /**
     * An echo builds while a full-set player stands still, sneaking, on the ground, not sprinting,
     * with the cooldown clear and enough charge; any break resets the count, and 20 straight ticks
     * fire the pulse.
     */
    private static void tickEchoPulse(Player player, int pieces, double horizontalSpeed, ResonanceState state) {
        boolean charging = pieces == 4
            && player.isShiftKeyDown()
            && !player.isSprinting()
            && player.onGround()
            && horizontalSpeed < 0.035
            && state.echoCooldown <= 0
            && (state.charge >= 15.0 || state.overdrive)
            && state.charge >= adjustedCost(state, 16.0);
        if (!charging) {
            state.echoHoldTicks = 0;
            return;
        }

        state.echoHoldTicks++;
        if (state.echoHoldTicks >= ECHO_HOLD_TICKS) {
            triggerEchoPulse(player, state);
            state.echoHoldTicks = 0;
        }
    }

    /**
     * Applies Glowing for 80 ticks to every living mob within 12 + flow/20 blocks horizontally and
     * 65% of that vertically, then pays the cost and sets a 120-tick cooldown (70 in overdrive).
     */
    private static void triggerEchoPulse(Player player, ResonanceState state) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        double radius = 12.0 + state.flow / 20.0;
        AABB area = player.getBoundingBox().inflate(radius, radius * 0.65, radius);
        int targets = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, entity -> entity != player && entity.isAlive() && entity instanceof Mob)) {
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0, false, false, true), player);
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.55,
                target.getZ(), 3, 0.18, 0.30, 0.18, 0.02);
            targets++;
        }

        state.charge = Math.max(0.0, state.charge - adjustedCost(state, 16.0));
        state.echoCooldown = state.overdrive ? 70 : 120;
        state.echoPulses++;
        chainTechnique(player, state, Technique.ECHO, 11.0);
        state.forceSync = true;
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.8, player.getZ(), 24, 0.75, 0.45, 0.75, 0.04);
        level.playSound(null, player.blockPosition(), SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 0.55F, 1.75F);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.45F, 1.4F);
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] ECHO_PULSE player={} targets={} radius={} charge={} flow={} combo={} pos={}",
            player.getScoreboardName(), targets, fmt(radius), fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Only sets the flag, counts the start and plays effects; the Post tick decides when to call
     * it.
     */
    private static void startOverdrive(Player player, ResonanceState state) {
        state.overdrive = true;
        state.overdriveStarts++;
        state.forceSync = true;
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.9, player.getZ(),
                48, 0.55, 0.90, 0.55, 0.20);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.9F, 1.9F);
            level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.65F, 1.7F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] OVERDRIVE_START player={} charge={} flow={} combo={} pos={}",
            player.getScoreboardName(), fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Does nothing when overdrive is already off, so the unequip and blocked paths can call it
     * every tick.
     */
    private static void stopOverdrive(Player player, ResonanceState state) {
        if (!state.overdrive) {
            return;
        }
        state.overdrive = false;
        state.forceSync = true;
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.45F, 1.5F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] OVERDRIVE_END player={} charge={} flow={} combo={} pos={}",
            player.getScoreboardName(), fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Pulls loose items and experience orbs that are in line of sight toward the player. Strength
     * and radius rise steeply close to full charge: fullPower = (charge/100)^6 is 0.97 at 99.5
     * charge, 0.26 at 80 and 0.016 at 50.
     */
    private static void applyOverdriveField(Player player, ResonanceState state) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        double chargeNorm = Mth.clamp(state.charge / MAX_RESONANCE, 0.0, 1.0);
        double fullPower = Math.pow(chargeNorm, 6.0);
        // At 99 charge or more the field acts every tick, otherwise every third tick.
        int cadence = state.charge >= 99.0 ? 1 : 3;
        if (player.tickCount % cadence != 0) {
            return;
        }

        // Example: 100 charge and 100 Flow give a radius of 4.5 + 1 + 5 = 10.5 blocks.
        double fieldRadius = 4.5 + state.flow / 100.0 + 5.0 * fullPower;
        double itemStrength = 0.055 + state.flow / 5000.0 + 0.24 * fullPower;
        double xpStrength = 0.070 + state.flow / 4500.0 + 0.30 * fullPower;
        AABB area = player.getBoundingBox().inflate(fieldRadius);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area, entity -> entity.isAlive() && player.hasLineOfSight(entity))) {
            Vec3 pull = player.position().add(0.0, 0.8, 0.0).subtract(item.position());
            // Entities within 0.4 blocks of the pull point are left alone, which also keeps
            // normalize off a near-zero vector.
            if (pull.lengthSqr() > 0.16) {
                Vec3 impulse = pull.normalize().scale(itemStrength);
                item.push(impulse.x, impulse.y + 0.010 + 0.030 * fullPower, impulse.z);
            }
        }
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, area, entity -> entity.isAlive() && player.hasLineOfSight(entity))) {
            Vec3 pull = player.position().add(0.0, 0.65, 0.0).subtract(orb.position());
            if (pull.lengthSqr() > 0.16) {
                Vec3 impulse = pull.normalize().scale(xpStrength);
                orb.push(impulse.x, impulse.y, impulse.z);
            }
        }
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.9, player.getZ(),
            state.charge >= 99.0 ? 6 : 2 + (state.flowLockTicks > 0 ? 2 : 0), 0.35 + fullPower * 0.25, 0.70, 0.35 + fullPower * 0.25,
            0.025 + 0.025 * fullPower);
    }

    /**
     * Effects and logging only; up to 12 sparks are added, one for each whole point of damage
     * prevented.
     */
    private static void pulseProjectileScreen(ServerPlayer player, float prevented, ResonanceState state) {
        ServerLevel level = player.serverLevel();
        int sparks = 8 + Mth.clamp((int) prevented, 0, 12);
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 1.0, player.getZ(),
            sparks, 0.45, 0.70, 0.45, 0.14);
        level.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.55F, 1.75F);
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] PROJECTILE_SCREEN player={} prevented={} charge={} flow={} combo={} pos={}",
            player.getScoreboardName(), fmt(prevented), fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Lands a slam: every living entity within the radius is pushed away with falloff, and only
     * entities tagged Enemy also take damage. The charge was already paid when the slam started.
     */
    private static void triggerSlamImpact(ServerPlayer player, ResonanceState state, float fallDistance) {
        ServerLevel level = player.serverLevel();
        // Example: a 12-block fall at 40 Flow gives a radius of 3.2 + 1.92 + 0.5 = 5.62, within
        // the 3.2–6.2 range.
        double radius = Mth.clamp(3.2 + fallDistance * 0.16 + state.flow / 80.0, 3.2, 6.2);
        double strength = 0.62 + Math.min(0.38, fallDistance / 22.0) + state.flow / 260.0;
        int hostileHits = 0;
        AABB area = player.getBoundingBox().inflate(radius, 2.0, radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, entity -> entity != player && entity.isAlive())) {
            Vec3 away = target.position().subtract(player.position());
            double horizontalDistance = away.horizontalDistance();
            // Entities directly above the player are skipped, since there is no horizontal
            // direction to push them.
            if (horizontalDistance < 0.001 || horizontalDistance > radius) {
                continue;
            }
            double falloff = 1.0 - (horizontalDistance / radius);
            Vec3 push = new Vec3(away.x / horizontalDistance, 0.0, away.z / horizontalDistance)
                .scale(strength * (0.38 + falloff * 0.72));
            target.push(push.x, 0.22 + falloff * 0.38, push.z);
            target.hurtMarked = true;
            // Damage goes through hurtInternal, so these hits do not also trigger the strike
            // bonus.
            if (target instanceof Enemy) {
                float damage = (float) (1.2 + falloff * 3.2 + Math.min(1.8, fallDistance / 9.0) + state.flow / 70.0);
                hurtInternal(player, state, target, damage);
                hostileHits++;
            }
        }
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.08, player.getZ(),
            44, radius * 0.42, 0.06, radius * 0.42, 0.12);
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.15, player.getZ(),
            28, radius * 0.38, 0.12, radius * 0.38, 0.18);
        level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.95F, 0.52F);
        level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.28F, 1.45F);
        state.slams++;
        chainTechnique(player, state, Technique.KINETIC_SLAM, 16.0);
        state.forceSync = true;
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] KINETIC_SLAM_IMPACT player={} fall={} radius={} hostileHits={} flow={} combo={} pos={}",
            player.getScoreboardName(), fmt(fallDistance), fmt(radius), hostileHits, fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Turns a sneaking landing into a forward roll: it cuts the remaining fall damage, keeps the
     * player moving at a bounded speed, and sets a 10-tick roll pose. Returns false when charge is
     * short or there is no heading, so the shockwave or capture can still run.
     */
    private static boolean triggerKineticRoll(ServerPlayer player, ResonanceState state, LivingFallEvent event,
                                               float fallDistance) {
        // Example: a 6-block fall costs 5 + 0.6 = 5.6 before the Flow discount; the extra part is
        // capped at 2.
        double cost = adjustedCost(state, 5.0 + Math.min(2.0, Math.max(0.0, fallDistance - 3.0) * 0.20));
        if (state.charge < cost) {
            return false;
        }
        Vec3 motion = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z);
        Vec3 direction = horizontal.lengthSqr() >= 0.01 ? horizontal.normalize() : flatLook(player);
        if (direction.lengthSqr() < 0.5) {
            RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] MOVEMENT_ABORT player={} mechanic=kinetic_roll reason=no_direction pos={}", player.getScoreboardName(), player.blockPosition());
            return false;
        }

        double currentSpeed = horizontal.length();
        // Exit speed is the current speed plus up to 0.22, kept between 0.30 and 0.58 (0.70 in
        // overdrive).
        double exitSpeed = Math.min(state.overdrive ? 0.70 : 0.58,
            Math.max(0.30, currentSpeed + Math.min(0.22, fallDistance * 0.018)));
        // Stacked on the set reduction: with a full set, a fall of 7 blocks or less keeps 0.45 ×
        // 0.30 = 13.5% of its damage.
        float extraMultiplier = fallDistance <= 7.0F ? 0.30F : 0.55F;
        event.setDamageMultiplier(event.getDamageMultiplier() * extraMultiplier);
        // Vertical speed is zeroed, so the roll stays flat on the ground.
        player.setDeltaMovement(direction.x * exitSpeed, 0.0, direction.z * exitSpeed);
        player.resetFallDistance();
        player.hurtMarked = true;

        state.charge = Math.max(0.0, state.charge - cost);
        state.rollTicks = 10;
        state.rollCooldown = 18;
        state.kineticRolls++;
        chainTechnique(player, state, Technique.KINETIC_ROLL, 10.0);
        state.forceSync = true;

        ServerLevel level = player.serverLevel();
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.08, player.getZ(),
            13, 0.42, 0.04, 0.42, 0.065);
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.18, player.getZ(),
            8, 0.30, 0.08, 0.30, 0.090);
        level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS,
            0.46F, 1.82F);
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] KINETIC_ROLL player={} fall={} cost={} exitSpeed={} reduction={} charge={} flow={} combo={} pos={}",
            player.getScoreboardName(), fmt(fallDistance), fmt(cost), fmt(exitSpeed), fmt(1.0 - extraMultiplier),
            fmt(state.charge), fmt(state.flow), state.combo, player.blockPosition());
        return true;
    }

    /**
     * Releases stored charge as a radial push plus damage to enemies, spending charge up to a
     * power of 70 (85 in overdrive).
     */
    private static void triggerLandingShockwave(ServerPlayer player, ResonanceState state, float fallDistance) {
        ServerLevel level = player.serverLevel();
        // Example at 50 Flow: the ratio is 0.86. With 40 charge the power is 46.5 and all 40 is
        // spent; with 80 charge the power is capped at 70 and 60.2 is spent.
        double efficiencyRatio = adjustedCost(state, 1.0);
        double nominalPower = Math.min(state.overdrive ? 85.0 : 70.0,
            state.charge / Math.max(0.55, efficiencyRatio));
        double spent = Math.min(state.charge, nominalPower * efficiencyRatio);
        double radius = 2.5 + nominalPower / 20.0 + state.flow / 120.0;
        double strength = 0.55 + nominalPower / 85.0 + state.flow / 350.0;
        int hostileHits = 0;
        AABB area = player.getBoundingBox().inflate(radius, 1.5, radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
            entity -> entity != player && entity.isAlive())) {
            Vec3 away = target.position().subtract(player.position());
            // Distances are floored at 0.35, so an entity directly on top of the player still gets
            // a push of finite size.
            double horizontalDistance = Math.max(0.35, Math.sqrt(away.x * away.x + away.z * away.z));
            if (horizontalDistance > radius) {
                continue;
            }
            double falloff = 1.0 - (horizontalDistance / radius);
            Vec3 push = new Vec3(away.x / horizontalDistance, 0.0, away.z / horizontalDistance)
                .scale(strength * (0.35 + falloff));
            target.push(push.x, 0.24 + 0.42 * falloff, push.z);
            target.hurtMarked = true;
            if (target instanceof Enemy) {
                float damage = (float) (1.5 + 4.5 * falloff + Math.min(2.0, fallDistance / 8.0) + state.flow / 50.0);
                hurtInternal(player, state, target, damage);
                hostileHits++;
            }
        }
        int particles = 35 + (int) nominalPower;
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.08, player.getZ(),
            particles, radius * 0.35, 0.05, radius * 0.35, 0.10);
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.18, player.getZ(),
            22 + (int) (state.flow / 8.0), radius * 0.45, 0.15, radius * 0.45, 0.18);
        level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0F, 0.65F);
        level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS,
            0.35F, 1.80F);

        state.charge = Math.max(0.0, state.charge - spent);
        state.shockwaves++;
        chainTechnique(player, state, Technique.SHOCKWAVE, 18.0);
        state.forceSync = true;
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] SHOCKWAVE player={} fall={} spent={} power={} radius={} hostileHits={} flow={} combo={} pos={}",
            player.getScoreboardName(), fmt(fallDistance), fmt(spent), fmt(nominalPower), fmt(radius),
            hostileHits, fmt(state.flow), state.combo, player.blockPosition());
    }

    /**
     * Turns a landing into charge: (fall − 1.5) × (0.65 + pieces × 0.18), at most 14 and at most
     * the space left below 100. Example: 5 blocks with three pieces gives 3.5 × 1.19 ≈ 4.17.
     */
    private static void captureLandingImpact(ServerPlayer player, ResonanceState state, int pieces, float fallDistance) {
        double captured = Math.min(14.0, Math.max(0.0, (fallDistance - 1.5) * (0.65 + pieces * 0.18)));
        double room = MAX_RESONANCE - state.charge;
        // Gains below 0.25 are ignored; the multiplier is applied after this check, and the final
        // sum is clamped at 100 again.
        captured = Math.min(captured, room);
        if (captured < 0.25) {
            return;
        }
        captured *= resonanceGainMultiplier(player);
        state.charge = player.level().getDifficulty() == Difficulty.PEACEFUL
            ? MAX_RESONANCE : Math.min(MAX_RESONANCE, state.charge + captured);
        state.impactCaptures++;
        state.forceSync = true;
        ServerLevel level = player.serverLevel();
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.12, player.getZ(),
            5 + pieces, 0.28, 0.04, 0.28, 0.055);
        level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.28F, 1.65F);
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] IMPACT_CAPTURE player={} fall={} pieces={} captured={} charge={} pos={}",
            player.getScoreboardName(), fmt(fallDistance), pieces, fmt(captured), fmt(state.charge), player.blockPosition());
    }

    /**
     * Bonus charge at combo milestones: 4 at combo 3, 6 at combo 6 and 9 at combo 9, times the
     * gain multiplier.
     */
    private static void triggerFlowSurge(Player player, ResonanceState state) {
        double gained = (state.combo >= 9 ? 9.0 : state.combo >= 6 ? 6.0 : 4.0)
            * resonanceGainMultiplier(player);
        state.charge = player.level().getDifficulty() == Difficulty.PEACEFUL
            ? MAX_RESONANCE : Math.min(MAX_RESONANCE, state.charge + gained);
        state.flowSurges++;
        state.forceSync = true;
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.9, player.getZ(),
                5 + state.combo, 0.32, 0.55, 0.32, 0.025);
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                0.35F, 1.35F + state.combo * 0.045F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] FLOW_SURGE player={} combo={} gained={} charge={} flow={} pos={}",
            player.getScoreboardName(), state.combo, fmt(gained), fmt(state.charge), fmt(state.flow), player.blockPosition());
    }

    /**
     * Chains a follow-up hit from the struck target to one other enemy; cost and cooldown apply
     * only when such an enemy is found.
     */
    private static void triggerResonanceArc(ServerPlayer attacker, LivingEntity primaryTarget, ResonanceState state) {
        ServerLevel level = attacker.serverLevel();
        // The arc chains to the nearest other living enemy within 5 blocks of the struck target.
        LivingEntity chained = null;
        double nearestDistanceSqr = 25.0;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, primaryTarget.getBoundingBox().inflate(5.0),
            entity -> entity != primaryTarget && entity != attacker && entity.isAlive() && entity instanceof Enemy)) {
            double distanceSqr = candidate.position().subtract(primaryTarget.position()).lengthSqr();
            // A candidate exactly on the 5-block limit counts; when two are equally close, the one
            // seen later wins.
            if (distanceSqr <= nearestDistanceSqr) {
                nearestDistanceSqr = distanceSqr;
                chained = candidate;
            }
        }
        // Without a second enemy, no arc and no cost.
        if (chained == null) {
            return;
        }
        // Example: 40 Flow gives 3 damage through hurtInternal, so the chained hit cannot trigger
        // another strike or arc.
        float damage = (float) (2.0 + state.flow / 40.0);
        hurtInternal(attacker, state, chained, damage);
        double chargeNorm = Mth.clamp(state.charge / MAX_RESONANCE, 0.0, 1.0);
        ResonanceParticleEffects.spawnKineticStream(level, primaryTarget, chained, chargeNorm, state.flowLockTicks > 0);
        level.playSound(null, chained.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.60F, 1.90F);
        state.charge = Math.max(0.0, state.charge - adjustedCost(state, 6.0));
        state.arcCooldown = state.overdrive ? 24 : 40;
        state.resonanceArcs++;
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] RESONANCE_ARC player={} target={} damage={} charge={}",
            attacker.getScoreboardName(), chained.getType().toString(), fmt(damage), fmt(state.charge));
    }

    /**
     * Deals player-attack damage while internalDamageDepth is raised, so the nested
     * onIncomingDamage call skips backlash and the strike bonus for this player; the finally block
     * lowers the depth even if the hurt call throws.
     */
    private static void hurtInternal(ServerPlayer attacker, ResonanceState state, LivingEntity target, float amount) {
        state.internalDamageDepth++;
        try {
            target.hurt(attacker.damageSources().playerAttack(attacker), amount);
        } finally {
            state.internalDamageDepth = Math.max(0, state.internalDamageDepth - 1);
        }
    }

    /**
     * Effects for the guard, plus a small push on a living attacker within 4 blocks horizontally
     * when allowPush is set; for example, 2.8 prevented gives a push of 0.29.
     */
    private static void pulseGuard(ServerPlayer player, Entity source, float prevented, ResonanceState state, boolean allowPush) {
        ServerLevel level = player.serverLevel();
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 1.0, player.getZ(),
            7, 0.30, 0.60, 0.30, 0.08);
        level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.45F, 1.80F);
        if (allowPush && source instanceof LivingEntity attacker) {
            Vec3 away = attacker.position().subtract(player.position());
            if (away.horizontalDistanceSqr() > 0.001 && away.horizontalDistanceSqr() < 16.0) {
                Vec3 push = new Vec3(away.x, 0.0, away.z).normalize().scale(0.18 + prevented * 0.04);
                attacker.push(push.x, 0.08, push.z);
                attacker.hurtMarked = true;
            }
        }
        RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] GUARD player={} prevented={} charge={} flow={}",
            player.getScoreboardName(), fmt(prevented), fmt(state.charge), fmt(state.flow));
    }

    /**
     * Pushes the struck target away (0.52, or 0.85 in overdrive) and plays effects; the bonus
     * value is only logged.
     */
    private static void pulseStrike(ServerPlayer attacker, LivingEntity target, float bonus, ResonanceState state) {
        ServerLevel level = attacker.serverLevel();
        Vec3 away = target.position().subtract(attacker.position());
        if (away.horizontalDistanceSqr() > 0.001) {
            Vec3 push = new Vec3(away.x, 0.0, away.z).normalize().scale(state.overdrive ? 0.85 : 0.52);
            target.push(push.x, state.overdrive ? 0.22 : 0.12, push.z);
            target.hurtMarked = true;
        }
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.5,
            target.getZ(), state.overdrive ? 15 : 8, 0.28, 0.35, 0.28, 0.10);
        level.playSound(null, target.blockPosition(), SoundEvents.COPPER_BULB_TURN_ON, SoundSource.PLAYERS, 0.55F, 1.75F);
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] RESONANT_STRIKE player={} target={} bonus={} charge={} flow={} combo={} overdrive={}",
            attacker.getScoreboardName(), target.getType().toString(), fmt(bonus), fmt(state.charge), fmt(state.flow), state.combo, state.overdrive);
    }

    /**
     * Repairs one point on the first damaged resonance piece, going from feet to head, and charges
     * 3.5 for it; at most one piece is mended per call.
     */
    private static void mendOneArmorPiece(Player player, ResonanceState state) {
        EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        for (EquipmentSlot slot : slots) {
            ItemStack stack = player.getItemBySlot(slot);
            if (ResonanceArmorHelper.hasResonanceMarker(stack) && stack.isDamaged()) {
                stack.setDamageValue(Math.max(0, stack.getDamageValue() - 1));
                state.charge = Math.max(0.0, state.charge - 3.5);
                if (player.level() instanceof ServerLevel level) {
                    level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 1.0, player.getZ(),
                        4, 0.20, 0.45, 0.20, 0.02);
                }
                RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] STORM_MEND player={} slot={} durability={} charge={}",
                    player.getScoreboardName(), slot.getName(), stack.getDamageValue(), fmt(state.charge));
                return;
            }
        }
    }

    /**
     * Central combo rule applied after each technique. With grace expired the combo restarts at 1,
     * and repeating the previous technique then gives no Flow. Within grace a different technique
     * adds 1 to combo plus a bonus, while repeating the same one gives nothing. Grace is reset to
     * 45 in every case.
     */
    private static void chainTechnique(Player player, ResonanceState state, Technique technique, double baseGain) {
        boolean chainExpired = state.flowGrace <= 0;
        boolean varied = technique != state.lastTechnique;
        double gain = baseGain;

        if (chainExpired) {
            state.combo = 1;
            if (!varied && state.lastTechnique != Technique.NONE) {
                gain = 0.0;
            }
        } else if (varied) {
            // Example: a different technique at combo 2 with base 4 goes to combo 3 and gains 4 +
            // 1.95 = 5.95, which also triggers a flow surge.
            state.combo++;
            gain += Math.min(7.0, state.combo * 0.65);
        } else {
            gain = 0.0;
        }
        gain *= flowGainMultiplier(player);

        state.lastTechnique = technique;
        state.flowGrace = FLOW_GRACE_TICKS;
        if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
            state.flow = MAX_FLOW;
            state.charge = MAX_RESONANCE;
        } else {
            state.flow = Math.min(MAX_FLOW, state.flow + gain);
        }
        state.techniqueEvents++;
        state.bestCombo = Math.max(state.bestCombo, state.combo);
        // Surges fire only when a varied technique lands exactly on combo 3, 6 or 9, so repeating
        // one technique never triggers them.
        if (varied && (state.combo == 3 || state.combo == 6 || state.combo == 9)) {
            triggerFlowSurge(player, state);
        }
        RenvaTroMod.LOGGER.debug("[ResonanceTelemetry] FLOW_CHAIN player={} technique={} gain={} flow={} combo={} varied={}",
            player.getScoreboardName(), technique, fmt(gain), fmt(state.flow), state.combo, varied);
        // Reaching 99.5 Flow starts a flow lock unless one is already running; peaceful never
        // locks, since it pins the bars anyway.
        if (player.level().getDifficulty() != Difficulty.PEACEFUL && state.flow >= MAX_FLOW - 0.5 && state.flowLockTicks <= 0) {
            startFlowLock(player, state);
        }
    }

    /**
     * Pins Flow at 100 for 100 ticks and grants 12 bonus charge; not available on peaceful.
     */
    private static void startFlowLock(Player player, ResonanceState state) {
        if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        state.flow = MAX_FLOW;
        state.flowLockTicks = FLOW_LOCK_TICKS;
        state.flowGrace = FLOW_GRACE_TICKS;
        state.charge = Math.min(MAX_RESONANCE, state.charge + 12.0 * resonanceGainMultiplier(player));
        state.flowLocks++;
        state.forceSync = true;

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.9, player.getZ(),
                30, 0.50, 0.85, 0.50, 0.07);
            level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.9, player.getZ(),
                28, 0.50, 0.85, 0.50, 0.13);
            level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.85F, 1.90F);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.65F, 1.65F);
        }
        RenvaTroMod.LOGGER.info("[ResonanceTelemetry] FLOW_LOCK player={} combo={} charge={} duration={} pos={}",
            player.getScoreboardName(), state.combo, fmt(state.charge), FLOW_LOCK_TICKS, player.blockPosition());
    }

    /**
     * Any true timer here makes the Post tick sync every tick instead of every fourth.
     */
    private static boolean hasActivePoseState(ResonanceState state) {
        return state.wallTicks > 0
            || state.surfaceTicks > 0
            || state.vaultTicks > 0
            || state.slamActive
            || state.wallKickTicks > 0
            || state.dashTicks > 0
            || state.leapTicks > 0
            || state.rollTicks > 0;
    }

    /**
     * Packs the booleans into a bit field (1 overdrive, 2 wall run, 8 water run, 0x20 flow lock,
     * 0x40 vault, 0x80 echo hold, 0x100 slam, 0x200 wall kick, 0x400 dash, 0x1000 roll, 0x2000
     * leap) and sends it with the bars, cooldowns and clamped speeds to the player and to everyone
     * tracking them.
     */
    private static void syncState(ServerPlayer player, int pieces, ResonanceState state) {
        int flags = 0;
        if (state.overdrive) {
            flags |= 1;
        }
        if (state.wallTicks > 0) {
            flags |= 2;
        }
        if (state.surfaceKind == SurfaceKind.WATER && state.surfaceTicks > 0) {
            flags |= 8;
        }
        if (state.flowLockTicks > 0) {
            flags |= 0x20;
        }
        if (state.vaultTicks > 0) {
            flags |= 0x40;
        }
        if (state.echoHoldTicks > 0) {
            flags |= 0x80;
        }
        if (state.slamActive) {
            flags |= 0x100;
        }
        if (state.wallKickTicks > 0) {
            flags |= 0x200;
        }
        if (state.dashTicks > 0) {
            flags |= 0x400;
        }
        if (state.leapTicks > 0) {
            flags |= 0x2000;
        }
        if (state.rollTicks > 0) {
            flags |= 0x1000;
        }

        int wallSide = wallSide(player, state);
        Vec3 motion = player.getDeltaMovement();
        // Speeds are clamped to the sent ranges: horizontal 0 to 1.5, vertical −2 to 1.
        float horizontalSpeed = (float) Mth.clamp(motion.horizontalDistance(), 0.0, 1.5);
        float verticalSpeed = (float) Mth.clamp(motion.y, -2.0, 1.0);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new ResonanceStatePayload(player.getId(),
            (float) state.charge, (float) state.flow, state.combo, pieces,
            state.dashCooldown, state.leapCooldown, state.echoCooldown,
            state.slamCooldown, state.wallKickCooldown, state.rollCooldown,
            wallSide, horizontalSpeed, verticalSpeed, flags));
    }

    /**
     * All-zero payload for this entity id, sent when the armor comes off or the player respawns.
     */
    private static ResonanceStatePayload emptyPayload(ServerPlayer player) {
        return new ResonanceStatePayload(player.getId(), 0.0F, 0.0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0.0F, 0);
    }

    /**
     * Returns which side the last wall is on relative to the flat look, as the sign of their 2D
     * cross product: −1 or 1, or 0 when there is no stored wall or the look is vertical.
     */
    private static int wallSide(Player player, ResonanceState state) {
        if (state.lastWallNormal.lengthSqr() < 0.5) {
            return 0;
        }
        Vec3 forward = flatLook(player);
        if (forward.lengthSqr() < 0.5) {
            return 0;
        }
        double cross = forward.x * state.lastWallNormal.z - forward.z * state.lastWallNormal.x;
        return cross < 0.0 ? -1 : 1;
    }

    /**
     * Ambient particles from 25 charge up: one below 75, two at 75 or more, four in overdrive,
     * spread wider the more pieces are worn.
     */
    private static void sendChargeParticles(ServerPlayer player, int pieces, double charge, boolean overdrive) {
        if (charge < 25.0) {
            return;
        }

        ServerLevel level = player.serverLevel();
        int count = overdrive ? 4 : charge >= 75.0 ? 2 : 1;
        double spread = 0.15 + pieces * 0.025;
        level.sendParticles(ResonanceParticleEffects.NEON_PURPLE_DUST, player.getX(), player.getY() + 0.2, player.getZ(),
            count, spread, overdrive ? 0.45 : 0.10, spread, 0.005);
    }

    private static double flowGainMultiplier(Player player) {
        return ResonanceDifficultyBalance.flowGain(player, 1.0);
    }

    /**
     * The beacon factor stacks on top of the difficulty multiplier and is only read from the
     * cached flag, never rescanned here.
     */
    private static double resonanceGainMultiplier(Player player) {
        double multiplier = ResonanceDifficultyBalance.resonanceGain(player, 1.0);
        ResonanceState state = STATES.get(player.getUUID());
        if (state != null && state.nearActiveBeacon) {
            multiplier *= BEACON_RESONANCE_MULTIPLIER;
        }
        return multiplier;
    }

    /**
     * Looks for a beacon with a beam and a full 3×3 base tier directly below it, within 16 blocks
     * horizontally (a circle) and 8 vertically clipped to build limits; that can be over 14,000
     * block checks, hence the 40-tick scan interval.
     */
    private static boolean hasNearbyActiveBeacon(Player player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos center = player.blockPosition();
        int minY = Math.max(level.getMinBuildHeight(), center.getY() - BEACON_SCAN_VERTICAL);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + BEACON_SCAN_VERTICAL);
        for (int x = center.getX() - BEACON_SCAN_RADIUS; x <= center.getX() + BEACON_SCAN_RADIUS; x++) {
            for (int z = center.getZ() - BEACON_SCAN_RADIUS; z <= center.getZ() + BEACON_SCAN_RADIUS; z++) {
                double dx = x + 0.5 - player.getX();
                double dz = z + 0.5 - player.getZ();
                // Columns whose center is outside the 16-block circle are skipped before any
                // vertical scan.
                if (dx * dx + dz * dz > BEACON_SCAN_RADIUS * BEACON_SCAN_RADIUS) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.getBlockState(pos).is(Blocks.BEACON)
                        && level.getBlockEntity(pos) instanceof BeaconBlockEntity beacon
                        && !beacon.getBeamSections().isEmpty()
                        && hasBeaconBase(level, pos)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks only the nine blocks directly below the beacon against the beacon base tag.
     */
    private static boolean hasBeaconBase(ServerLevel level, BlockPos beaconPos) {
        int y = beaconPos.getY() - 1;
        for (int x = beaconPos.getX() - 1; x <= beaconPos.getX() + 1; x++) {
            for (int z = beaconPos.getZ() - 1; z <= beaconPos.getZ() + 1; z++) {
                if (!level.getBlockState(new BlockPos(x, y, z)).is(BlockTags.BEACON_BASE_BLOCKS)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Direction for a hop or leap. While sprinting it follows the flat look, unless the look
     * points more than about 104 degrees away from current motion (dot < −0.25), in which case
     * motion wins. Otherwise it uses movement input, then motion, then the look.
     */
    private static Vec3 momentumWishDirection(Player player, Vec3 horizontal) {
        Vec3 look = flatLook(player);
        if (player.isSprinting() && look.lengthSqr() > 0.001) {
            if (horizontal.lengthSqr() > 0.0036) {
                Vec3 current = horizontal.normalize();
                if (look.dot(current) < -0.25) {
                    return current;
                }
            }
            return look;
        }
        Vec3 input = movementWishDirection(player);
        if (input.lengthSqr() > 0.001) {
            return input;
        }
        return horizontal.lengthSqr() > 0.0036 ? horizontal.normalize() : look;
    }

    /**
     * Rotates the normalized forward and strafe input by yaw into world space; at yaw 0, pure
     * forward gives (0, 0, 1), and at yaw 90 it gives (−1, 0, 0). Input at or below 0.08 counts as
     * none.
     */
    private static Vec3 movementWishDirection(Player player) {
        double forward = player.zza;
        double strafe = player.xxa;
        double magnitude = Math.sqrt(forward * forward + strafe * strafe);
        if (!Double.isFinite(magnitude) || magnitude <= 0.08) {
            return Vec3.ZERO;
        }
        // Rotate the normalized local input by the player's yaw into a world-space direction.
        forward /= magnitude;
        strafe /= magnitude;
        double yaw = Math.toRadians(player.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        Vec3 wish = new Vec3(-sin * forward + cos * strafe, 0.0, cos * forward + sin * strafe);
        return wish.lengthSqr() < 0.001 ? Vec3.ZERO : wish.normalize();
    }

    /**
     * Horizontal unit look vector, or the Vec3.ZERO constant when looking almost straight up or
     * down; callers compare against that constant.
     */
    private static Vec3 flatLook(Player player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        return flat.lengthSqr() < 0.001 ? Vec3.ZERO : flat.normalize();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in logs whatever the server locale is.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Tags passed to chainTechnique; the combo grows only when a new tag differs from
     * lastTechnique, and NONE means no chain is running.
     */
    private enum Technique {
        NONE,
        DASH,
        KINETIC_LEAP,
        WALL_RUN,
        WALL_KICK,
        KINETIC_SLAM,
        KINETIC_ROLL,
        VAULT,
        WALL_MOUNT,
        WATER_RUN,
        SHOCKWAVE,
        STRIKE,
        ECHO,
        PROJECTILE_SCREEN,
        BLAST_CAPTURE,
        LIGHTNING_GROUND
    }

    private enum SurfaceKind {
        NONE,
        WATER
    }

    /**
     * Result of findWaterSurface: the surface height and the feet-to-surface gap.
     */
    private record WaterSurfaceProbe(double surfaceY, double gap, boolean underBody) {
    }

    /**
     * Mutable per-player state shared by all handlers; timers count ticks and are decremented in
     * tickCooldowns, and counters from movementTicks down only feed the logout summary.
     */
    private static final class ResonanceState {
        private double charge;
        private double flow;
        private int combo;
        private int bestCombo;
        /**
         * Ticks left before Flow starts to decay; also decides in chainTechnique whether a
         * technique extends the combo.
         */
        private int flowGrace;
        private int flowLockTicks;
        private Technique lastTechnique = Technique.NONE;
        private int wallTicks;
        /**
         * Consecutive ticks bridged with the last normal; reaching 2 ends the run.
         */
        private int wallContactGrace;
        /**
         * Axis-aligned normal of the wall being run on, or ZERO; also used by wall kicks and
         * wallSide.
         */
        private Vec3 lastWallNormal = Vec3.ZERO;
        /**
         * Set by a wall kick until a different wall is reached or the 40-tick window runs out.
         */
        private boolean wallTransferPrimed;
        /**
         * Set once the second wall is reached; from then on wallTransferSustainTicks counts toward
         * the reward.
         */
        private boolean wallTransferSecondWall;
        private int wallTransferWindowTicks;
        private int wallTransferSustainTicks;
        private Vec3 wallTransferSourceNormal = Vec3.ZERO;
        private double wallTransferSourcePlane;
        private int wallKickTicks;
        private int dashTicks;
        private int leapTicks;
        private int rollTicks;
        private boolean slamActive;
        private int slamTicks;
        /**
         * Ticks spent in the current water run; together with surfaceKind, it marks whether a run
         * is active.
         */
        private int surfaceTicks;
        private SurfaceKind surfaceKind = SurfaceKind.NONE;
        private double waterRunStartCharge;
        /**
         * Depth-strider modifier removed in the Pre tick and waiting to be re-added; null when
         * nothing is held.
         */
        private AttributeModifier suppressedDepthStrider;
        private int vaultTicks;
        private int echoHoldTicks;
        private int dashCooldown;
        private int leapCooldown;
        private int echoCooldown;
        private int wallKickCooldown;
        private int slamCooldown;
        private int rollCooldown;
        private int vaultCooldown;
        private int arcCooldown;
        private int backlashCooldown;
        private int waterRunCooldown;
        private int beaconScanCooldown;
        /**
         * Ticks left in which sprint-gated techniques still fire after sprinting ends.
         */
        private int sprintGrace;
        private int jumpIntentTicks;
        private int hopChain;
        private int groundedMomentumTicks;
        private double airMomentumBonus;
        private double lastManagedHopSpeed;
        /**
         * Horizontal velocity added by hops and leaps that has not yet been settled;
         * airMomentumBonus is its length.
         */
        private double managedMomentumX;
        private double managedMomentumZ;
        /**
         * Sneak state at the end of the last tick, used to detect the tick on which a sneak
         * starts.
         */
        private boolean lastSneaking;
        private boolean overdrive;
        private boolean fullResonanceHasteLatched;
        private boolean nearActiveBeacon;
        /**
         * Requests a sync on the next Post tick; cleared after each sync.
         */
        private boolean forceSync;
        /**
         * Set after the empty payload for an unequip has been sent, so it goes out only once.
         */
        private boolean sentUnequipped;
        /**
         * Above zero while this class's own damage is being dealt, so nested damage events skip
         * backlash and the strike bonus.
         */
        private int internalDamageDepth;
        private long movementTicks;
        private int techniqueEvents;
        private int flowLocks;
        private int flowSurges;
        private long flowCarryTicks;
        private int overdriveStarts;
        private int wallRunStarts;
        private long wallGraceTicks;
        private int wallRecoverySuccesses;
        private int wallRecoveryFailures;
        private int wallKicks;
        private int kineticLeaps;
        private int airMomentumBoosts;
        private int maxHopChain;
        private int slams;
        private int slamAborts;
        private int kineticRolls;
        private int vaults;
        private int surfaceRunStarts;
        private int waterWakePulses;
        private long waterRecoveryTicks;
        private int waterProbeMisses;
        private int kineticBacklashes;
        private int armorRemovalPenalties;
        private int consumptionFlowBreaks;
        private int creeperCaptures;
        private int wallTransferRewards;
        private int impactCaptures;
        private int echoPulses;
        private int projectileScreens;
        private int resonantStrikes;
        private int resonanceArcs;
        private int energyCaptureEvents;
        private int dashes;
        private int shockwaves;
        private int wallProbeMisses;
        private double guardDamagePrevented;
    }
}

/*
 * Adds skill-specific limb rotations on top of the Vanilla player model for each rendered frame,
 * and later subtracts exactly those rotations. `apply` reads a per-entity snapshot and advances
 * that entity's `PoseTrack`, which blends the current pose with the previous one. It then turns
 * the track into `PoseWeights`, damps the Vanilla stride, layers each pose with `rotate` and
 * checks the result against a captured Vanilla frame. The change it made is stored as a
 * `ModelDelta` in `PENDING_MODEL_DELTAS`, and `restoreBeforeVanilla` subtracts it before Vanilla
 * animates the model again. Tracks are keyed by entity id; `tick` prunes settled ones, `clear`
 * resets everything, and `rootPitchDegrees`/`wallBankDegrees` expose whole-body angles from the
 * same weights.
 */
package net.renvatro.client.animation;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.renvatro.RenvaTroMod;
import net.renvatro.network.ResonanceClientState;

/**
 * Cosmetic client-only pose layer.
 * Every modification is stored as a delta on top of Vanilla and undone before
 * the next frame, so the mesh cannot accumulate rotation frame-by-frame.
 */
public final class ResonancePoseController {
	/**
	 * Animation state per entity id, shared by `apply`, `tick` and the degree queries. `apply`
	 * removes by key and value, so only the exact track instance it just checked is dropped.
	 */
	private static final Map<Integer, PoseTrack> TRACKS = new ConcurrentHashMap<>();
	/**
	 * Rotations this layer added to each model on its last frame, waiting to be subtracted. Weak
	 * keys let a discarded model be collected without clearing this map; the map itself is not
	 * synchronized.
	 */
	private static final Map<PlayerModel<?>, ModelDelta> PENDING_MODEL_DELTAS = new WeakHashMap<>();
	/**
	 * Version number written into the one-time telemetry header line.
	 */
	private static final int TELEMETRY_SCHEMA = 20;
	// Snapshot flag bits that drive animation.
	private static final int ANIMATION_MASK = 0x37EB;
	/**
	 * Set after the first `logCompatibilityOnce` call, so the compatibility line is written once
	 * per class load.
	 */
	private static boolean compatibilityLogged;
	/**
	 * Static rather than per track, so the schema header is written once across all players.
	 */
	private static boolean detailedTelemetryHeaderLogged;

	/**
	 * Static-only holder; never instantiated.
	 */
	private ResonancePoseController() {
	}

	/**
	 * Pending deltas are subtracted before the map is cleared; clearing first would leave every
	 * model permanently holding its last layered pose.
	 */
	public static void clear() {
		TRACKS.clear();
		PENDING_MODEL_DELTAS.forEach((model, delta) -> delta.removeFrom(model));
		PENDING_MODEL_DELTAS.clear();
		ResonanceRenderContext.clear();
	}

	/**
	 * Removes our previous-frame render-model delta before Vanilla computes the
	 * next locomotion animation. This is an exact transform undo, not a Vanilla
	 * rollback, so unrelated pose authorities keep their output.
	 */
	public static void restoreBeforeVanilla(PlayerModel<?> model) {
		// Removing the entry before subtracting guarantees each delta is undone once; a second
		// call for the same model finds null and leaves the model alone.
		ModelDelta delta = PENDING_MODEL_DELTAS.remove(model);
		if (delta == null) {
			return;
		}
		delta.removeFrom(model);
	}

	/**
	 * A track survives while its entity still reports pieces or while a pose or energy blend is
	 * still fading, so fade-outs finish before the state is dropped.
	 */
	public static void tick() {
		TRACKS.entrySet().removeIf(entry -> {
			ResonanceClientState.Snapshot snapshot = ResonanceClientState.snapshot(entry.getKey());
			return snapshot.pieces() <= 0 && entry.getValue().isSettled();
		});
	}

	/**
	 * True while the snapshot carries any of the roll, slam, wall-kick or dash flags; always false
	 * for a null player or during a first-person arm render.
	 */
	public static boolean shouldSuppressVanillaCrouch(Player player) {
		if (player == null || ResonanceRenderContext.isFirstPersonArmRender()) {
			return false;
		}
		ResonanceClientState.Snapshot snapshot = ResonanceClientState.snapshot(player.getId());
		return snapshot.has(ResonanceClientState.FLAG_KINETIC_ROLL)
				|| snapshot.has(ResonanceClientState.FLAG_KINETIC_SLAM)
				|| snapshot.has(ResonanceClientState.FLAG_WALL_KICK)
				|| snapshot.has(ResonanceClientState.FLAG_DASH);
	}

	/**
	 * Whole-body pitch in degrees from the blended weights, zero when no track exists. With slam
	 * weight 1, the result is -24 and the energy terms vanish because `energyOverlayRoom` is 0.
	 * Idle with overdrive 1 and no horizontal speed gives -5.
	 */
	public static float rootPitchDegrees(int entityId) {
		PoseTrack track = TRACKS.get(entityId);
		if (track == null) {
			return 0.0F;
		}
		PoseWeights weights = PoseWeights.compose(track);
		float energyRoom = energyOverlayRoom(weights);
		// The energy lean eases off as horizontal speed rises.
		float speedNorm = Mth.clamp(track.horizontalSpeed / 0.62F, 0.0F, 1.0F);
		// `Mth.lerp` takes the delta first. Speed 0 gives a scale of 1.0, speed 0.31 (norm 0.5)
		// gives 0.81, and any speed of 0.62 or more gives 0.62.
		float energyMotionScale = Mth.lerp(speedNorm, 1.0F, 0.62F);
		return -weights.slam * 24.0F
				- weights.vault * 12.0F
				+ weights.dash * 6.0F
				- weights.water * 18.0F
				- weights.leap * 8.0F
				- track.overdrive * energyRoom * energyMotionScale * 5.0F
				- track.flowLock * energyRoom * energyMotionScale * 7.0F;
	}

	/**
	 * Side roll in degrees for wall running. A `wallSide` of 0 counts as +1, so full wall weight
	 * gives 4.5 on that side and -4.5 when the side is -1.
	 */
	public static float wallBankDegrees(int entityId) {
		PoseTrack track = TRACKS.get(entityId);
		if (track == null) return 0.0F;
		PoseWeights weights = PoseWeights.compose(track);
		float side = track.wallSide == 0 ? 1.0F : track.wallSide;
		return weights.wall * side * 4.5F;
	}

	/**
	 * Call order per frame is `restoreBeforeVanilla`, then Vanilla animation, then this method.
	 * The track is always advanced, even when the frame then exits early, so blend timing keeps
	 * running. The final pose is only kept and recorded if it passes the sanity check.
	 */
	public static void apply(
			PlayerModel<?> model,
			Player player,
			float limbSwing,
			float limbSwingAmount,
			float ageInTicks,
			float netHeadYaw,
			float headPitch
	) {
		// No rotations are added here, so no delta is stored and there is nothing to undo next
		// frame.
		if (ResonanceRenderContext.isFirstPersonArmRender()) {
			return;
		}
		// All five inputs exactly zero means this is not a real animation frame.
		if (limbSwing == 0.0F && limbSwingAmount == 0.0F && ageInTicks == 0.0F
				&& netHeadYaw == 0.0F && headPitch == 0.0F) {
			return;
		}
		logCompatibilityOnce();
		ProfilerFiller profiler = Minecraft.getInstance().getProfiler();
		profiler.push("renvatro:resonance_pose");
		try {
		// With a non-finite age, the whole tick count is used instead, which makes the partial
		// tick 0.
		float renderAge = Float.isFinite(ageInTicks) ? ageInTicks : player.tickCount;
		// The fractional part of the age (for example 0.75 for 37.75) interpolates the snapshot
		// between ticks.
		float partialTick = renderPartialTick(renderAge);
		ResonanceClientState.Snapshot snapshot = ResonanceClientState.animationSnapshot(player.getId(), partialTick);
		PoseTrack track = TRACKS.computeIfAbsent(player.getId(), ignored -> new PoseTrack());
		// Drives the momentum-hop pose. It requires the snapshot to report exactly four pieces, a
		// sprinting player off the ground who is not in water or climbing, and horizontal speed
		// above 0.24.
		boolean poweredAirborne = snapshot.pieces() == 4
				&& player.isSprinting()
				&& !player.onGround()
				&& !player.isInWater()
				&& !player.onClimbable()
				&& snapshot.horizontalSpeed() > 0.24F;
		// Update runs before the logs and the settle check, so those see this frame's pose, speeds
		// and transition.
		track.update(snapshot, renderAge, poweredAirborne);
		track.logTransition(player, snapshot);
		track.logRecoveryState(player, ResonanceClientState.isAnimationSoftStale(player.getId()));
		// Leaves the model untouched this frame; `remove(key, value)` only drops the mapping if it
		// still points at this track.
		if (track.isSettled() && snapshot.pieces() <= 0) {
			TRACKS.remove(player.getId(), track);
			return;
		}
		// These states keep the pure Vanilla pose. No delta is stored, so the next restore finds
		// nothing for this model.
		if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.isFallFlying() || player.isSwimming() || player.isSleeping()) {
			return;
		}
		// Arms stay under Vanilla or item control while an item is in use, a swing is active or
		// `attackTime` is 0.08 or more; every pose then skips its arm rotations.
		boolean armsFree = !player.isUsingItem() && !player.swinging && model.attackTime < 0.08F;
		float phase = track.travelPhase;
		PoseWeights weights = PoseWeights.compose(track);

		// Captured after Vanilla and before any change. It is the baseline for the sanity bounds,
		// the stored delta and the telemetry before/after values.
		ModelFrame vanillaFrame = ModelFrame.capture(model);
		// Ranges from 0.78 to 1.20; for example, horizontal speed 0.36 gives 0.78 + 0.42 × 0.5 =
		// 0.99.
		float speedScale = 0.78F + 0.42F * Mth.clamp(track.horizontalSpeed / 0.72F, 0.0F, 1.0F);
		// Ranges from 0.82 when rising or level to 1.12 at a fall speed of 1.15 or more; for
		// example, -0.575 gives 0.97.
		float descentScale = 0.82F + 0.30F * Mth.clamp(-track.verticalSpeed / 1.15F, 0.0F, 1.0F);

		// Skill poses own the limbs: damp the Vanilla stride before layering them.
		dampenVanillaLocomotion(model, weights, armsFree);
		// Damping multiplies and must run first; every pose after it only adds through `rotate`,
		// so their order does not change the sum.
		applySlamPose(model, weights.slam, track.poseAge, descentScale, armsFree);
		applyRollPose(model, weights.roll, track.rollPhase, speedScale, armsFree);
		applyWallKickPose(model, weights.wallKick, track.wallSide, track.poseAge, speedScale, armsFree);
		applyVaultPose(model, weights.vault, track.poseAge, speedScale, armsFree);
		applyDashPose(model, weights.dash, speedScale, armsFree);
		applyWallRunPose(model, weights.wall, track.wallSide, phase, track.climbPhase, speedScale, track.verticalSpeed, armsFree);
		applyWaterRunPose(model, weights.water, track.waterPhase, speedScale, armsFree);
		applyLeapPose(model, weights.leap, track.poseAge, speedScale, track.verticalSpeed, armsFree);
		applyMomentumHopPose(model, weights.hop, phase, speedScale, track.verticalSpeed, armsFree);
		applyEchoChargePose(model, weights.echo, track.poseAge, armsFree);
		float overlayRoom = energyOverlayRoom(weights);
		float flowLockOverlay = track.flowLock * overlayRoom;
		// Flow lock crowds out overdrive. A flow lock of 1 leaves overdrive at 28% of its room,
		// and a flow lock of 0.5 leaves it at 64%.
		float overdriveOverlay = track.overdrive * overlayRoom * (1.0F - track.flowLock * 0.72F);
		applyOverdrivePose(model, overdriveOverlay, track.energyPhase, track.horizontalSpeed, armsFree);
		applyFlowLockPose(model, flowLockOverlay, track.energyPhase, track.horizontalSpeed, armsFree);

		// Outer layers are copied after all limbs are final, so hat, sleeves, pants and jacket
		// follow the layered pose.
		model.hat.copyFrom(model.head);
		model.leftSleeve.copyFrom(model.leftArm);
		model.rightSleeve.copyFrom(model.rightArm);
		model.leftPants.copyFrom(model.leftLeg);
		model.rightPants.copyFrom(model.rightLeg);
		model.jacket.copyFrom(model.body);
		if (!isSanePose(model, vanillaFrame)) {
			RenvaTroMod.LOGGER.error(
					"[ResonanceTelemetry] POSE_SANITY_ROLLBACK player={} entityId={} pose={} flags={} reason=nonfinite_or_out_of_bounds",
					player.getScoreboardName(),
					player.getId(),
					weights.dominantName(),
					snapshot.flags()
			);
			// Rollback puts back the captured Vanilla frame and resyncs the layers. It also drops
			// any pending delta so nothing is subtracted next frame, and resets the track so the
			// next frame starts without a pose.
			vanillaFrame.restore(model);
			copyOuterLayers(model);
			PENDING_MODEL_DELTAS.remove(model);
			track.releaseImmediately();
			return;
		}
		track.logDetailedPose(
				player,
				snapshot,
				weights,
				model,
				vanillaFrame,
				ageInTicks,
				limbSwing,
				limbSwingAmount,
				phase,
				speedScale,
				descentScale,
				armsFree
		);
		// The delta also contains the damping, so the later subtraction undoes the stride
		// reduction as well. An all-zero delta is not stored, which lets the next restore return
		// at once.
		ModelDelta appliedDelta = ModelDelta.between(vanillaFrame, model);
		if (!appliedDelta.isZero()) {
			PENDING_MODEL_DELTAS.put(model, appliedDelta);
		}
		} finally {
			// The pop sits in `finally`, so every early return inside the section still balances
			// the profiler push.
			profiler.pop();
		}
	}

	/**
	 * Only `xRot` is scaled; `yRot` and `zRot` keep their Vanilla values. A slam weight of 1 gives
	 * a leg suppression of 0.82, so legs keep 18% of their stride. A wall weight of 1 alone gives
	 * 0.58 (legs keep 42%) and 0.50 for arms. The 0.98 cap always keeps at least 2%.
	 */
	private static void dampenVanillaLocomotion(
			PlayerModel<?> model,
			PoseWeights weights,
			boolean armsFree
	) {
		// Scale the Vanilla stride down in proportion to how much skill poses own
		// the legs/arms. Wall-run keeps more of its cycle, and a small residual
		// always remains.
		float nonWallOwnership = Mth.clamp(weights.slam + weights.roll + weights.wallKick
				+ weights.vault + weights.dash + weights.water + weights.leap
				+ weights.hop + weights.echo * 0.45F, 0.0F, 1.0F);
		float legSuppression = Mth.clamp(nonWallOwnership * 0.82F + weights.wall * 0.58F
				+ weights.water * 0.16F, 0.0F, 0.98F);
		float legKeep = 1.0F - legSuppression;
		model.leftLeg.xRot *= legKeep;
		model.rightLeg.xRot *= legKeep;
		if (armsFree) {
			float armSuppression = Mth.clamp(nonWallOwnership * 0.82F + weights.wall * 0.50F
					+ weights.water * 0.16F, 0.0F, 0.98F);
			float armKeep = 1.0F - armSuppression;
			model.leftArm.xRot *= armKeep;
			model.rightArm.xRot *= armKeep;
		}
	}

	/**
	 * The intensity passed in is `speedScale`, so a full dash at the 1.20 maximum adds 20% more
	 * than at speed 0.72.
	 */
	private static void applyDashPose(
			PlayerModel<?> model,
			float amount,
			float intensity,
			boolean armsFree
	) {
		amount *= intensity;
		if (amount <= 0.001F) return;
		rotate(model.body, 0.11F, 0.0F, 0.0F, amount);
		rotate(model.leftLeg, 0.24F, 0.0F, -0.04F, amount);
		rotate(model.rightLeg, -0.34F, 0.0F, 0.04F, amount);
		if (armsFree) {
			rotate(model.leftArm, 0.58F, 0.0F, -0.12F, amount);
			rotate(model.rightArm, 0.58F, 0.0F, 0.12F, amount);
		}
	}

	/**
	 * The amount is not scaled by intensity; speed only adds a body lean of up to (1.20 - 0.78) ×
	 * 0.055 = 0.0231 rad. The arms stay out sideways at about ±1.25 rad of roll.
	 */
	private static void applyWaterRunPose(
			PlayerModel<?> model,
			float amount,
			float phase,
			float intensity,
			boolean armsFree
	) {
		if (amount <= 0.001F) return;
		float balance = Mth.sin(phase * 0.48F) * 0.050F;
		float runCycle = Mth.sin(phase * 0.90F);
		float secondary = Mth.sin(phase * 1.80F + 0.65F) * 0.035F;
		float legSwing = runCycle * 0.255F + secondary;
		float speedLift = (Mth.clamp(intensity, 0.78F, 1.20F) - 0.78F) * 0.055F;
		rotate(model.body, 0.030F + speedLift, 0.0F, balance * 0.160F, amount);
		rotate(model.head, -0.095F, 0.0F, -balance * 0.080F, amount);
		rotate(model.leftLeg, 0.045F + legSwing, 0.0F, -0.105F, amount);
		rotate(model.rightLeg, 0.045F - legSwing, 0.0F, 0.105F, amount);
		if (armsFree) {
			float armCounter = runCycle * 0.025F;
			rotate(model.leftArm, -0.130F + armCounter, -0.070F, -1.25F + balance, amount);
			rotate(model.rightArm, -0.130F - armCounter, 0.070F, 1.25F - balance, amount);
		}
	}

	/**
	 * `climb` picks the cycle source. A vertical speed of -0.045 or less uses the horizontal
	 * travel phase, 0.07 or more uses the climb phase, and 0.0125 blends them half and half. The
	 * left and right limbs run opposite cycles.
	 */
	private static void applyWallRunPose(
			PlayerModel<?> model,
			float amount,
			int wallSide,
			float phase,
			float climbPhase,
			float intensity,
			float verticalSpeed,
			boolean armsFree
	) {
		amount *= intensity;
		if (amount <= 0.001F) return;
		float side = wallSide == 0 ? 1.0F : wallSide;
		float horizontalCycle = Mth.sin(phase * 0.72F);
		float verticalCycle = Mth.sin(climbPhase * 0.92F);
		float climb = Mth.clamp((verticalSpeed + 0.045F) / 0.115F, 0.0F, 1.0F);
		float cycle = Mth.lerp(climb, horizontalCycle, verticalCycle);
		float other = -cycle;
		rotate(model.body, 0.025F + climb * 0.035F, side * 0.025F, 0.0F, amount);
		rotate(model.leftLeg, -0.10F + cycle * 0.34F + climb * 0.10F, side * 0.035F, -side * 0.100F, amount);
		rotate(model.rightLeg, -0.10F + other * 0.34F + climb * 0.10F, side * 0.035F, side * 0.100F, amount);
		if (armsFree) {
			float leftReach = -1.78F + cycle * 0.34F - climb * 0.10F;
			float rightReach = -1.78F + other * 0.34F - climb * 0.10F;
			rotate(model.leftArm, leftReach, -side * 0.10F, -side * (0.18F + cycle * 0.045F), amount);
			rotate(model.rightArm, rightReach, -side * 0.10F, side * (0.18F + other * 0.045F), amount);
		}
	}

	/**
	 * `action` completes over 6 ticks of pose age. `kick` starts at sin(0.1π) ≈ 0.31, peaks at 1
	 * when action is about 0.44 and returns to 0 at the end. The amount is therefore scaled
	 * between 0.72 and 1.0. The side decides which leg makes the big 0.82 swing.
	 */
	private static void applyWallKickPose(
			PlayerModel<?> model,
			float amount,
			int wallSide,
			float poseAge,
			float intensity,
			boolean armsFree
	) {
		float action = Mth.clamp(poseAge / 6.0F, 0.0F, 1.0F);
		float kick = Mth.sin((0.10F + action * 0.90F) * Mth.PI);
		amount *= intensity * (0.72F + 0.28F * kick);
		if (amount <= 0.001F) return;
		float side = wallSide == 0 ? 1.0F : wallSide;
		rotate(model.body, -0.035F, -side * 0.045F, 0.0F, amount);
		rotate(model.leftLeg, (side > 0.0F ? 0.82F : -0.16F) * (0.70F + 0.30F * kick), side * 0.025F, -side * 0.100F, amount);
		rotate(model.rightLeg, (side > 0.0F ? -0.16F : 0.82F) * (0.70F + 0.30F * kick), side * 0.025F, side * 0.100F, amount);
		if (armsFree) {
			float release = -1.98F + 0.22F * action;
			rotate(model.leftArm, release, -side * 0.08F, -side * 0.18F, amount);
			rotate(model.rightArm, release, -side * 0.08F, side * 0.18F, amount);
		}
	}

	/**
	 * The vault runs over 8.5 ticks. `reach` ramps in during the first 34% of `t`, `release` ramps
	 * in from 56% to the end, and `arc` peaks at `t` = 0.5 (pose age 4.25).
	 */
	private static void applyVaultPose(
			PlayerModel<?> model,
			float amount,
			float poseAge,
			float intensity,
			boolean armsFree
	) {
		float t = Mth.clamp(poseAge / 8.5F, 0.0F, 1.0F);
		float arc = Mth.sin(t * Mth.PI);
		float reach = smoothstep(Mth.clamp(t / 0.34F, 0.0F, 1.0F));
		float release = smoothstep(Mth.clamp((t - 0.56F) / 0.44F, 0.0F, 1.0F));
		amount *= intensity;
		if (amount <= 0.001F) return;
		rotate(model.body, 0.055F + arc * 0.135F - release * 0.035F, 0.0F, 0.0F, amount);
		rotate(model.head, -0.035F - arc * 0.035F + release * 0.030F, 0.0F, 0.0F, amount);
		rotate(model.leftLeg, -0.18F - arc * 0.62F + release * 0.42F, 0.0F, -0.075F, amount);
		rotate(model.rightLeg, 0.12F + arc * 0.42F - release * 0.24F, 0.0F, 0.075F, amount);
		if (armsFree) {
			float handReach = -0.44F - reach * 0.62F + release * 0.48F;
			rotate(model.leftArm, handReach - arc * 0.080F, 0.0F, -0.130F, amount);
			rotate(model.rightArm, handReach - arc * 0.030F, 0.0F, 0.130F, amount);
		}
	}

	/**
	 * The intensity passed in is `descentScale`. `commit` smoothsteps to 1 over the first 4 ticks,
	 * deepening body pitch and arm reach as the fall settles.
	 */
	private static void applySlamPose(
			PlayerModel<?> model,
			float amount,
			float poseAge,
			float intensity,
			boolean armsFree
	) {
		amount *= intensity;
		if (amount <= 0.001F) return;
		float commit = smoothstep(Mth.clamp(poseAge / 4.0F, 0.0F, 1.0F));
		rotate(model.body, 0.045F + commit * 0.050F, 0.0F, 0.0F, amount);
		rotate(model.head, -0.070F - commit * 0.025F, 0.0F, 0.0F, amount);
		rotate(model.leftLeg, 0.095F + commit * 0.055F, 0.0F, -0.045F, amount);
		rotate(model.rightLeg, 0.025F + commit * 0.030F, 0.0F, 0.045F, amount);
		if (armsFree) {
			float reach = -0.32F - commit * 0.46F;
			rotate(model.leftArm, reach, -0.025F, -0.105F, amount);
			rotate(model.rightArm, reach, 0.025F, 0.105F, amount);
		}
	}

	private static void applyRollPose(
			PlayerModel<?> model,
			float amount,
			float rollPhase,
			float intensity,
			boolean armsFree
	) {
		amount *= intensity;
		if (amount <= 0.001F) return;
		// Clamping the roll phase to 9 ticks freezes the tuck pulse at sin(6.48) once a roll runs
		// longer, so the pose holds steady.
		float tuckPulse = 0.100F * Mth.sin(Mth.clamp(rollPhase, 0.0F, 9.0F) * 0.72F);
		float bodyPitch = 0.380F + tuckPulse;
		rotate(model.body, bodyPitch, 0.0F, 0.0F, amount);
		rotate(model.head, 0.200F, 0.0F, 0.0F, amount);
		rotate(model.leftLeg, 0.880F, 0.0F, -0.120F, amount);
		rotate(model.rightLeg, 0.880F, 0.0F, 0.120F, amount);
		if (armsFree) {
			rotate(model.leftArm, 1.020F, 0.0F, -0.300F, amount);
			rotate(model.rightArm, 1.020F, 0.0F, 0.300F, amount);
		}
	}

	/**
	 * The guard skips the pose on non-finite speeds. At the apex (vertical speed 0), `apex` is 1,
	 * `rise` is about 0.005 and `fall` is 0. The intensity is clamped to 0.76–1.18, and `arc` adds
	 * up to 10% at mid-pose.
	 */
	private static void applyLeapPose(
			PlayerModel<?> model,
			float amount,
			float poseAge,
			float intensity,
			float verticalSpeed,
			boolean armsFree
	) {
		if (!Float.isFinite(verticalSpeed) || !Float.isFinite(intensity)) return;
		float t = Mth.clamp(poseAge / 6.5F, 0.0F, 1.0F);
		float arc = Mth.sin(t * Mth.PI);
		float rise = smoothstep(Mth.clamp((verticalSpeed + 0.020F) / 0.50F, 0.0F, 1.0F));
		float fall = smoothstep(Mth.clamp((-verticalSpeed - 0.015F) / 0.52F, 0.0F, 1.0F));
		float apex = smoothstep(1.0F - Mth.clamp(Math.abs(verticalSpeed) / 0.220F, 0.0F, 1.0F));
		float speed = Mth.clamp(intensity, 0.76F, 1.18F);
		amount *= speed * (0.86F + arc * 0.10F);
		if (amount <= 0.001F) return;
		rotate(model.body, 0.050F + rise * 0.050F + apex * 0.030F - fall * 0.030F, 0.0F, 0.0F, amount);
		rotate(model.head, -0.025F - rise * 0.025F + fall * 0.035F, 0.0F, 0.0F, amount);
		rotate(model.leftLeg, -0.220F - rise * 0.340F - apex * 0.120F + fall * 0.340F, 0.0F, -0.055F, amount);
		rotate(model.rightLeg, 0.160F + rise * 0.220F - apex * 0.080F - fall * 0.220F, 0.0F, 0.055F, amount);
		if (armsFree) {
			float arms = -0.480F - rise * 0.300F - apex * 0.120F + fall * 0.280F;
			float spread = 0.130F + apex * 0.050F;
			rotate(model.leftArm, arms - arc * 0.035F, 0.0F, -spread, amount);
			rotate(model.rightArm, arms + arc * 0.035F, 0.0F, spread, amount);
		}
	}

	/**
	 * Stride amplitude grows with speed; for example, speed 1.0 gives 0.075 + 0.055 = 0.13 rad,
	 * added to one leg and subtracted from the other. The arms counter it at 72%. The rise, apex
	 * and fall terms match the leap pose but use slightly different thresholds.
	 */
	private static void applyMomentumHopPose(
			PlayerModel<?> model,
			float amount,
			float phase,
			float intensity,
			float verticalSpeed,
			boolean armsFree
	) {
		if (!Float.isFinite(verticalSpeed) || !Float.isFinite(intensity)) return;
		float rise = smoothstep(Mth.clamp((verticalSpeed + 0.020F) / 0.50F, 0.0F, 1.0F));
		float fall = smoothstep(Mth.clamp((-verticalSpeed - 0.010F) / 0.58F, 0.0F, 1.0F));
		float apex = smoothstep(1.0F - Mth.clamp(Math.abs(verticalSpeed) / 0.220F, 0.0F, 1.0F));
		float speed = Mth.clamp(intensity, 0.70F, 1.18F);
		float stride = Mth.sin(phase * 0.88F) * (0.075F + speed * 0.055F);
		amount *= speed * (0.78F + rise * 0.12F + apex * 0.07F + fall * 0.035F);
		if (amount <= 0.001F) return;
		rotate(model.body, 0.050F + rise * 0.050F + apex * 0.015F - fall * 0.025F, 0.0F, stride * 0.10F, amount);
		rotate(model.leftLeg, -0.250F - rise * 0.160F + apex * 0.070F + fall * 0.140F + stride, 0.0F, -0.042F, amount);
		rotate(model.rightLeg, 0.180F + rise * 0.055F + apex * 0.100F - fall * 0.160F - stride, 0.0F, 0.042F, amount);
		if (armsFree) {
			rotate(model.leftArm, -0.540F - rise * 0.180F - apex * 0.035F + fall * 0.120F - stride * 0.72F, 0.0F, -0.140F, amount);
			rotate(model.rightArm, -0.470F - rise * 0.130F - apex * 0.025F + fall * 0.100F + stride * 0.72F, 0.0F, 0.140F, amount);
		}
	}

	/**
	 * `pulse` swings between 0 and 1 with a period of 2π/0.42 ≈ 15 ticks of pose age. Arms get no
	 * intensity scaling, and the pose is skipped below weight 0.001.
	 */
	private static void applyEchoChargePose(
			PlayerModel<?> model,
			float amount,
			float poseAge,
			boolean armsFree
	) {
		if (amount <= 0.001F) return;
		float pulse = 0.5F + 0.5F * Mth.sin(poseAge * 0.42F);
		rotate(model.body, -0.025F - pulse * 0.018F, 0.0F, 0.0F, amount);
		if (armsFree) {
			rotate(model.leftArm, -0.660F - pulse * 0.100F, 0.180F, -0.220F, amount);
			rotate(model.rightArm, -0.660F - pulse * 0.100F, -0.180F, 0.220F, amount);
		}
	}

	/**
	 * Cubic ease with clamped input; 0.25 maps to 0.15625 and 0.5 to 0.5.
	 */
	private static float smoothstep(float value) {
		float t = Mth.clamp(value, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Squared free share of the model; skill poses at total weight 0.5 leave 0.25 of room for the
	 * energy overlays, and full occupancy leaves none.
	 */
	private static float energyOverlayRoom(PoseWeights weights) {
		float free = 1.0F - weights.occupied();
		return Mth.clamp(free * free, 0.0F, 1.0F);
	}

	/**
	 * `moving` saturates at horizontal speed 0.42; standing still shifts the pose toward a wider
	 * arm and leg stance, while `pulse` alternates the legs and arms.
	 */
	private static void applyOverdrivePose(
			PlayerModel<?> model,
			float amount,
			float phase,
			float horizontalSpeed,
			boolean armsFree
	) {
		if (amount <= 0.001F) return;
		float moving = Mth.clamp(horizontalSpeed / 0.42F, 0.0F, 1.0F);
		float still = 1.0F - moving;
		float pulse = Mth.sin(phase) * 0.030F;
		rotate(model.body, 0.030F + still * 0.020F, 0.0F, 0.0F, amount);
		rotate(model.head, -0.025F * still, 0.0F, 0.0F, amount);
		rotate(model.leftLeg, -0.025F - still * 0.070F + pulse * 0.180F, 0.0F, -0.045F - still * 0.030F, amount);
		rotate(model.rightLeg, 0.025F + still * 0.045F - pulse * 0.180F, 0.0F, 0.045F + still * 0.030F, amount);
		if (armsFree) {
			rotate(model.leftArm, -0.080F - still * 0.220F + pulse * 0.240F, 0.035F * still, -0.160F - still * 0.180F, amount);
			rotate(model.rightArm, -0.080F - still * 0.220F - pulse * 0.240F, -0.035F * still, 0.160F + still * 0.180F, amount);
		}
	}

	/**
	 * Same moving/still split as overdrive, with a slower pulse (0.72 of the phase) and a deeper
	 * forward arm reach when still.
	 */
	private static void applyFlowLockPose(
			PlayerModel<?> model,
			float amount,
			float phase,
			float horizontalSpeed,
			boolean armsFree
	) {
		if (amount <= 0.001F) return;
		float moving = Mth.clamp(horizontalSpeed / 0.42F, 0.0F, 1.0F);
		float still = 1.0F - moving;
		float pulse = Mth.sin(phase * 0.72F) * 0.022F;
		rotate(model.body, 0.045F + still * 0.045F, 0.0F, 0.0F, amount);
		rotate(model.head, -0.045F * still, 0.0F, 0.0F, amount);
		rotate(model.leftLeg, 0.025F + still * 0.100F + pulse * 0.150F, 0.0F, -0.055F - still * 0.025F, amount);
		rotate(model.rightLeg, 0.025F + still * 0.100F - pulse * 0.150F, 0.0F, 0.055F + still * 0.025F, amount);
		if (armsFree) {
			rotate(model.leftArm, -0.180F - still * 0.340F + pulse * 0.200F, 0.100F * still, -0.120F - still * 0.100F, amount);
			rotate(model.rightArm, -0.180F - still * 0.340F - pulse * 0.200F, -0.100F * still, 0.120F + still * 0.100F, amount);
		}
	}

	/**
	 * `NONE` contributes no weight and marks "no pose" in both slots of a track.
	 */
	private enum PoseKind {
		NONE,
		SLAM,
		ROLL,
		WALL_KICK,
		VAULT,
		DASH,
		WALL_RUN,
		WATER_RUN,
		KINETIC_LEAP,
		MOMENTUM_HOP,
		ECHO_CHARGE
	}

	/**
	 * Immutable blend of at most two poses, built by `compose`. Each field is clamped to 0..1 when
	 * added, and the fields sum to at most 1 when built by `compose`.
	 */
	private record PoseWeights(
			float slam,
			float roll,
			float wallKick,
			float vault,
			float dash,
			float wall,
			float water,
			float leap,
			float hop,
			float echo
	) {
		/**
		 * The previous pose is dropped once `t` reaches 0.999 or when it equals the current pose.
		 * For example, a transition of 0.25 gives `t` = 0.15625, so the current pose gets 0.156
		 * and the previous pose 0.844.
		 */
		private static PoseWeights compose(PoseTrack track) {
			float t = smoothstep(track.transition);
			PoseWeights result = empty();
			// The outgoing pose fades out while the incoming pose fades in.
			if (track.previousPose != PoseKind.NONE
					&& track.previousPose != track.currentPose
					&& t < 0.999F) {
				result = result.with(track.previousPose, 1.0F - t);
			}
			if (track.currentPose != PoseKind.NONE) {
				result = result.with(track.currentPose, t);
			}
			return result;
		}

		private static PoseWeights empty() {
			return new PoseWeights(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		}

		/**
		 * Returns a new record with one field raised by the clamped weight; `NONE` returns this
		 * record unchanged.
		 */
		private PoseWeights with(PoseKind kind, float weight) {
			float w = Mth.clamp(weight, 0.0F, 1.0F);
			return switch (kind) {
				case SLAM -> new PoseWeights(slam + w, roll, wallKick, vault, dash, wall, water, leap, hop, echo);
				case ROLL -> new PoseWeights(slam, roll + w, wallKick, vault, dash, wall, water, leap, hop, echo);
				case WALL_KICK -> new PoseWeights(slam, roll, wallKick + w, vault, dash, wall, water, leap, hop, echo);
				case VAULT -> new PoseWeights(slam, roll, wallKick, vault + w, dash, wall, water, leap, hop, echo);
				case DASH -> new PoseWeights(slam, roll, wallKick, vault, dash + w, wall, water, leap, hop, echo);
				case WALL_RUN -> new PoseWeights(slam, roll, wallKick, vault, dash, wall + w, water, leap, hop, echo);
				case WATER_RUN -> new PoseWeights(slam, roll, wallKick, vault, dash, wall, water + w, leap, hop, echo);
				case KINETIC_LEAP -> new PoseWeights(slam, roll, wallKick, vault, dash, wall, water, leap + w, hop, echo);
				case MOMENTUM_HOP -> new PoseWeights(slam, roll, wallKick, vault, dash, wall, water, leap, hop + w, echo);
				case ECHO_CHARGE -> new PoseWeights(slam, roll, wallKick, vault, dash, wall, water, leap, hop, echo + w);
				case NONE -> this;
			};
		}

		private float maxWeight() {
			return Math.max(slam, Math.max(roll, Math.max(wallKick, Math.max(vault,
					Math.max(dash, Math.max(wall, Math.max(water, Math.max(leap, Math.max(hop, echo)))))))));
		}

		/**
		 * Ties go to the first name in the order checked here; a maximum below 0.01 reports
		 * Vanilla.
		 */
		private String dominantName() {
			float max = maxWeight();
			if (max < 0.01F) return "vanilla";
			if (slam == max) return "slam";
			if (roll == max) return "roll";
			if (wallKick == max) return "wall_kick";
			if (vault == max) return "vault";
			if (dash == max) return "dash";
			if (wall == max) return "wall_run";
			if (water == max) return "water_run";
			if (leap == max) return "kinetic_leap";
			if (hop == max) return "momentum_hop";
			return "echo_charge";
		}

		private String compact() {
			return String.format(Locale.ROOT,
					"S%.3f,R%.3f,WK%.3f,V%.3f,D%.3f,W%.3f,WR%.3f,L%.3f,H%.3f,E%.3f",
					slam, roll, wallKick, vault, dash, wall, water, leap, hop, echo);
		}

		/**
		 * Clamped so that two overlapping poses can never report more than full occupancy.
		 */
		private float occupied() {
			return Mth.clamp(slam + roll + wallKick + vault + dash + wall + water + leap + hop + echo, 0.0F, 1.0F);
		}
	}

	/**
	 * Mutable blend and phase state for one entity, advanced once per rendered frame by `update`.
	 */
	private static final class PoseTrack {
		private PoseKind currentPose = PoseKind.NONE;
		private PoseKind previousPose = PoseKind.NONE;
		// A settled idle track must not keep a previous pose artificially half-mixed.
		private float transition = 1.0F;
		/**
		 * Ticks since the current pose was selected; reset to 0 on every pose change.
		 */
		private float poseAge;
		private float previousPoseAge;
		private float overdrive;
		private float flowLock;
		private float energyPhase;
		private float horizontalSpeed;
		private float verticalSpeed;
		private float rollPhase;
		private float climbPhase;
		private float travelPhase;
		private float waterPhase;
		/**
		 * Starts at +1 and keeps the last non-zero side the snapshot reported.
		 */
		private int wallSide = 1;
		/**
		 * NaN marks "never updated", which makes the first `dt` 0.
		 */
		private float lastAge = Float.NaN;
		/**
		 * Masked flags are never negative, so this start value makes the first transition log
		 * always fire.
		 */
		private int lastLoggedFlags = Integer.MIN_VALUE;
		private boolean lastSoftStale;
		private float lastDetailedLogAge = Float.NaN;
		private int lastDetailedFlags = Integer.MIN_VALUE;
		/**
		 * Out of the 0–4 bucket range, so the first active frame always counts as a weight change.
		 */
		private int lastDetailedWeightBucket = -1;
		private int detailedFrameCount;

		/**
		 * `dt` is 0 on the first call and 1 when the age is non-finite, runs backwards or jumps
		 * more than 20 ticks; otherwise it is the real age step (100.0 to 100.5 gives 0.5). The
		 * phases only advance for positive `dt`.
		 */
		private void update(ResonanceClientState.Snapshot snapshot, float ageInTicks, boolean poweredAirborne) {
			float dt = Float.isNaN(lastAge) ? 0.0F : ageInTicks - lastAge;
			if (!Float.isFinite(dt) || dt < 0.0F || dt > 20.0F) {
				dt = 1.0F;
			}
			dt = Mth.clamp(dt, 0.0F, 20.0F);
			lastAge = ageInTicks;
			horizontalSpeed = finiteClamp(snapshot.horizontalSpeed(), 0.0F, 3.0F);
			verticalSpeed = finiteClamp(snapshot.verticalSpeed(), -3.0F, 3.0F);
			// Exponential easing; one full tick moves a value about 38% of the way to its target
			// (1 − e^−0.48 ≈ 0.381).
			overdrive = approach(overdrive, snapshot.has(ResonanceClientState.FLAG_OVERDRIVE) ? 1.0F : 0.0F, blendAlpha(0.48F, dt));
			flowLock = approach(flowLock, snapshot.has(ResonanceClientState.FLAG_FLOW_LOCK) ? 1.0F : 0.0F, blendAlpha(0.48F, dt));
			if (dt > 0.0F) {
				if (overdrive > 0.005F || flowLock > 0.005F
						|| snapshot.has(ResonanceClientState.FLAG_OVERDRIVE)
						|| snapshot.has(ResonanceClientState.FLAG_FLOW_LOCK)) {
					// The phases wrap by 2π once they pass several turns, which keeps floats
					// precise without changing any sine value.
					energyPhase += dt * 0.190F;
					if (Math.abs(energyPhase) > Mth.TWO_PI * 8.0F) {
						energyPhase %= Mth.TWO_PI;
					}
				}
				// Travel phase advances with speed; 0.3 blocks per tick for one tick adds 1.725
				// rad.
				travelPhase += horizontalSpeed * dt * 5.75F;
				if (Math.abs(travelPhase) > Mth.TWO_PI * 16.0F) {
					travelPhase %= Mth.TWO_PI;
				}
				if (currentPose == PoseKind.WATER_RUN
						|| previousPose == PoseKind.WATER_RUN
						|| snapshot.has(ResonanceClientState.FLAG_SURFACE_WATER)) {
					waterPhase += horizontalSpeed * dt * 1.12F;
					if (Math.abs(waterPhase) > Mth.TWO_PI * 12.0F) {
						waterPhase %= Mth.TWO_PI;
					}
				}
			}
			PoseKind desired = selectPose(snapshot, poweredAirborne);
			if (desired != currentPose) {
				// A pose still under half blended does not become the outgoing pose. Suppose A→B
				// reaches transition 0.3 when C is selected: A stays as the previous pose and
				// fades into C, dropping B. If the previous pose is `NONE`, the current one is
				// used.
				PoseKind outgoing = transition < 0.50F ? previousPose : currentPose;
				if (outgoing == PoseKind.NONE) {
					outgoing = currentPose;
				}
				previousPose = outgoing;
				previousPoseAge = poseAge;
				currentPose = desired;
				poseAge = 0.0F;
				transition = 0.0F;
			} else {
				poseAge += dt;
			}
			// The duration comes from the current pair each frame. A 0.75-tick target finishes
			// within one tick-long frame, since 1/0.75 exceeds 1.
			float transitionTicks = transitionTicks(previousPose, currentPose);
			if (transitionTicks <= 0.01F) {
				transition = 1.0F;
			} else {
				transition = Mth.clamp(transition + dt / transitionTicks, 0.0F, 1.0F);
			}
			if (transition >= 0.999F) {
				// Clearing the finished previous pose lets `isSettled` become true and stops
				// `compose` from mixing it.
				previousPose = PoseKind.NONE;
			}
			if (currentPose == PoseKind.WALL_RUN || previousPose == PoseKind.WALL_RUN) {
				climbPhase += verticalSpeed * dt * 6.0F;
				if (Math.abs(climbPhase) > Mth.TWO_PI * 8.0F) {
					climbPhase %= Mth.TWO_PI;
				}
			} else {
				// Climb phase only runs while wall running is part of the blend, and starts from 0
				// on each new wall run.
				climbPhase = 0.0F;
			}
			// While a roll fades out as the previous pose, `rollPhase` keeps its last value so the
			// tuck pulse does not jump.
			if (currentPose == PoseKind.ROLL) {
				rollPhase = poseAge;
			} else if (previousPose != PoseKind.ROLL) {
				rollPhase = 0.0F;
			}
			if (snapshot.wallSide() != 0) {
				wallSide = snapshot.wallSide();
			}
		}

		/**
		 * Priority order: the first matching flag wins, so a slam overrides a simultaneous roll or
		 * dash. Momentum hop ranks above echo charge but below every flagged movement pose.
		 */
		private static PoseKind selectPose(ResonanceClientState.Snapshot snapshot, boolean poweredAirborne) {
			if (snapshot.has(ResonanceClientState.FLAG_KINETIC_SLAM)) return PoseKind.SLAM;
			if (snapshot.has(ResonanceClientState.FLAG_KINETIC_ROLL)) return PoseKind.ROLL;
			if (snapshot.has(ResonanceClientState.FLAG_WALL_KICK)) return PoseKind.WALL_KICK;
			if (snapshot.has(ResonanceClientState.FLAG_VAULT)) return PoseKind.VAULT;
			if (snapshot.has(ResonanceClientState.FLAG_DASH)) return PoseKind.DASH;
			if (snapshot.has(ResonanceClientState.FLAG_WALL_RUN)) return PoseKind.WALL_RUN;
			if (snapshot.has(ResonanceClientState.FLAG_SURFACE_WATER)) return PoseKind.WATER_RUN;
			if (snapshot.has(ResonanceClientState.FLAG_KINETIC_LEAP)) return PoseKind.KINETIC_LEAP;
			if (poweredAirborne) return PoseKind.MOMENTUM_HOP;
			if (snapshot.has(ResonanceClientState.FLAG_ECHO_CHARGING)) return PoseKind.ECHO_CHARGE;
			return PoseKind.NONE;
		}

		/**
		 * Duration depends only on the target pose, except that `NONE` to `NONE` is instant;
		 * fading back to no pose takes 1.10 ticks.
		 */
		private static float transitionTicks(PoseKind from, PoseKind to) {
			if (from == PoseKind.NONE && to == PoseKind.NONE) return 0.0F;
			if (to == PoseKind.ROLL || to == PoseKind.WALL_KICK || to == PoseKind.DASH || to == PoseKind.SLAM) {
				return 0.75F;
			}
			if (to == PoseKind.WALL_RUN || to == PoseKind.WATER_RUN) {
				return 1.35F;
			}
			if (to == PoseKind.ECHO_CHARGE) {
				return 1.50F;
			}
			if (to == PoseKind.NONE) {
				return 1.10F;
			}
			return 0.95F;
		}

		/**
		 * Non-finite speeds become 0 rather than a clamp bound.
		 */
		private static float finiteClamp(float value, float min, float max) {
			return Float.isFinite(value) ? Mth.clamp(value, min, max) : 0.0F;
		}

		/**
		 * Resets the blend, speeds and phases, but keeps `wallSide`, `lastAge` and the log
		 * markers, so the next update still computes a normal `dt`.
		 */
		private void releaseImmediately() {
			currentPose = previousPose = PoseKind.NONE;
			transition = 1.0F;
			previousPoseAge = 0.0F;
			poseAge = 0.0F;
			verticalSpeed = 0.0F;
			horizontalSpeed = 0.0F;
			flowLock = 0.0F;
			overdrive = 0.0F;
			energyPhase = 0.0F;
			waterPhase = 0.0F;
			travelPhase = 0.0F;
			climbPhase = 0.0F;
			rollPhase = 0.0F;
		}

		private void logTransition(Player player, ResonanceClientState.Snapshot snapshot) {
			// Only bits inside `ANIMATION_MASK` are compared, so changes in other snapshot bits do
			// not trigger a log.
			int current = snapshot.flags() & ANIMATION_MASK;
			if (current == lastLoggedFlags) return;
			lastLoggedFlags = current;
			// Logged at debug level so busy scenes do not flood the log.
			RenvaTroMod.LOGGER.debug(
					"[ResonanceTelemetry] POSE_STATE player={} entityId={} flags={} wallSide={} hSpeed={} vSpeed={} pieces={}",
					player.getScoreboardName(),
					player.getId(),
					current,
					snapshot.wallSide(),
					snapshot.horizontalSpeed(),
					snapshot.verticalSpeed(),
					snapshot.pieces()
			);
		}

		private void logRecoveryState(Player player, boolean softStale) {
			// Edge-triggered: logs only when the soft-stale state flips.
			if (softStale == lastSoftStale) return;
			lastSoftStale = softStale;
			RenvaTroMod.LOGGER.debug(
					"[ResonanceTelemetry] POSE_RECOVERY player={} entityId={} state={}",
					player.getScoreboardName(),
					player.getId(),
					softStale ? "soft_stale_fade" : "fresh_sync"
			);
		}

		private void logDetailedPose(
				Player player,
				ResonanceClientState.Snapshot snapshot,
				PoseWeights weights,
				PlayerModel<?> model,
				ModelFrame vanilla,
				float ageInTicks,
				float limbSwing,
				float limbSwingAmount,
				float phase,
				float speedScale,
				float descentScale,
				boolean armsFree
		) {
			// Detailed telemetry is written only for the local player's own model.
			if (Minecraft.getInstance().player != player) {
				return;
			}
			int currentFlags = snapshot.flags() & ANIMATION_MASK;
			float maxWeight = weights.maxWeight();
			// Quarters of the maximum weight; 0.6 gives floor(2.4001) = 2, and the small epsilon
			// keeps exact quarters such as 0.5 from falling into the bucket below.
			int weightBucket = Mth.clamp((int) Math.floor(maxWeight * 4.0F + 0.0001F), 0, 4);
			boolean active = currentFlags != 0 || maxWeight > 0.01F || !isSettled();
			boolean stateChange = currentFlags != lastDetailedFlags;
			boolean weightChange = active && weightBucket != lastDetailedWeightBucket;
			// An age lower than at the last log means the render clock restarted, which forces a
			// new entry.
			boolean clockReset = !Float.isNaN(lastDetailedLogAge) && ageInTicks < lastDetailedLogAge;
			float since = Float.isNaN(lastDetailedLogAge) ? Float.POSITIVE_INFINITY : ageInTicks - lastDetailedLogAge;
			boolean periodicActive = active && since >= 10.0F;
			// Idle players who still report pieces get a baseline entry at most every 40 ticks;
			// active poses log at least every 10.
			boolean idleBaseline = !active && snapshot.pieces() > 0 && since >= 40.0F;
			if (!stateChange && !weightChange && !clockReset && !periodicActive && !idleBaseline) {
				return;
			}
			// The markers update only when a line is actually written, so the intervals are
			// measured between logged frames.
			lastDetailedLogAge = ageInTicks;
			lastDetailedFlags = currentFlags;
			lastDetailedWeightBucket = weightBucket;
			detailedFrameCount++;
			if (!detailedTelemetryHeaderLogged) {
				detailedTelemetryHeaderLogged = true;
				RenvaTroMod.LOGGER.info(
						"[ResonancePoseTelemetry] SCHEMA version={} coords=PlayerModelLocal units=model_pixels axisX=player_left axisY=down axisZ=backward forwardAxis=-Z blocksPerPixel=0.0625 armDistalY=10px legDistalY=12px profilerSection=renvatro:resonance_pose",
						TELEMETRY_SCHEMA
				);
			}
			RenvaTroMod.LOGGER.info(
					"[ResonancePoseTelemetry] FRAME_V20 entityId={} frame={} tick={} age={} poseAge={} pose={} flags={} weights={} weightMax={} overdriveWeight={} flowLockWeight={} energyPhase={} waterPhase={} rootPitch={} energyRoom={} wallSide={} armsFree={} limbSwing={} limbAmount={} phase={} hSpeed={} vSpeed={} speedScale={} descentScale={} charge={} flow={} combo={} worldPos=({},{},{}) worldDelta=({},{},{}) yaw={} pitch={} {} {} {} {} {} {}",
					player.getId(),
					detailedFrameCount,
					player.tickCount,
					fmt(ageInTicks),
					fmt(poseAge),
					displayPoseName(weights),
					currentFlags,
					weights.compact(),
					fmt(maxWeight),
					fmt(overdrive),
					fmt(flowLock),
					fmt(energyPhase),
					fmt(waterPhase),
					fmt(rootPitchDegrees(player.getId())),
					fmt(energyOverlayRoom(weights)),
					snapshot.wallSide(),
					armsFree,
					fmt(limbSwing),
					fmt(limbSwingAmount),
					fmt(phase),
					fmt(snapshot.horizontalSpeed()),
					fmt(snapshot.verticalSpeed()),
					fmt(speedScale),
					fmt(descentScale),
					fmt(snapshot.charge()),
					fmt(snapshot.flow()),
					snapshot.combo(),
					fmt(player.getX()),
					fmt(player.getY()),
					fmt(player.getZ()),
					fmt(player.getDeltaMovement().x),
					fmt(player.getDeltaMovement().y),
					fmt(player.getDeltaMovement().z),
					fmt(player.getYRot()),
					fmt(player.getXRot()),
					compactCorePart("head", vanilla.head, model.head),
					compactCorePart("body", vanilla.body, model.body),
					compactPart("leftArm", vanilla.leftArm, model.leftArm, 10.0F),
					compactPart("rightArm", vanilla.rightArm, model.rightArm, 10.0F),
					compactPart("leftLeg", vanilla.leftLeg, model.leftLeg, 12.0F),
					compactPart("rightLeg", vanilla.rightLeg, model.rightLeg, 12.0F)
			);
		}

		/**
		 * `Locale.ROOT` keeps the decimal separator a dot regardless of the system locale.
		 */
		private static String fmt(double value) {
			return String.format(Locale.ROOT, "%.4f", value);
		}

		/**
		 * Skill poses take precedence; the energy overlays are named only when no pose weight
		 * exceeds 0.01.
		 */
		private String displayPoseName(PoseWeights weights) {
			if (weights.maxWeight() > 0.01F) return weights.dominantName();
			if (flowLock > 0.05F) return "flow_lock";
			if (overdrive > 0.05F) return "overdrive";
			return "vanilla";
		}

		/**
		 * Requires no current or previous pose, a finished transition and both energy overlays
		 * faded below 0.01.
		 */
		private boolean isSettled() {
			return currentPose == PoseKind.NONE
					&& previousPose == PoseKind.NONE
					&& transition >= 0.999F
					&& overdrive < 0.01F
					&& flowLock < 0.01F;
		}
	}

	/**
	 * Fractional part of the render age, for example 0.75 for 12.75; non-finite input gives 0.
	 */
	private static float renderPartialTick(float ageInTicks) {
		if (!Float.isFinite(ageInTicks)) {
			return 0.0F;
		}
		float floor = (float) Math.floor(ageInTicks);
		return Mth.clamp(ageInTicks - floor, 0.0F, 1.0F);
	}

	private static void logCompatibilityOnce() {
		if (compatibilityLogged) return;
		compatibilityLogged = true;
		// Looks up a class file by resource path without loading it, and only records whether it
		// is present.
		boolean aetherPresent = ResonancePoseController.class.getClassLoader()
				.getResource("com/aetherteam/aether/client/renderer/accessory/GlovesRenderer.class") != null;
		RenvaTroMod.LOGGER.info(
				"[ResonanceTelemetry] RENDER_COMPAT aetherPresent={} strategy=player_model_tail firstPersonPose=false firstPersonContext=explicit motionWeighted=true posePriority=true rootCarry=renderer_only gaitAttenuation=true sanityRollback=true",
				aetherPresent
		);
	}

	/**
	 * Covers only the six core parts; the outer layers are recomputed by copying after each
	 * subtraction.
	 */
	private record ModelDelta(
			PartDelta head,
			PartDelta body,
			PartDelta leftArm,
			PartDelta rightArm,
			PartDelta leftLeg,
			PartDelta rightLeg
	) {
		private static ModelDelta between(ModelFrame before, PlayerModel<?> after) {
			return new ModelDelta(
					PartDelta.between(before.head, after.head),
					PartDelta.between(before.body, after.body),
					PartDelta.between(before.leftArm, after.leftArm),
					PartDelta.between(before.rightArm, after.rightArm),
					PartDelta.between(before.leftLeg, after.leftLeg),
					PartDelta.between(before.rightLeg, after.rightLeg)
			);
		}

		/**
		 * Subtraction rather than restoring a snapshot keeps any change another source made to the
		 * parts after this layer ran.
		 */
		private void removeFrom(PlayerModel<?> model) {
			head.removeFrom(model.head);
			body.removeFrom(model.body);
			leftArm.removeFrom(model.leftArm);
			rightArm.removeFrom(model.rightArm);
			leftLeg.removeFrom(model.leftLeg);
			rightLeg.removeFrom(model.rightLeg);
			model.hat.copyFrom(model.head);
			model.leftSleeve.copyFrom(model.leftArm);
			model.rightSleeve.copyFrom(model.rightArm);
			model.leftPants.copyFrom(model.leftLeg);
			model.rightPants.copyFrom(model.rightLeg);
			model.jacket.copyFrom(model.body);
		}

		/**
		 * A per-component tolerance of 1e-6 treats float rounding noise as no change.
		 */
		private boolean isZero() {
			return head.isZero()
					&& body.isZero()
					&& leftArm.isZero()
					&& rightArm.isZero()
					&& leftLeg.isZero()
					&& rightLeg.isZero();
		}
	}

	private record PartDelta(float x, float y, float z, float xRot, float yRot, float zRot) {
		private static PartDelta between(PartFrame before, ModelPart after) {
			return new PartDelta(
					after.x - before.x,
					after.y - before.y,
					after.z - before.z,
					after.xRot - before.xRot,
					after.yRot - before.yRot,
					after.zRot - before.zRot
			);
		}

		/**
		 * The exact inverse of the recorded difference, applied to position and rotation alike.
		 */
		private void removeFrom(ModelPart part) {
			part.x -= x;
			part.y -= y;
			part.z -= z;
			part.xRot -= xRot;
			part.yRot -= yRot;
			part.zRot -= zRot;
		}

		private boolean isZero() {
			float eps = 0.000001F;
			return Math.abs(x) < eps
					&& Math.abs(y) < eps
					&& Math.abs(z) < eps
					&& Math.abs(xRot) < eps
					&& Math.abs(yRot) < eps
					&& Math.abs(zRot) < eps;
		}
	}

	private record ModelFrame(
			PartFrame head,
			PartFrame body,
			PartFrame leftArm,
			PartFrame rightArm,
			PartFrame leftLeg,
			PartFrame rightLeg
	) {
		private static ModelFrame capture(PlayerModel<?> model) {
			return new ModelFrame(
					PartFrame.capture(model.head),
					PartFrame.capture(model.body),
					PartFrame.capture(model.leftArm),
					PartFrame.capture(model.rightArm),
					PartFrame.capture(model.leftLeg),
					PartFrame.capture(model.rightLeg)
			);
		}

		/**
		 * Outer layers are not touched here; callers copy them from the restored parts.
		 */
		private void restore(PlayerModel<?> model) {
			head.restore(model.head);
			body.restore(model.body);
			leftArm.restore(model.leftArm);
			rightArm.restore(model.rightArm);
			leftLeg.restore(model.leftLeg);
			rightLeg.restore(model.rightLeg);
		}
	}

	private record PartFrame(float x, float y, float z, float xRot, float yRot, float zRot) {
		private static PartFrame capture(ModelPart part) {
			return new PartFrame(part.x, part.y, part.z, part.xRot, part.yRot, part.zRot);
		}

		private void restore(ModelPart part) {
			part.x = x;
			part.y = y;
			part.z = z;
			part.xRot = xRot;
			part.yRot = yRot;
			part.zRot = zRot;
		}
	}

	private static boolean isSanePose(PlayerModel<?> model, ModelFrame vanilla) {
		// Head and body pivots may move 6 model pixels from Vanilla, while limbs may move 12.
		// Rotations are bounded at 2.8 rad, except the body at 1.6 rad.
		return sanePart(model.head, vanilla.head, 6.0F, 2.80F)
				&& sanePart(model.body, vanilla.body, 6.0F, 1.60F)
				&& sanePart(model.leftArm, vanilla.leftArm, 12.0F, 2.80F)
				&& sanePart(model.rightArm, vanilla.rightArm, 12.0F, 2.80F)
				&& sanePart(model.leftLeg, vanilla.leftLeg, 12.0F, 2.80F)
				&& sanePart(model.rightLeg, vanilla.rightLeg, 12.0F, 2.80F);
	}

	private static boolean sanePart(ModelPart part, PartFrame vanilla, float maxPivotDelta, float maxRotationDelta) {
		// Non-finite values fail before any bound is compared, since NaN comparisons would
		// otherwise pass as false.
		if (!Float.isFinite(part.x) || !Float.isFinite(part.y) || !Float.isFinite(part.z)
				|| !Float.isFinite(part.xRot) || !Float.isFinite(part.yRot) || !Float.isFinite(part.zRot)) {
			return false;
		}
		return Math.abs(part.x - vanilla.x) <= maxPivotDelta
				&& Math.abs(part.y - vanilla.y) <= maxPivotDelta
				&& Math.abs(part.z - vanilla.z) <= maxPivotDelta
				&& Math.abs(part.xRot - vanilla.xRot) <= maxRotationDelta
				&& Math.abs(part.yRot - vanilla.yRot) <= maxRotationDelta
				&& Math.abs(part.zRot - vanilla.zRot) <= maxRotationDelta;
	}

	/**
	 * Additive and weighted: a base of 0.5 rad at amount 0.4 adds 0.2 rad.
	 */
	private static void rotate(ModelPart part, float x, float y, float z, float amount) {
		part.xRot += x * amount;
		part.yRot += y * amount;
		part.zRot += z * amount;
	}

	/**
	 * Frame-rate independent, because (1 − α(a))(1 − α(b)) = 1 − α(a + b). Two half-tick steps
	 * therefore blend the same as one full tick.
	 */
	private static float blendAlpha(float rate, float dt) {
		return 1.0F - (float) Math.exp(-rate * dt);
	}

	/**
	 * Alpha is clamped, so a value never overshoots its target.
	 */
	private static float approach(float current, float target, float alpha) {
		return current + (target - current) * Mth.clamp(alpha, 0.0F, 1.0F);
	}

	private record PartPoint(float x, float y, float z) {
	}

	/**
	 * Rotates the point (0, `distalY`, 0) about X, then Y, then Z, and adds the pivot. With all
	 * rotations at 0, the result is the pivot moved `distalY` pixels along +Y.
	 */
	private static PartPoint limbEndpoint(ModelPart part, float distalY) {
		float lx = 0.0F;
		float ly = distalY;
		float lz = 0.0F;

		float cosX = Mth.cos(part.xRot);
		float sinX = Mth.sin(part.xRot);
		float rx = lx;
		float ry = cosX * ly - sinX * lz;
		float rz = sinX * ly + cosX * lz;

		float cosY = Mth.cos(part.yRot);
		float sinY = Mth.sin(part.yRot);
		float yx = cosY * rx + sinY * rz;
		float yy = ry;
		float yz = -sinY * rx + cosY * rz;

		float cosZ = Mth.cos(part.zRot);
		float sinZ = Mth.sin(part.zRot);
		return new PartPoint(
				part.x + cosZ * yx - sinZ * yy,
				part.y + sinZ * yx + cosZ * yy,
				part.z + yz
		);
	}

	/**
	 * Rotations are logged in degrees; the endpoint is also given in blocks by dividing model
	 * pixels by 16.
	 */
	private static String compactPart(String name, PartFrame before, ModelPart after, float distalY) {
		PartPoint end = limbEndpoint(after, distalY);
		return String.format(
				Locale.ROOT,
				"%s{inP=(%.3f,%.3f,%.3f),inR=(%.2f,%.2f,%.2f),P=(%.3f,%.3f,%.3f),R=(%.2f,%.2f,%.2f),dP=(%.3f,%.3f,%.3f),end=(%.3f,%.3f,%.3f),endBlocks=(%.4f,%.4f,%.4f)}",
				name,
				before.x, before.y, before.z,
				Math.toDegrees(before.xRot), Math.toDegrees(before.yRot), Math.toDegrees(before.zRot),
				after.x, after.y, after.z,
				Math.toDegrees(after.xRot), Math.toDegrees(after.yRot), Math.toDegrees(after.zRot),
				after.x - before.x, after.y - before.y, after.z - before.z,
				end.x, end.y, end.z,
				end.x / 16.0F, end.y / 16.0F, end.z / 16.0F
		);
	}

	/** Compact head/body transcript without a limb endpoint. */
	private static String compactCorePart(String name, PartFrame before, ModelPart after) {
		return String.format(
				Locale.ROOT,
				"%s{inP=(%.3f,%.3f,%.3f),inR=(%.2f,%.2f,%.2f),P=(%.3f,%.3f,%.3f),R=(%.2f,%.2f,%.2f)}",
				name,
				before.x, before.y, before.z,
				Math.toDegrees(before.xRot), Math.toDegrees(before.yRot), Math.toDegrees(before.zRot),
				after.x, after.y, after.z,
				Math.toDegrees(after.xRot), Math.toDegrees(after.yRot), Math.toDegrees(after.zRot)
		);
	}

	/**
	 * Same outer-layer sync as in `apply` and `ModelDelta.removeFrom`, used after a sanity
	 * rollback.
	 */
	private static void copyOuterLayers(PlayerModel<?> model) {
		model.hat.copyFrom(model.head);
		model.leftSleeve.copyFrom(model.leftArm);
		model.rightSleeve.copyFrom(model.rightArm);
		model.leftPants.copyFrom(model.leftLeg);
		model.rightPants.copyFrom(model.rightLeg);
		model.jacket.copyFrom(model.body);
	}
}

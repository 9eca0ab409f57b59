package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.renvatro.network.WallJumpPayload;

/**
 * Job 8: the movement techniques of a full set. The stand-in has no physics, so each step sets the
 * player as the game would have it on that tick, runs the tick (or posts the jump) and checks the
 * mod's effect. Difficulty is Normal: Flow gains x0.45, Resonance gains x0.40. Yaw 0 faces +Z.
 */
class MovementTest {
    /**
     * The expected motions and charges are rounded to five decimals.
     */
    private static final double EPS = 1.0E-4;

    @Test
    void sprintJumpHopsWithoutChargeAndLeapsWithIt() {
        // 5 charge is under the 10 a leap needs.
        ServerPlayer p = wearer(TestGame.fresh(), 5.0);
        p.setSprinting(true);
        // jumpFromGround gives (0, 0.42, 0.2). Under 10 charge no leap: hop momentum adds
        // perHopCap = (0.12 + 0.05 * 0.05) * 0.88 = 0.1078 along the look, free of charge.
        p.jumpFromGround();
        // Forward 0.2 from the jump plus 0.1078 of hop momentum gives 0.3078.
        assertMotion(p, 0.0, 0.42, 0.3078);
        assertEquals(1, (int) TestGame.get(p, "hopChain"));
        assertEquals(5.0, (double) TestGame.get(p, "charge"), EPS);

        // With 50 charge the leap adds 0.125 + 0.5 * 0.03 = 0.14, lifts to 0.47 and costs 6.
        TestGame.set(p, "charge", 50.0);
        // Motion is cleared so the leap is measured from a bare jump: 0.2 + 0.14 = 0.34, with no
        // hop momentum added.
        p.setDeltaMovement(Vec3.ZERO);
        p.jumpFromGround();
        assertMotion(p, 0.0, 0.47, 0.34);
        assertEquals(44.0, (double) TestGame.get(p, "charge"), EPS);
        assertEquals(10, (int) TestGame.get(p, "leapCooldown"));
    }

    @Test
    void sprintSneakDashesUpToTheFlowCap() {
        GameHost host = TestGame.fresh();
        ServerPlayer p = runner(host, 0.28);
        p.setShiftKeyDown(true);
        // The dash is started from the ground.
        p.setOnGround(true);
        host.tick(1);
        // Running adds Flow (0.272 + 0.0308) * 0.45 = 0.13626 first. The impulse 0.78 + Flow/650
        // on top of 0.28 passes the cap 1.05 + Flow/500 = 1.05027; lift 0.075.
        assertMotion(p, 0.0, 0.075, 1.05027);
        // 50 + Flow feed 0.01223 - 18 * (1 - 0.13626 * 0.0028).
        assertEquals(32.0191, (double) TestGame.get(p, "charge"), EPS);
        assertEquals(24, (int) TestGame.get(p, "dashCooldown"));
    }

    @Test
    void fallingSneakLookingDownSlams() {
        GameHost host = TestGame.fresh();
        ServerPlayer p = wearer(host, 50.0);
        p.setPos(0.5, 70.0, 0.5);
        p.setOnGround(false);
        // A positive pitch looks down; 60 degrees is steep enough for a slam.
        p.setXRot(60.0F);
        // The player is already falling at 0.5 per tick.
        p.setDeltaMovement(0.0, -0.5, 0.0);
        p.setShiftKeyDown(true);
        host.tick(1);
        // Forced down to -1.28; 50 - idle decay 0.035 - cost 12.
        assertMotion(p, 0.0, -1.28, 0.0);
        assertTrue((boolean) TestGame.get(p, "slamActive"));
        // 50 - 0.035 - 12 = 37.965.
        assertEquals(37.965, (double) TestGame.get(p, "charge"), EPS);
        assertEquals(32, (int) TestGame.get(p, "slamCooldown"));
    }

    @Test
    void sprintGetsStrideAssistThenVaultsAStepAndFullFlowLocks() {
        GameHost host = TestGame.fresh();
        ServerPlayer p = runner(host, 0.28);
        p.setOnGround(true);
        // 99 sits just under the 99.5 lock line, so the vault's chain gain crosses it.
        TestGame.set(p, "flow", 99.0);
        host.tick(1);
        // Flow 99 - decay 0.42 + run 0.13626 = 98.71626; charge 50.17784. Stride assist
        // 0.014 * (0.45 + 50.17784/180) * (1 + 98.71626/230) = 0.01458, under the 0.5787 cap.
        assertMotion(p, 0.0, 0.0, 0.29458);

        // A one-block step ahead: ground vault at the floor speed 0.59 and lift 0.50.
        stone(host, 0, 64, 1);
        host.tick(1);
        assertMotion(p, 0.0, 0.5, 0.59);
        assertEquals(9, (int) TestGame.get(p, "vaultTicks"));
        // The vault's chain gain (11 + 0.65) * 0.45 tops Flow past 99.5: a 100-tick lock that pins
        // Flow and grants 12 * 0.4 charge. Charge 50.17784 + feed 0.17807 - cost 8 * 0.72321 + 4.8.
        assertEquals(100, (int) TestGame.get(p, "flowLockTicks"));
        assertEquals(100.0, (double) TestGame.get(p, "flow"), EPS);
        // 8 * 0.72321 = 5.78568, so 50.17784 + 0.17807 - 5.78568 + 4.8 = 49.37023.
        assertEquals(49.37023, (double) TestGame.get(p, "charge"), EPS);
    }

    @Test
    void jumpAtATwoBlockWallMountsIt() {
        GameHost host = TestGame.fresh();
        stone(host, 0, 64, 1);
        stone(host, 0, 65, 1);
        ServerPlayer p = runner(host, 0.0);
        // Standing 0.4 short of the wall face at z = 1, with forward input held.
        p.setPos(0.5, 64.0, 0.6);
        p.zza = 1.0F;
        // At 5 charge the jump only hops; a leap would claim the next tick for itself.
        TestGame.set(p, "charge", 5.0);
        p.jumpFromGround();
        p.setOnGround(false);
        host.tick(1);
        // Head-on (0 degrees), clear 2.05 up: a height-2 mount at 0.41 forward and 0.69 lift,
        // which uses up the jump intent.
        assertMotion(p, 0.0, 0.69, 0.41);
        assertEquals(8, (int) TestGame.get(p, "vaultTicks"));
        assertEquals(0, (int) TestGame.get(p, "jumpIntentTicks"));
    }

    @Test
    void wallRunThenKickBySneakAndByPayloadBuildsTheCombo() {
        GameHost host = TestGame.fresh();
        // A wall 4 high and 8 long at x = 1, long enough to run along.
        for (int y = 64; y <= 67; y++) {
            for (int z = -3; z <= 4; z++) {
                stone(host, 1, y, z);
            }
        }
        ServerPlayer p = runner(host, 0.3);
        // 0.4 from the wall face and in the air, as a wall run needs.
        p.setPos(0.6, 65.0, 0.5);
        p.setOnGround(false);
        host.tick(1);
        // Wall at +X (normal -X), running parallel (90 degrees): speed 0.25 + charge/650 +
        // Flow/1350 = 0.32704 along the wall, 0.022 into it, lift 0.05.
        assertMotion(p, 0.022, 0.05, 0.32704);
        assertEquals(1, (int) TestGame.get(p, "wallTicks"));

        // Sneak: kick 35 degrees off the wall at the 0.62 floor, lift 0.42.
        p.setShiftKeyDown(true);
        host.tick(1);
        // Away from the wall (-X) by sin 35 and along it (+Z) by cos 35: about (-0.3556, 0.42,
        // 0.5079).
        Vec3 kick = new Vec3(-0.62 * Math.sin(Math.toRadians(35)), 0.42, 0.62 * Math.cos(Math.toRadians(35)));
        assertMotion(p, kick.x, kick.y, kick.z);
        assertEquals(0, (int) TestGame.get(p, "wallTicks"));
        assertEquals(12, (int) TestGame.get(p, "wallKickCooldown"));

        // Back on the wall (cooldown skipped): the third varied technique in the chain is combo 3,
        // which surges.
        p.setShiftKeyDown(false);
        // The cooldown is cleared so the player can remount at once.
        TestGame.set(p, "wallKickCooldown", 0);
        // Restores the run parallel to the wall that the kick replaced.
        p.setDeltaMovement(0.0, 0.0, 0.3);
        host.tick(1);
        assertEquals(1, (int) TestGame.get(p, "wallTicks"));
        // Wall run, kick, wall run: three varied techniques.
        assertEquals(3, (int) TestGame.get(p, "combo"));
        assertEquals(1, (int) TestGame.get(p, "flowSurges"));

        // The jump key's payload reaches the server handler and kicks the same way.
        PacketDistributor.sendToServer(WallJumpPayload.INSTANCE);
        assertMotion(p, kick.x, kick.y, kick.z);
        assertEquals(2, (int) TestGame.get(p, "wallKicks"));
        assertEquals(4, (int) TestGame.get(p, "combo"));
    }

    @Test
    void waterRunHoldsTheSurfaceJumpsOffAndStepsOntoShore() {
        GameHost host = TestGame.fresh();
        for (int x = -2; x <= 2; x++) {
            for (int z = 2; z <= 5; z++) {
                // A 5x4 pool at y 63; the player enters it at its first row, z = 2.5.
                host.level().setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        ServerPlayer p = runner(host, 0.3);
        p.setPos(0.5, 64.0, 2.5);
        p.setOnGround(false);
        host.tick(1);
        // Surface 63 + 8/9; feet pinned 0.105 above it; speed floor 0.42 + Flow/750 = 0.42018.
        assertEquals(63.99389, p.getY(), EPS);
        assertMotion(p, 0.0, 0.0, 0.42018);
        assertEquals(1, (int) TestGame.get(p, "surfaceTicks"));
        // Charge follows the decay line from the start charge 50.01223: x 119/120.
        assertEquals(49.59546, (double) TestGame.get(p, "charge"), EPS);

        // A jump press during the run leaves the surface at 0.44 forward and 0.42 up.
        PacketDistributor.sendToServer(WallJumpPayload.INSTANCE);
        assertMotion(p, 0.0, 0.42, 0.44);
        assertEquals(0, (int) TestGame.get(p, "surfaceTicks"));

        // Running at the pool's edge: the stone shore (top 64) is stepped onto, 0.025 up.
        p.setPos(0.5, 64.0, 5.5);
        p.setDeltaMovement(0.0, 0.0, 0.42);
        host.tick(1);
        assertEquals(64.025, p.getY(), EPS);
        // The lift is 0.14 plus 0.22 of the 0.025 step: 0.1455.
        assertEquals(0.14 + 0.025 * 0.22, p.getDeltaMovement().y, EPS);
        assertEquals(0, (int) TestGame.get(p, "surfaceTicks"));
    }

    @Test
    void stillSneakForTwentyTicksEchoesNearbyMobsOnly() {
        GameHost host = TestGame.fresh();
        ServerPlayer p = wearer(host, 50.0);
        // Creepers 3 and 20 blocks away along X; the 12-block radius splits them.
        Creeper near = creeper(host, 3.5);
        Creeper far = creeper(host, 20.5);
        p.setShiftKeyDown(true);
        // One tick short of the 20 the echo needs.
        host.tick(19);
        assertFalse(near.hasEffect(MobEffects.GLOWING));
        host.tick(1);
        // Radius 12 at no Flow; cost 16 after 20 ticks of idle decay 0.035.
        assertTrue(near.isCurrentlyGlowing());
        assertFalse(far.isCurrentlyGlowing());
        // 50 - 20 * 0.035 - 16 = 33.3.
        assertEquals(33.3, (double) TestGame.get(p, "charge"), EPS);
        assertEquals(120, (int) TestGame.get(p, "echoCooldown"));
    }

    private static ServerPlayer wearer(GameHost host, double charge) {
        ServerPlayer p = host.player();
        TestGame.wearFullSet(p);
        TestGame.set(p, "charge", charge);
        return p;
    }

    /** A sprinting full-set player at 50 charge moving at the given speed toward +Z. */
    private static ServerPlayer runner(GameHost host, double speed) {
        ServerPlayer p = wearer(host, 50.0);
        p.setSprinting(true);
        p.setDeltaMovement(0.0, 0.0, speed);
        return p;
    }

    private static Creeper creeper(GameHost host, double x) {
        Creeper creeper = new Creeper(host.level());
        creeper.setPos(x, 64.0, 0.5);
        host.level().addFreshEntity(creeper);
        return creeper;
    }

    private static void stone(GameHost host, int x, int y, int z) {
        host.level().setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static void assertMotion(ServerPlayer p, double x, double y, double z) {
        Vec3 motion = p.getDeltaMovement();
        assertEquals(x, motion.x, EPS, "x");
        assertEquals(y, motion.y, EPS, "y");
        assertEquals(z, motion.z, EPS, "z");
    }
}

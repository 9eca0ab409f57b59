/*
 * Drives server ticks on players wearing the full set and checks Flow and Resonance against
 * numbers worked out from the named constants. The rules covered are gain by difficulty, storm
 * charge that needs open sky, armour mending, the full-charge haste latch, the beacon bonus,
 * overdrive hysteresis and decay after unequipping. Each call to player() replaces the host with a
 * fresh world, so one test can set up several players in turn. charge, flow and place always act
 * on the latest host's player state and level.
 */
package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.renvatro.network.ResonanceClientState;
import net.renvatro.network.ResonanceClientState.Snapshot;
import org.junit.jupiter.api.Test;

/** Job 7: Flow and Resonance meters, overdrive and the rules feeding them. */
class MetersTest {
    private static final double EPS = 1.0E-9;
    /** Resonance gain multipliers of ResonanceDifficultyBalance. */
    private static final double HARD = 0.18;
    private static final double EASY = 0.80;
    /**
     * Charge lost on a tick when the player stands still, as the roofed tick shows: 97 becomes
     * 96.965.
     */
    private static final double IDLE_DECAY = 0.035;
    /**
     * Storm gain per tick before the difficulty multiplier: 0.42 × 0.18 = 0.0756 on Hard, so a
     * storm tick nets 0.0406 after idle decay; 0.42 × 0.80 = 0.336 on Easy.
     */
    private static final double STORM = 0.42;

    /**
     * Reassigned by player(), so ticks and block placement reach the world made last.
     */
    private GameHost host;

    /** A fresh world on the difficulty with a full-set player; sprinting forward when asked. */
    private ServerPlayer player(Difficulty difficulty, boolean sprint) {
        host = TestGame.fresh();
        host.level().setDifficulty(difficulty);
        ServerPlayer player = host.player();
        TestGame.wearFullSet(player);
        if (sprint) {
            player.setSprinting(true);
            // Sprinting with 0.3 of motion along +Z makes the player count as moving, which feeds
            // both meters.
            player.setDeltaMovement(0.0, 0.0, 0.3);
        }
        return player;
    }

    private double charge(ServerPlayer player) {
        return TestGame.<Double>get(player, "charge");
    }

    private double flow(ServerPlayer player) {
        return TestGame.<Double>get(player, "flow");
    }

    private void place(Block block, int x, int y, int z) {
        host.level().setBlock(new BlockPos(x, y, z), block.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Test
    void sprintingFillsMetersByDifficultyOverdriveTogglesAndTheClientSeesIt() {
        ServerPlayer hard = player(Difficulty.HARD, true);
        host.tick(40);
        double hardFlow = flow(hard);
        double hardCharge = charge(hard);
        assertTrue(hardFlow > 0.0 && hardCharge > 0.0, "sprinting builds Flow and Resonance");

        ServerPlayer peaceful = player(Difficulty.PEACEFUL, true);
        host.tick(1);
        // On Peaceful a single tick fills both meters to 100.
        assertEquals(100.0, flow(peaceful), EPS);
        assertEquals(100.0, charge(peaceful), EPS);
        assertFalse(peaceful.hasEffect(MobEffects.DIG_SPEED), "no full-charge haste on Peaceful");

        ServerPlayer easy = player(Difficulty.EASY, true);
        host.tick(40);
        // The Easy world is built after the Hard one, so the comparison uses the Hard numbers
        // recorded after the same 40 ticks.
        assertTrue(flow(easy) > hardFlow && charge(easy) > hardCharge, "Easy gains more than Hard");
        Snapshot synced = ResonanceClientState.snapshot(easy.getId());
        // The synced snapshot holds the float casts of the server's double meters.
        assertEquals((float) charge(easy), synced.charge());
        assertEquals((float) flow(easy), synced.flow());
        assertEquals(4, synced.pieces());
        assertFalse(synced.has(ResonanceClientState.FLAG_OVERDRIVE));

        // 99.5 plus one tick is enough to enter overdrive.
        TestGame.set(easy, "charge", 99.5);
        host.tick(1);
        assertTrue(TestGame.<Boolean>get(easy, "overdrive"));
        assertTrue(ResonanceClientState.snapshot(easy.getId()).has(ResonanceClientState.FLAG_OVERDRIVE));
        // The wide gap: 50 charge keeps overdrive running; the drain from 20.1 ends it.
        TestGame.set(easy, "charge", 50.0);
        host.tick(1);
        assertTrue(TestGame.<Boolean>get(easy, "overdrive"));
        TestGame.set(easy, "charge", 20.1);
        host.tick(1);
        assertFalse(TestGame.<Boolean>get(easy, "overdrive"));
        // The drain on that tick took charge from 20.1 to 20 or below.
        assertTrue(charge(easy) <= 20.0);
        assertFalse(ResonanceClientState.snapshot(easy.getId()).has(ResonanceClientState.FLAG_OVERDRIVE));
    }

    @Test
    void stormChargeNeedsOpenSkyAndMendsTheFeetFirstEvery40Ticks() {
        ServerPlayer player = player(Difficulty.HARD, false);
        host.level().setThundering(true);
        // Boots and helmet are damaged equally, so the order in which pieces get mended can be
        // seen.
        player.getItemBySlot(EquipmentSlot.FEET).setDamageValue(5);
        player.getItemBySlot(EquipmentSlot.HEAD).setDamageValue(5);
        TestGame.set(player, "charge", 97.0);
        // Stone at y 70 above the player acts as the roof that blocks storm charge.
        place(Blocks.STONE, 0, 70, 0);
        host.tick(1);
        assertEquals(97.0 - IDLE_DECAY, charge(player), EPS, "a roof blocks the storm");

        place(Blocks.AIR, 0, 70, 0);
        host.tick(38);
        // Worked through: 97 − 0.035 = 96.965, plus 38 × 0.0406 = 1.5428, gives 98.5078 after tick
        // 39, with the boots still unmended.
        double before = 97.0 - IDLE_DECAY + 38 * (STORM * HARD - IDLE_DECAY);
        assertEquals(before, charge(player), EPS);
        assertEquals(5, player.getItemBySlot(EquipmentSlot.FEET).getDamageValue());
        host.tick(1);
        // Tick 40: one point of the boots mended for 3.5 charge; the helmet waits.
        assertEquals(before + STORM * HARD - IDLE_DECAY - 3.5, charge(player), EPS);
        assertEquals(4, player.getItemBySlot(EquipmentSlot.FEET).getDamageValue());
        assertEquals(5, player.getItemBySlot(EquipmentSlot.HEAD).getDamageValue());
    }

    @Test
    void fullChargeHasteFiresOnceUntilChargeDropsBelow99() {
        // On Easy the storm (+0.336) outpaces the overdrive drain (0.24 at no Flow): charge holds at 100.
        ServerPlayer player = player(Difficulty.EASY, false);
        host.level().setThundering(true);
        TestGame.set(player, "charge", 100.0);
        host.tick(1);
        MobEffectInstance haste = player.getEffect(MobEffects.DIG_SPEED);
        // Haste is given for 200 ticks at amplifier 0.
        assertEquals(200, haste.getDuration());
        assertEquals(0, haste.getAmplifier());

        // Removing the effect by hand shows that the latch, not the running effect, stops it from
        // being applied again.
        player.removeEffect(MobEffects.DIG_SPEED);
        host.tick(10);
        assertEquals(100.0, charge(player), EPS);
        assertFalse(player.hasEffect(MobEffects.DIG_SPEED), "latched while charge stays full");

        // Dropping to 98, below 99, re-arms the latch; the storm then brings charge back to 100
        // and haste fires again.
        TestGame.set(player, "charge", 98.0);
        host.tick(30);
        assertEquals(100.0, charge(player), EPS);
        assertTrue(player.hasEffect(MobEffects.DIG_SPEED), "a drop below 99 re-arms it");
    }

    @Test
    void anActiveBeaconOnAFullIronBaseRaisesResonanceGain() {
        // Run twice: with a full base, then with the corner at (5, 5) swapped for stone.
        for (boolean fullBase : new boolean[] {true, false}) {
            ServerPlayer player = player(Difficulty.HARD, false);
            host.level().setThundering(true);
            for (int x = 3; x <= 5; x++) {
                for (int z = 3; z <= 5; z++) {
                    // A 3 × 3 iron layer at y 63 lies under the beacon at (4, 64, 4).
                    place(fullBase || x != 5 || z != 5 ? Blocks.IRON_BLOCK : Blocks.STONE, x, 63, z);
                }
            }
            place(Blocks.BEACON, 4, 64, 4);
            TestGame.set(player, "charge", 50.0);
            host.tick(1);
            // Worked through for the full base: 50 − 0.035 + 0.0756 × 1.015 = 50.041734; with the
            // broken base the bonus is missing, giving 50.0406.
            double multiplier = fullBase ? 1.015 : 1.0;
            assertEquals(50.0 - IDLE_DECAY + STORM * HARD * multiplier, charge(player), EPS, "full base " + fullBase);
        }
    }

    @Test
    void unequippingDecaysStopsOverdriveAndClearsTheClient() {
        ServerPlayer player = player(Difficulty.NORMAL, false);
        TestGame.set(player, "charge", 30.0);
        TestGame.set(player, "flow", 10.0);
        TestGame.set(player, "overdrive", true);
        // Four ticks let the client snapshot report all 4 pieces before the armour comes off.
        host.tick(4);
        assertEquals(4, ResonanceClientState.snapshot(player.getId()).pieces());
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        // The meters are read just before the first tick without armour, so the expected losses
        // start from them.
        double charge = charge(player);
        double flow = flow(player);
        host.tick(1);
        // Flow first decays by 0.42 in tickFlow, then both lose the unequipped 3.0 / 2.5.
        assertEquals(charge - 2.5, charge(player), EPS);
        assertEquals(flow - 0.42 - 3.0, flow(player), EPS);
        assertFalse(TestGame.<Boolean>get(player, "overdrive"));
        // Charge at this point is still about 30, inside the no-penalty range.
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "no removal penalty at 50 or less");
        // Without armour the client's entry falls back to the empty snapshot.
        assertEquals(Snapshot.EMPTY, ResonanceClientState.snapshot(player.getId()));
    }
}

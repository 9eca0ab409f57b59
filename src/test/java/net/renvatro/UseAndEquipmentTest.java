/*
 * Checks how the Resonance state reacts to item use, equipment changes, respawn and logout. It
 * posts the NeoForge events straight to the bus: use finish, respawn, logout, and player tick Pre
 * and Post. It then reads Flow, charge, combo and surfaceTicks through TestGame, along with the
 * player's effects and water movement attribute. finishUsing mimics the game's order, with the
 * item's effects first and then the Finish event, so the handler sees any Speed it is meant to
 * convert. The last test interleaves GameHost ticks with hand-posted Pre and Post events to see
 * when the Depth Strider modifier is removed and put back.
 */
package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.renvatro.network.ResonanceClientState;
import net.renvatro.network.ResonanceClientState.Snapshot;
import org.junit.jupiter.api.Test;

/** Job 11: item use, equipment changes, Depth Strider during a water run, respawn and logout. */
class UseAndEquipmentTest {
    /**
     * Expected values are short exact products such as 80 * 0.35, so a very tight tolerance is
     * used.
     */
    private static final double EPS = 1.0E-9;

    /**
     * With no effects this makes an effect-free potion, which the handler treats as a drink.
     */
    private static ItemStack potion(MobEffectInstance... effects) {
        ItemStack stack = new ItemStack(Items.POTION);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(List.of(effects)));
        return stack;
    }

    private static MobEffectInstance speed(int ticks, int amplifier) {
        return new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, amplifier);
    }

    /** Finishing a use as the game does: the item's own effects are already applied. */
    private static void finishUsing(ServerPlayer player, ItemStack stack) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents != null) {
            // The effects must be on the player before the event is posted, because the handler
            // turns the Speed it finds into Flow and removes it.
            contents.getAllEffects().forEach(player::addEffect);
        }
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, stack, 0, ItemStack.EMPTY));
    }

    private static double flow(ServerPlayer player) {
        return TestGame.<Double>get(player, "flow");
    }

    private static void assertEffect(ServerPlayer player, MobEffectInstance expected) {
        // getEffect returns null when the effect is absent, so a missing effect fails here with a
        // NullPointerException rather than an assertion message.
        MobEffectInstance actual = player.getEffect(expected.getEffect());
        assertEquals(expected.getDuration(), actual.getDuration());
        assertEquals(expected.getAmplifier(), actual.getAmplifier());
    }

    @Test
    void speedFoodEquipRemovalAndRespawnShapeTheState() {
        ServerPlayer player = TestGame.fresh().player();
        player.addEffect(speed(1800, 1));
        player.setItemSlot(EquipmentSlot.FEET, TestGame.marked(Items.DIAMOND_BOOTS));
        // Amplifier 1 is Speed II, so 1800 ticks times level 2 divided by 96 gives 37.5 Flow.
        assertEquals(1800 * 2 / 96.0, flow(player), EPS, "the first piece turns Speed II into Flow");
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        TestGame.wearFullSet(player);

        finishUsing(player, potion(speed(3600, 0)));
        assertEquals(100.0, flow(player), EPS);
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED), "the potion's Speed becomes Flow");
        TestGame.set(player, "combo", 4);
        // Bread drops Flow from 100 to 35, the same 35% kept after a drink, and clears the combo
        // of 4.
        finishUsing(player, new ItemStack(Items.BREAD));
        assertEquals(35.0, flow(player), EPS);
        assertEquals(0, TestGame.<Integer>get(player, "combo"));

        // At 60 charge, above 50, removing a worn piece applies Slowness II and Weakness II for
        // 160 ticks.
        TestGame.set(player, "charge", 60.0);
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        assertEffect(player, new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 1));
        assertEffect(player, new MobEffectInstance(MobEffects.WEAKNESS, 160, 1));
        // The client snapshot for the player's entity id only shows the three remaining pieces
        // after a server tick.
        GameHost.get().tick(1);
        assertEquals(3, ResonanceClientState.snapshot(player.getId()).pieces());

        // Respawn drops the client snapshot to EMPTY and sets both charge and Flow to zero.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        assertEquals(Snapshot.EMPTY, ResonanceClientState.snapshot(player.getId()));
        assertEquals(0.0, TestGame.<Double>get(player, "charge"), EPS);
        assertEquals(0.0, flow(player), EPS);
    }

    @Test
    void onlyTheFirstPieceConvertsSpeedCappedAt95AndOnlyOver50ChargePunishes() {
        ServerPlayer player = TestGame.fresh().player();
        // Speed III for 20000 ticks would give 20000 * 3 / 96 = 625, which is capped at 95.
        player.addEffect(speed(20000, 2));
        player.setItemSlot(EquipmentSlot.FEET, TestGame.marked(Items.DIAMOND_BOOTS));
        assertEquals(95.0, flow(player), EPS);

        // Flow is cleared so that any conversion by the second piece would show up as a non-zero
        // value.
        TestGame.set(player, "flow", 0.0);
        player.addEffect(speed(1800, 1));
        player.setItemSlot(EquipmentSlot.HEAD, TestGame.marked(Items.DIAMOND_HELMET));
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SPEED), "a second piece converts nothing");
        assertEquals(0.0, flow(player), EPS);

        // At exactly 50 charge removing a piece punishes nothing, so the threshold is strictly
        // above 50.
        TestGame.set(player, "charge", 50.0);
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertFalse(player.hasEffect(MobEffects.WEAKNESS));
    }

    @Test
    void drinksBreakTheChainPeacefulPotionsFillChargeAndBarePlayersAreIgnored() {
        ServerPlayer bare = TestGame.fresh().player();
        finishUsing(bare, potion(speed(3600, 0)));
        assertTrue(bare.hasEffect(MobEffects.MOVEMENT_SPEED), "no marked piece: the potion stays Speed");
        // Reading Flow creates a state entry for the bare player through debugStatus, and it
        // starts at zero.
        assertEquals(0.0, flow(bare), EPS);

        GameHost host = TestGame.fresh();
        ServerPlayer player = host.player();
        TestGame.wearFullSet(player);
        TestGame.set(player, "flow", 80.0);
        finishUsing(player, potion());
        // 80 * 0.35 = 28.
        assertEquals(28.0, flow(player), EPS, "a water bottle is a drink: 80 keeps 35%");

        // On Peaceful the same Speed potion fills Flow from 28 to 100 and also fills charge to
        // 100.
        host.level().setDifficulty(Difficulty.PEACEFUL);
        finishUsing(player, potion(speed(3600, 0)));
        assertEquals(100.0, flow(player), EPS);
        assertEquals(100.0, TestGame.<Double>get(player, "charge"), EPS);
    }

    @Test
    void depthStriderIsOffOnlyInsideAWaterRunTickAndLogoutRestoresIt() {
        GameHost host = TestGame.fresh();
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Water fills the floor layer around the spawn point, so the sprinting player
                // starts above water.
                host.level().setBlock(new BlockPos(x, GameHost.FLOOR_Y, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        ServerPlayer player = host.player();
        TestGame.wearFullSet(player);
        AttributeInstance water = player.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY);
        // A transient modifier with this id stands in for Depth Strider; later checks use
        // assertSame on getModifier(id), so the same instance must come back.
        ResourceLocation id = ResourceLocation.withDefaultNamespace("enchantment.depth_strider/feet");
        AttributeModifier depthStrider = new AttributeModifier(id, 1.0, AttributeModifier.Operation.ADD_VALUE);
        water.addTransientModifier(depthStrider);
        TestGame.set(player, "charge", 50.0);
        player.setSprinting(true);
        player.setDeltaMovement(0.0, 0.0, 0.3);

        // The first GameHost tick starts the water run, and the modifier is still in place after
        // it.
        host.tick(1);
        assertEquals(1, TestGame.<Integer>get(player, "surfaceTicks"), "the sprint over water starts a run");
        assertSame(depthStrider, water.getModifier(id), "untouched before the run's first Pre tick");

        // During the run each Pre removes the modifier and the matching Post puts back the same
        // instance, with each such tick adding one surfaceTick.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
        assertNull(water.getModifier(id));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        assertSame(depthStrider, water.getModifier(id));
        assertEquals(2, TestGame.<Integer>get(player, "surfaceTicks"));

        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
        assertNull(water.getModifier(id));
        // Logging out between Pre and Post restores the modifier and drops the state, so the later
        // read sees a new entry with surfaceTicks 0.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertSame(depthStrider, water.getModifier(id));
        assertEquals(0, TestGame.<Integer>get(player, "surfaceTicks"), "logout drops the state");
    }
}

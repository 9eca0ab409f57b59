/*
 * Test helpers that share the one GameHost from GameHost.get() and reset it with newWorld for each
 * test. They build armor marked by ResonanceArmorHelper and read or write fields of a player's
 * Resonance state. That state is an object held in the private static STATES map of
 * ResonanceEvents and keyed by player UUID. set and get reach it by reflection, and every lookup
 * first calls debugStatus so that the entry exists.
 */
package net.renvatro;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import host.GameHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.renvatro.attribute.ResonanceArmorHelper;
import net.renvatro.event.ResonanceEvents;

/**
 * Test support: the mod loaded once by the example host, a fresh world per test, marked armor and
 * access to a player's private Resonance state (the same reflection ResonanceLandingEvents uses).
 */
public final class TestGame {
    private TestGame() {
    }

    public static GameHost fresh() {
        GameHost host = GameHost.get();
        host.newWorld();
        return host;
    }

    public static ItemStack marked(Item item) {
        ItemStack stack = new ItemStack(item);
        ResonanceArmorHelper.applyResonanceUpgrade(stack);
        return stack;
    }

    public static void wearFullSet(LivingEntity entity) {
        entity.setItemSlot(EquipmentSlot.HEAD, marked(Items.DIAMOND_HELMET));
        entity.setItemSlot(EquipmentSlot.CHEST, marked(Items.DIAMOND_CHESTPLATE));
        entity.setItemSlot(EquipmentSlot.LEGS, marked(Items.DIAMOND_LEGGINGS));
        entity.setItemSlot(EquipmentSlot.FEET, marked(Items.DIAMOND_BOOTS));
    }

    /**
     * The name must match a field declared on the state class itself. Reflection errors, such as
     * an unknown name or a value of the wrong type, become an AssertionError so the test fails
     * with the cause attached.
     */
    public static void set(ServerPlayer player, String field, Object value) {
        try {
            Object state = state(player);
            field(state, field).set(state, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The cast is unchecked, so the caller's type must be the field's boxed type, as in
     * TestGame.<Double>get for a double field; otherwise a ClassCastException is thrown where the
     * value is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(ServerPlayer player, String field) {
        try {
            Object state = state(player);
            return (T) field(state, field).get(state);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object state(ServerPlayer player) throws ReflectiveOperationException {
        // debugStatus creates the entry when the player has none.
        ResonanceEvents.debugStatus(player);
        // The map is looked up again on each call, so a player whose entry was removed, for
        // example at logout, gets a new one from debugStatus rather than a stale object.
        Field states = ResonanceEvents.class.getDeclaredField("STATES");
        states.setAccessible(true);
        return ((Map<UUID, ?>) states.get(null)).get(player.getUUID());
    }

    private static Field field(Object state, String name) throws NoSuchFieldException {
        // getDeclaredField does not search superclasses, so only fields declared on the state
        // class itself can be reached.
        Field field = state.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

/*
 * Adds flat armor and armor-toughness modifiers to Resonance armor items whenever an item's
 * attribute modifiers are gathered. Stacks that ResonanceArmorHelper does not recognize, or for
 * which it gives no slot, are left untouched. Otherwise both modifiers share one id derived from
 * the slot and apply only in that slot's group.
 */
package net.renvatro.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.renvatro.attribute.ResonanceArmorHelper;

@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME)
public final class ResonanceArmorEvents {

    private ResonanceArmorEvents() {
    }

    @SubscribeEvent
    public static void onItemAttributeModifiers(final ItemAttributeModifierEvent event) {
        final ItemStack stack = event.getItemStack();
        if (!ResonanceArmorHelper.isResonanceArmor(stack)) {
            return;
        }

        // A null slot leaves the event unchanged, so the piece gains nothing.
        final EquipmentSlot slot = ResonanceArmorHelper.getArmorSlot(stack);
        if (slot == null) {
            return;
        }

        final EquipmentSlotGroup slotGroup = EquipmentSlotGroup.bySlot(slot);
        // Builds one id per slot, e.g. renvatro:resonance_chest. The two attributes can share it,
        // and because each slot has its own id, a full four-piece set stacks to +4 armor and +4
        // toughness.
        final ResourceLocation modifierId = ResourceLocation.fromNamespaceAndPath(
                "renvatro",
                "resonance_" + slotName(slot)
        );

        // Each piece adds +1 armor and +1 armor toughness.
        event.addModifier(
                Attributes.ARMOR,
                new AttributeModifier(modifierId, 1.0D, AttributeModifier.Operation.ADD_VALUE),
                slotGroup
        );
        event.addModifier(
                Attributes.ARMOR_TOUGHNESS,
                new AttributeModifier(modifierId, 1.0D, AttributeModifier.Operation.ADD_VALUE),
                slotGroup
        );
    }

    /**
     * Any slot other than the four armor slots falls back to "armor", so such slots would share
     * one id.
     */
    private static String slotName(final EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "head";
            case CHEST -> "chest";
            case LEGS -> "legs";
            case FEET -> "feet";
            default -> "armor";
        };
    }
}

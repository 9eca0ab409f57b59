// Stand-in for Minecraft's ArmorItem (net.minecraft.world.item): an item worn in one armor slot (in that slot's armor tag).
package net.minecraft.world.item;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;

    public ArmorItem(EquipmentSlot slot, Item.Properties properties) {
        super(properties.stacksTo(1));
        this.slot = slot;
        // Here the slot sets the tag, not data packs.
        switch (slot) {
            case HEAD -> tags.add(ItemTags.HEAD_ARMOR);
            case CHEST -> tags.add(ItemTags.CHEST_ARMOR);
            case LEGS -> tags.add(ItemTags.LEG_ARMOR);
            case FEET -> tags.add(ItemTags.FOOT_ARMOR);
            default -> {
            }
        }
    }

    public EquipmentSlot getEquipmentSlot() {
        return slot;
    }
}

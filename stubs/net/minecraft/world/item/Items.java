// Stand-in for Minecraft's Items (net.minecraft.world.item): the vanilla items the mod and its tests use.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    /**
     * Unlike Minecraft's, these armor items get no durability or armor values.
     */
    public static final Item DIAMOND_HELMET = new ArmorItem(EquipmentSlot.HEAD, new Item.Properties());
    public static final Item DIAMOND_CHESTPLATE = new ArmorItem(EquipmentSlot.CHEST, new Item.Properties());
    public static final Item DIAMOND_LEGGINGS = new ArmorItem(EquipmentSlot.LEGS, new Item.Properties());
    public static final Item DIAMOND_BOOTS = new ArmorItem(EquipmentSlot.FEET, new Item.Properties());
    public static final Item NETHERITE_HELMET = new ArmorItem(EquipmentSlot.HEAD, new Item.Properties().fireResistant());
    public static final Item NETHERITE_CHESTPLATE = new ArmorItem(EquipmentSlot.CHEST, new Item.Properties().fireResistant());
    public static final Item NETHERITE_LEGGINGS = new ArmorItem(EquipmentSlot.LEGS, new Item.Properties().fireResistant());
    public static final Item NETHERITE_BOOTS = new ArmorItem(EquipmentSlot.FEET, new Item.Properties().fireResistant());
    public static final Item ECHO_SHARD = new Item(new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item BREAD = new Item(new Item.Properties().food(new FoodProperties(5, 6.0F, false)));
    public static final Item POTION = new Item(new Item.Properties().stacksTo(1)) {
        @Override
        public UseAnim getUseAnimation(ItemStack stack) {
            return UseAnim.DRINK;
        }
    };

    private Items() {
    }
}

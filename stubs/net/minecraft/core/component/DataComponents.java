// Stand-in for Minecraft's DataComponents (net.minecraft.core.component): the vanilla item component types the mod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME =
            DataComponentType.<Component>builder().persistent(ComponentSerialization.CODEC).build();
    /**
     * RARITY, POTION_CONTENTS, FOOD, ENCHANTMENTS and FIRE_RESISTANT get no codec here and show as
     * transient; in Minecraft each is persistent.
     */
    public static final DataComponentType<Rarity> RARITY = DataComponentType.<Rarity>builder().build();
    public static final DataComponentType<Integer> REPAIR_COST =
            DataComponentType.<Integer>builder().persistent(Codec.INT).build();
    public static final DataComponentType<PotionContents> POTION_CONTENTS = DataComponentType.<PotionContents>builder().build();
    public static final DataComponentType<FoodProperties> FOOD = DataComponentType.<FoodProperties>builder().build();
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = DataComponentType.<ItemEnchantments>builder().build();
    public static final DataComponentType<Integer> MAX_STACK_SIZE =
            DataComponentType.<Integer>builder().persistent(Codec.INT).build();
    public static final DataComponentType<Unit> FIRE_RESISTANT = DataComponentType.<Unit>builder().build();

    private DataComponents() {
    }
}

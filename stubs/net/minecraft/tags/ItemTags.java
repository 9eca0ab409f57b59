// Stand-in for Minecraft's ItemTags (net.minecraft.tags): the vanilla item tag keys the mod reads.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> HEAD_ARMOR = new TagKey<>(ResourceLocation.withDefaultNamespace("head_armor"));
    public static final TagKey<Item> CHEST_ARMOR = new TagKey<>(ResourceLocation.withDefaultNamespace("chest_armor"));
    public static final TagKey<Item> LEG_ARMOR = new TagKey<>(ResourceLocation.withDefaultNamespace("leg_armor"));
    public static final TagKey<Item> FOOT_ARMOR = new TagKey<>(ResourceLocation.withDefaultNamespace("foot_armor"));

    private ItemTags() {
    }
}

// Stand-in for Minecraft's EnchantmentTags (net.minecraft.tags): the vanilla enchantment tag keys the mod reads.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public interface EnchantmentTags {
    TagKey<Enchantment> CURSE = new TagKey<>(ResourceLocation.withDefaultNamespace("curse"));
}

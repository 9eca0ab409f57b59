// Stand-in for Minecraft's DamageTypeTags (net.minecraft.tags): the vanilla damage type tag keys the mod reads.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface DamageTypeTags {
    TagKey<DamageType> IS_LIGHTNING = new TagKey<>(ResourceLocation.withDefaultNamespace("is_lightning"));
    TagKey<DamageType> IS_EXPLOSION = new TagKey<>(ResourceLocation.withDefaultNamespace("is_explosion"));
}

// Stand-in for Minecraft's DamageType (net.minecraft.world.damagesource): a kind of damage and its tags.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
}

// Stand-in for Minecraft's PotionContents (net.minecraft.world.item.alchemy): the effects a potion stack holds.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(List<MobEffectInstance> customEffects) {

    public Iterable<MobEffectInstance> getAllEffects() {
        // Only custom effects; Minecraft also yields the base potion's.
        return customEffects;
    }
}

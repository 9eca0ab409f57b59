// Stand-in for Minecraft's TagKey (net.minecraft.tags): the name of a tag; tagged objects hold their own tag sets.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft, this holds no registry key, so keys of different registries with one name are
 * equal.
 */
public record TagKey<T>(ResourceLocation location) {
    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}

// Stand-in for Minecraft's Registry (net.minecraft.core): values looked up by id and ids by value.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** The value registered under the id, or null. */
    T get(ResourceLocation id);

    void register(ResourceLocation id, T value);

    /** The id the value was registered under, or null. */
    ResourceLocation getKey(T value);
}

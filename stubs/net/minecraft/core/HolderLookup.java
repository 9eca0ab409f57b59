// Stand-in for Minecraft's HolderLookup (net.minecraft.core): only the Provider type passed to recipes.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}

// Stand-in for Minecraft's Rarity (net.minecraft.world.item): item rarities in vanilla order.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}

// Stand-in for Minecraft's Enchantment (net.minecraft.world.item.enchantment): an enchantment name and maximum level.
package net.minecraft.world.item.enchantment;

public record Enchantment(String name, int maxLevel) {

    public int getMaxLevel() {
        return maxLevel;
    }
}

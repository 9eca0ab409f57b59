// Stand-in for Minecraft's Difficulty (net.minecraft.world): the four world difficulties.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}

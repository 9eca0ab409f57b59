// Stand-in for Minecraft's Unit (net.minecraft.util): a value that carries no data.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}

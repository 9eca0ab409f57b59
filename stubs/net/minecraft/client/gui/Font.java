// Stand-in for Minecraft's Font (net.minecraft.client.gui): a fixed 6-pixel advance per character.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // A fixed 6 per character here; Minecraft's Font measures each glyph.
        return text.length() * 6;
    }
}

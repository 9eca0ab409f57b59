// Stand-in for Minecraft's NarratableEntry (net.minecraft.client.gui.narration): marker for narratable widgets.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}

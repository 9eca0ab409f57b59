// Stand-in for Minecraft's Component (net.minecraft.network.chat): a piece of styled, possibly translated text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, false);
    }

    /** Text looked up by key in the mod's en_us.json; a missing key shows the key itself. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(key, true);
    }

    /** The whole text, siblings included, without styling. */
    String getString();

    MutableComponent copy();

    Style getStyle();

    List<Component> getSiblings();
}

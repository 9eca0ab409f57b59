// Stand-in for Minecraft's ComponentSerialization (net.minecraft.network.chat): the codec that saves text.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public String toString() {
            return "Component";
        }
    };

    private ComponentSerialization() {
    }
}

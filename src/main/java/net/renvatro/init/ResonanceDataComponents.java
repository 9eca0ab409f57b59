/*
 * Registers three item data components in the renvatro namespace: a boolean, a text component and
 * an integer. Each has a codec, so its value is saved with the item stack.
 */
package net.renvatro.init;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item data components saved with the stack under the renvatro namespace.
 */
public final class ResonanceDataComponents {
    /**
     * The holders below resolve only after this register is attached to the mod event bus.
     */
    public static final DeferredRegister.DataComponents REGISTRY =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE,
                    "renvatro");

    /**
     * Holds a saved boolean encoded with Codec.BOOL.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> RESONANCE_MARKER =
            REGISTRY.registerComponentType("resonance_marker",
                    builder -> builder.persistent(Codec.BOOL));
    /**
     * Holds a chat Component, stored through ComponentSerialization.CODEC.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Component>> ORIGINAL_CUSTOM_NAME =
            REGISTRY.registerComponentType("original_custom_name",
                    builder -> builder.persistent(ComponentSerialization.CODEC));
    /**
     * Holds a plain int.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ORIGINAL_RARITY =
            REGISTRY.registerComponentType("original_rarity",
                    builder -> builder.persistent(Codec.INT));

    private ResonanceDataComponents() {}
}

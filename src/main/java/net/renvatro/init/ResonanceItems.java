/*
 * Registers one simple item, resonance_core, which stacks to 16, has epic rarity and resists fire.
 */
package net.renvatro.init;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers items under the renvatro namespace.
 */
public final class ResonanceItems {
    public static final DeferredRegister.Items REGISTRY =
            DeferredRegister.createItems("renvatro");

    /**
     * The holder resolves to the Item only after the register has run.
     */
    public static final DeferredItem<Item> RESONANCE_CORE = REGISTRY.registerSimpleItem("resonance_core",
            new Item.Properties()
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .fireResistant());

    private ResonanceItems() {}
}

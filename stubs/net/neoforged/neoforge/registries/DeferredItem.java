// Stand-in for NeoForge's DeferredItem: a DeferredHolder for an item that can make stacks.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {
    protected DeferredItem(ResourceLocation id) {
        super(id);
    }

    public ItemStack toStack() {
        return new ItemStack(get());
    }
}

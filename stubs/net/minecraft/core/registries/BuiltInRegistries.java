// Stand-in for Minecraft's BuiltInRegistries (net.minecraft.core.registries): the registries the mod adds to.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class BuiltInRegistries {
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new MappedRegistry<>();

    private BuiltInRegistries() {
    }
}

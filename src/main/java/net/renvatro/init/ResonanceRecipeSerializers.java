package net.renvatro.init;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.renvatro.recipe.ResonanceInfusionRecipe;

/**
 * Recipe serializers for the renvatro namespace; the registry id must match the type
 * used in recipe data.
 */
public final class ResonanceRecipeSerializers {
    public static final DeferredRegister<RecipeSerializer<?>> REGISTRY =
            DeferredRegister.create(BuiltInRegistries.RECIPE_SERIALIZER,
                    "renvatro");

    /**
     * A new Serializer is created when the registry resolves the holder.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<ResonanceInfusionRecipe>>
            RESONANCE_INFUSION = REGISTRY.register("resonance_infusion",
                    ResonanceInfusionRecipe.Serializer::new);

    private ResonanceRecipeSerializers() {}
}

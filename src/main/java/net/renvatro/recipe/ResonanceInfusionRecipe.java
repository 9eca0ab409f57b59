/*
 * Defines one stateless smithing recipe that upgrades a piece of armor. It matches only when the
 * template slot holds the resonance core item, the base passes the helper's armor check, and the
 * addition is a catalyst the helper accepts for that base. When all three hold, assemble turns a
 * one-item copy of the base into the result through three helper calls, so the output comes from
 * the input rather than from a fixed result. The nested serializer reads and writes no data and
 * returns the shared instance.
 */
package net.renvatro.recipe;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;
import net.renvatro.attribute.ResonanceArmorHelper;
import net.renvatro.init.ResonanceItems;
import net.renvatro.init.ResonanceRecipeSerializers;

public final class ResonanceInfusionRecipe implements SmithingRecipe {
    /**
     * The single instance; both serializer codecs return it, so every loaded or synced copy of
     * this recipe is this object.
     */
    public static final ResonanceInfusionRecipe INSTANCE = new ResonanceInfusionRecipe();

    private ResonanceInfusionRecipe() {
    }

    @Override
    public boolean matches(SmithingRecipeInput input, Level level) {
        return matchesIngredients(input);
    }

    @Override
    public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider registries) {
        // Rechecks the inputs itself and returns an empty stack on a mismatch, so it does not
        // depend on matches having been called first.
        if (!matchesIngredients(input)) {
            return ItemStack.EMPTY;
        }

        // The copy keeps the base's existing components, and the count is forced to 1 so a stacked
        // base yields only one upgraded item. The marker and identity are applied before
        // enchantments from base and addition are merged into the copy.
        ItemStack output = input.base().copy();
        output.setCount(1);
        ResonanceArmorHelper.addResonanceMarker(output);
        ResonanceArmorHelper.applyResonanceIdentity(output);
        ResonanceArmorHelper.mergeEnchantments(output, input.base(), input.addition());
        return output;
    }

    private boolean matchesIngredients(SmithingRecipeInput input) {
        return isTemplateIngredient(input.template())
                && ResonanceArmorHelper.isEligibleArmor(input.base())
                && ResonanceArmorHelper.isMatchingResonanceCatalyst(input.base(), input.addition());
    }

    /**
     * Empty because the result is built from whatever armor sits in the base slot, so there is no
     * fixed output to show.
     */
    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean isTemplateIngredient(ItemStack stack) {
        return stack.is(ResonanceItems.RESONANCE_CORE.get());
    }

    @Override
    public boolean isBaseIngredient(ItemStack stack) {
        return ResonanceArmorHelper.isEligibleArmor(stack);
    }

    @Override
    public boolean isAdditionIngredient(ItemStack stack) {
        return ResonanceArmorHelper.isResonanceCatalyst(stack);
    }

    @Override
    public boolean isIncomplete() {
        return false;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ResonanceRecipeSerializers.RESONANCE_INFUSION.get();
    }

    public static final class Serializer implements RecipeSerializer<ResonanceInfusionRecipe> {
        private static final MapCodec<ResonanceInfusionRecipe> CODEC = MapCodec.unit(ResonanceInfusionRecipe.INSTANCE);
        private static final StreamCodec<RegistryFriendlyByteBuf, ResonanceInfusionRecipe> STREAM_CODEC =
                StreamCodec.unit(ResonanceInfusionRecipe.INSTANCE);

        @Override
        public MapCodec<ResonanceInfusionRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ResonanceInfusionRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

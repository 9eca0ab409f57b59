package net.renvatro.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Shared helper methods for identifying, marking, and merging Resonance armor.
 */
public final class ResonanceArmorHelper {

    private ResonanceArmorHelper() {
    }

    /**
     * Returns {@code true} when the stack contains the Resonance marker component.
     */
    public static boolean hasResonanceMarker(ItemStack stack) {
        return !stack.isEmpty()
                && Boolean.TRUE.equals(stack.get(net.renvatro.init.ResonanceDataComponents.RESONANCE_MARKER.get()));
    }

    /**
     * Marks a stack as Resonance armor, remembering its original custom name and rarity
     * so they can be restored later.
     */
    public static void addResonanceMarker(ItemStack stack) {
        // Skipping already-marked stacks keeps the stored original name and rarity from being
        // overwritten with the Resonance name and rarity.
        if (stack.isEmpty() || hasResonanceMarker(stack)) {
            return;
        }

        net.minecraft.network.chat.Component originalName = stack.get(DataComponents.CUSTOM_NAME);
        if (originalName != null) {
            stack.set(net.renvatro.init.ResonanceDataComponents.ORIGINAL_CUSTOM_NAME.get(), originalName.copy());
        }

        // Rarity is saved as its enum ordinal, so reordering the Rarity enum would change what a
        // saved stack restores to.
        Rarity originalRarity = stack.getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        stack.set(net.renvatro.init.ResonanceDataComponents.ORIGINAL_RARITY.get(), originalRarity.ordinal());

        // The marker is set last, after the originals are saved.
        stack.set(net.renvatro.init.ResonanceDataComponents.RESONANCE_MARKER.get(), true);
    }

    /**
     * Gets the vanilla equipment slot that this stack belongs to.
     */
    public static EquipmentSlot getArmorSlot(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }

        boolean armorLike = stack.getItem() instanceof ArmorItem
                || stack.is(ItemTags.HEAD_ARMOR)
                || stack.is(ItemTags.CHEST_ARMOR)
                || stack.is(ItemTags.LEG_ARMOR)
                || stack.is(ItemTags.FOOT_ARMOR);
        if (!armorLike) {
            return null;
        }

        // The stack's own slot is tried first, then the ArmorItem slot, then the armor tags; any
        // result outside the four body slots is ignored.
        EquipmentSlot slot = stack.getEquipmentSlot();
        if (isHumanoidArmorSlot(slot)) {
            return slot;
        }

        if (stack.getItem() instanceof ArmorItem armorItem) {
            slot = armorItem.getEquipmentSlot();
            if (isHumanoidArmorSlot(slot)) {
                return slot;
            }
        }

        if (stack.is(ItemTags.HEAD_ARMOR)) {
            return EquipmentSlot.HEAD;
        }
        if (stack.is(ItemTags.CHEST_ARMOR)) {
            return EquipmentSlot.CHEST;
        }
        if (stack.is(ItemTags.LEG_ARMOR)) {
            return EquipmentSlot.LEGS;
        }
        if (stack.is(ItemTags.FOOT_ARMOR)) {
            return EquipmentSlot.FEET;
        }

        return null;
    }

    private static boolean isHumanoidArmorSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET;
    }

    /**
     * Returns true for unmarked diamond armor that can be upgraded.
     */
    public static boolean isEligibleArmor(ItemStack stack) {
        return isDiamondArmor(stack) && !hasResonanceMarker(stack);
    }

    /**
     * Returns true if the stack is vanilla diamond armor.
     */
    public static boolean isDiamondArmor(ItemStack stack) {
        return stack.is(Items.DIAMOND_HELMET)
                || stack.is(Items.DIAMOND_CHESTPLATE)
                || stack.is(Items.DIAMOND_LEGGINGS)
                || stack.is(Items.DIAMOND_BOOTS);
    }

    /**
     * Returns true if the stack is vanilla netherite armor.
     */
    public static boolean isNetheriteArmor(ItemStack stack) {
        return stack.is(Items.NETHERITE_HELMET)
                || stack.is(Items.NETHERITE_CHESTPLATE)
                || stack.is(Items.NETHERITE_LEGGINGS)
                || stack.is(Items.NETHERITE_BOOTS);
    }

    /**
     * Returns true if the stack is a Resonance-marked vanilla armor item.
     */
    public static boolean isResonanceArmor(ItemStack stack) {
        return (isDiamondArmor(stack) || isNetheriteArmor(stack)) && hasResonanceMarker(stack);
    }

    /**
     * Applies the Resonance marker and the Resonance display name and rarity.
     */
    public static void applyResonanceUpgrade(ItemStack stack) {
        // Because this method returns early for marked stacks, the identity is applied only once,
        // in the same call that records the originals.
        if (stack.isEmpty() || hasResonanceMarker(stack)) {
            return;
        }
        addResonanceMarker(stack);
        applyResonanceIdentity(stack);
    }

    /**
     * Gives Resonance pieces a distinct display name and EPIC rarity.
     */
    public static void applyResonanceIdentity(ItemStack stack) {
        stack.set(DataComponents.CUSTOM_NAME, resonanceDisplayName());
        stack.set(DataComponents.RARITY, Rarity.EPIC);
    }

    /**
     * Removes only Resonance-owned presentation and marker data.
     */
    public static void removeResonanceUpgrade(ItemStack stack) {
        if (stack.isEmpty() || !hasResonanceMarker(stack)) {
            return;
        }

        net.minecraft.network.chat.Component currentName = stack.get(DataComponents.CUSTOM_NAME);
        net.minecraft.network.chat.Component generatedName = resonanceDisplayName();
        net.minecraft.network.chat.Component originalName = stack.get(net.renvatro.init.ResonanceDataComponents.ORIGINAL_CUSTOM_NAME.get());

        // The name is restored only while it still equals the generated Resonance name, so a name
        // the player set after the upgrade is kept.
        if (currentName != null && currentName.equals(generatedName)) {
            if (originalName != null) {
                stack.set(DataComponents.CUSTOM_NAME, originalName.copy());
            } else {
                stack.remove(DataComponents.CUSTOM_NAME);
            }
        }
        Integer originalRarityOrdinal = stack.get(net.renvatro.init.ResonanceDataComponents.ORIGINAL_RARITY.get());
        // The stored ordinal is range-checked because it is a plain integer on the stack; an
        // out-of-range or missing value falls back to COMMON instead of throwing.
        if (originalRarityOrdinal != null && originalRarityOrdinal >= 0 && originalRarityOrdinal < Rarity.values().length) {
            stack.set(DataComponents.RARITY, Rarity.values()[originalRarityOrdinal]);
        } else {
            stack.set(DataComponents.RARITY, Rarity.COMMON);
        }
        stack.remove(net.renvatro.init.ResonanceDataComponents.RESONANCE_MARKER.get());
        stack.remove(net.renvatro.init.ResonanceDataComponents.ORIGINAL_CUSTOM_NAME.get());
        stack.remove(net.renvatro.init.ResonanceDataComponents.ORIGINAL_RARITY.get());
    }

    private static net.minecraft.network.chat.Component resonanceDisplayName() {
        return net.minecraft.network.chat.Component.literal("Resonance Armor")
                .withStyle(style -> style.withColor(net.minecraft.ChatFormatting.LIGHT_PURPLE)
                        .withBold(true)
                        .withItalic(false));
    }

    /**
     * Counts how many equipped armor slots hold Resonance armor.
     */
    public static int countResonanceArmor(Player player) {
        int count = 0;
        // Only diamond or netherite pieces that carry the marker count, so the result ranges from
        // 0 to 4.
        if (isResonanceArmor(player.getItemBySlot(EquipmentSlot.HEAD))) count++;
        if (isResonanceArmor(player.getItemBySlot(EquipmentSlot.CHEST))) count++;
        if (isResonanceArmor(player.getItemBySlot(EquipmentSlot.LEGS))) count++;
        if (isResonanceArmor(player.getItemBySlot(EquipmentSlot.FEET))) count++;
        return count;
    }


    /**
     * Only the Echo Shard is usable as a Resonance enchantment catalyst.
     */
    public static boolean isMatchingResonanceCatalyst(ItemStack armor, ItemStack catalyst) {
        EquipmentSlot slot = getArmorSlot(armor);
        if (slot == null) {
            return false;
        }
        // Any stack that resolves to a body armor slot accepts an Echo Shard; everything else,
        // including stacks with no slot, is rejected.
        return switch (slot) {
            case HEAD, CHEST, LEGS, FEET -> catalyst.is(Items.ECHO_SHARD);
            default -> false;
        };
    }

    /**
     * Returns true if the stack is a Resonance catalyst (an Echo Shard).
     */
    public static boolean isResonanceCatalyst(ItemStack stack) {
        return stack.is(Items.ECHO_SHARD);
    }

    /**
     * Resonance merge rule:
     * - Different enchantments stack together.
     * - Same enchantment at same level increases by one, up to its maximum.
     * - Same enchantment at different levels keeps the higher level.
     */
    public static void mergeEnchantments(ItemStack output, ItemStack base, ItemStack catalyst) {
        ItemEnchantments baseEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(base);
        ItemEnchantments catalystEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(catalyst);

        ItemEnchantments.Mutable merged = new ItemEnchantments.Mutable(baseEnchantments);

        for (Holder<Enchantment> enchantment : catalystEnchantments.keySet()) {
            // A level of zero or below means the base lacks this enchantment, so the catalyst
            // level is copied over unchanged.
            int existingLevel = merged.getLevel(enchantment);
            int catalystLevel = catalystEnchantments.getLevel(enchantment);

            if (existingLevel <= 0) {
                merged.set(enchantment, catalystLevel);
                continue;
            }

            int newLevel;
            if (existingLevel == catalystLevel) {
                int max = enchantment.value().getMaxLevel();
                // Equal levels rise by one but never above the maximum, e.g. two Protection III
                // pieces with a maximum of IV give IV, and two IV pieces stay at IV.
                newLevel = existingLevel >= max ? existingLevel : existingLevel + 1;
            } else {
                newLevel = Math.max(existingLevel, catalystLevel);
            }

            merged.set(enchantment, newLevel);
        }

        // The output receives the merged set, replacing any enchantments it already had.
        EnchantmentHelper.setEnchantments(output, merged.toImmutable());
    }
}

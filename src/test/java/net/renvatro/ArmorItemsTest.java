/*
 * Checks the armor's server-side behaviour by running it inside a TestGame host and posting
 * NeoForge events directly. The infusion smithing recipe is loaded from recipe data and both
 * matched and assembled. Attribute and tooltip listeners are read from the events they fill in.
 * Removal of the upgrade is checked through the grindstone and through a water cauldron. Stacks
 * come from TestGame.marked for already-infused pieces, and enchantments are attached to plain
 * holders.
 */
package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GrindstoneEvent;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.renvatro.attribute.ResonanceArmorHelper;
import net.renvatro.init.ResonanceItems;

class ArmorItemsTest {
    /**
     * The second argument is the level cap the merge respects: two level-3 protections combine to
     * 4, while two level-4 ones stay at 4.
     */
    private static final Holder<Enchantment> PROTECTION = Holder.direct(new Enchantment("protection", 4));
    private static final Holder<Enchantment> UNBREAKING = Holder.direct(new Enchantment("unbreaking", 3));
    /**
     * The CURSE tag is what lets the grindstone keep binding while it strips the other
     * enchantments.
     */
    private static final Holder<Enchantment> BINDING = Holder.direct(new Enchantment("binding_curse", 1),
            EnchantmentTags.CURSE);

    /**
     * Changes the stack in place and returns it, so calls can be nested to stack enchantments.
     */
    private static ItemStack enchanted(ItemStack stack, Holder<Enchantment> enchantment, int level) {
        EnchantmentHelper.updateEnchantments(stack, mutable -> mutable.set(enchantment, level));
        return stack;
    }

    /**
     * Looks the recipe up by id in a fresh game's recipes, so the test covers the recipe data as
     * well as the code.
     */
    private static SmithingRecipe infusion() {
        return (SmithingRecipe) TestGame.fresh().recipes()
                .get(ResourceLocation.fromNamespaceAndPath("renvatro", "resonance_infusion"));
    }

    private static SmithingRecipeInput input(ItemStack base, ItemStack addition) {
        // The template slot always holds a Resonance Core; only the base and addition vary between
        // cases.
        return new SmithingRecipeInput(ResonanceItems.RESONANCE_CORE.toStack(), base, addition);
    }

    @Test
    void infusionFromRecipeDataMakesMarkedEpicArmorWithMergedProtection() {
        SmithingRecipe recipe = infusion();
        ItemStack base = enchanted(new ItemStack(Items.DIAMOND_CHESTPLATE), PROTECTION, 3);
        SmithingRecipeInput input = input(base, enchanted(new ItemStack(Items.ECHO_SHARD), PROTECTION, 3));

        assertTrue(recipe.matches(input, TestGame.fresh().level()));
        // The three-slot input produces one chestplate, and the two level-3 protections become 4.
        ItemStack out = recipe.assemble(input, null);
        assertTrue(out.is(Items.DIAMOND_CHESTPLATE));
        assertEquals(1, out.getCount());
        assertTrue(ResonanceArmorHelper.isResonanceArmor(out));
        assertEquals("Resonance Armor", out.get(DataComponents.CUSTOM_NAME).getString());
        assertEquals(Rarity.EPIC, out.getRarity());
        assertEquals(4, EnchantmentHelper.getEnchantmentsForCrafting(out).getLevel(PROTECTION));
        assertFalse(ResonanceArmorHelper.hasResonanceMarker(base), "the base slot's stack is left unchanged");
    }

    @Test
    void infusionRefusesNetheriteMarkedPiecesAndWrongAdditions() {
        SmithingRecipe recipe = infusion();
        ItemStack shard = new ItemStack(Items.ECHO_SHARD);
        // Four refusals: a netherite base, an already-marked base, a wrong addition, and an echo
        // shard in the core's template slot.
        List<SmithingRecipeInput> refused = List.of(
                input(new ItemStack(Items.NETHERITE_CHESTPLATE), shard),
                input(TestGame.marked(Items.DIAMOND_CHESTPLATE), shard),
                input(new ItemStack(Items.DIAMOND_CHESTPLATE), new ItemStack(Items.BREAD)),
                new SmithingRecipeInput(shard, new ItemStack(Items.DIAMOND_CHESTPLATE), shard));
        for (SmithingRecipeInput input : refused) {
            // Assemble is checked on its own as well, so it must refuse input even when matches
            // was never called; the input's text names the failing case.
            assertFalse(recipe.matches(input, null), input.toString());
            assertTrue(recipe.assemble(input, null).isEmpty(), input.toString());
        }
    }

    @Test
    void infusionMergeRulesAndOriginalsStored() {
        SmithingRecipe recipe = infusion();
        // Boots at protection 4 and unbreaking 3 meet a shard at protection 4, unbreaking 1 and
        // binding 1.
        ItemStack base = enchanted(enchanted(new ItemStack(Items.DIAMOND_BOOTS), PROTECTION, 4), UNBREAKING, 3);
        base.set(DataComponents.CUSTOM_NAME, Component.literal("Old Boots"));
        ItemStack shard = enchanted(enchanted(new ItemStack(Items.ECHO_SHARD), PROTECTION, 4), UNBREAKING, 1);
        ItemStack out = recipe.assemble(input(base, enchanted(shard, BINDING, 1)), null);

        ItemEnchantments merged = EnchantmentHelper.getEnchantmentsForCrafting(out);
        assertEquals(4, merged.getLevel(PROTECTION), "equal levels at the maximum stay there");
        assertEquals(3, merged.getLevel(UNBREAKING), "different levels keep the higher");
        assertEquals(1, merged.getLevel(BINDING), "a new enchantment is added");

        // The grindstone later gives back the name and rarity stored at infusion.
        GrindstoneEvent.OnPlaceItem event = NeoForge.EVENT_BUS.post(new GrindstoneEvent.OnPlaceItem(ItemStack.EMPTY, out, 0));
        assertEquals("Old Boots", event.getOutput().get(DataComponents.CUSTOM_NAME).getString());
        assertEquals(Rarity.COMMON, event.getOutput().getRarity());
    }

    @Test
    void markedBootsGainArmorAndToughnessInFeetOnly() {
        TestGame.fresh();
        ItemAttributeModifierEvent event = NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(TestGame.marked(Items.DIAMOND_BOOTS)));
        // The order matters: get(0) and get(1) rely on armor being added before toughness.
        assertEquals(2, event.getModifiers().size());
        ItemAttributeModifierEvent.Entry armor = event.getModifiers().get(0);
        ItemAttributeModifierEvent.Entry toughness = event.getModifiers().get(1);
        assertEquals(Attributes.ARMOR, armor.attribute());
        assertEquals(Attributes.ARMOR_TOUGHNESS, toughness.attribute());
        for (ItemAttributeModifierEvent.Entry entry : event.getModifiers()) {
            assertEquals(1.0, entry.modifier().amount());
            assertEquals(AttributeModifier.Operation.ADD_VALUE, entry.modifier().operation());
            assertEquals(EquipmentSlotGroup.FEET, entry.slot());
        }
        // Only the armor modifier's id is checked.
        assertEquals("renvatro:resonance_feet", armor.modifier().id().toString());

        // An unmarked stack gets no modifiers from the listener.
        assertTrue(NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(new ItemStack(Items.DIAMOND_BOOTS)))
                .getModifiers().isEmpty());
    }

    /**
     * Seeds the list with the given lines, posts the tooltip event, and returns the text after the
     * listener has edited the list in place.
     */
    private static List<String> tooltip(ItemStack stack, String... lines) {
        List<Component> tooltip = new ArrayList<>();
        for (String line : lines) {
            tooltip.add(Component.literal(line));
        }
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, TestGame.fresh().player(), tooltip));
        return tooltip.stream().map(Component::getString).toList();
    }

    @Test
    void tooltipsShowCoreLinesAndQualityLineWithHintsFromLang() {
        assertEquals(List.of("Resonance Core", "Infuses diamond armor with Resonance.",
                "Smithing table: Resonance Core + diamond armor piece + echo shard."),
                tooltip(ResonanceItems.RESONANCE_CORE.toStack(), "Resonance Core"));

        List<String> armor = tooltip(TestGame.marked(Items.DIAMOND_BOOTS), "Resonance Armor", "When on Feet: +3 Armor");
        // 2 seeded lines + 11 added = 13, all inserted after the name, so the seeded "When on
        // Feet" line is pushed to index 12.
        assertEquals(13, armor.size());
        assertEquals("Resonance Quality", armor.get(1));
        assertEquals("Resonance Core infused: +1 armor, +1 toughness.", armor.get(2));
        assertEquals("Charged landings take no fall damage; full charge starts Overdrive.", armor.get(11));
        assertEquals("When on Feet: +3 Armor", armor.get(12));
        for (String line : armor) {
            // A lowercase key with a renvatro segment still in the text would mean a lang entry
            // was missing.
            assertFalse(line.matches("[a-z_]+\\.renvatro\\..*"), "raw key: " + line);
        }
        // Unmarked boots keep their tooltip as it was.
        assertEquals(List.of("Boots"), tooltip(new ItemStack(Items.DIAMOND_BOOTS), "Boots"));
    }

    @Test
    void grindstoneStripsUpgradeAndNonCurseEnchantments() {
        TestGame.fresh();
        // The piece starts with the marker, protection 4, binding 1 and repair cost 7.
        ItemStack piece = enchanted(enchanted(TestGame.marked(Items.DIAMOND_CHESTPLATE), PROTECTION, 4), BINDING, 1);
        piece.set(DataComponents.REPAIR_COST, 7);

        // This time the piece sits in the first slot with the second one empty.
        ItemStack out = NeoForge.EVENT_BUS.post(new GrindstoneEvent.OnPlaceItem(piece, ItemStack.EMPTY, 0)).getOutput();
        assertTrue(out.is(Items.DIAMOND_CHESTPLATE));
        assertFalse(ResonanceArmorHelper.hasResonanceMarker(out));
        assertNull(out.get(DataComponents.CUSTOM_NAME));
        assertEquals(Rarity.COMMON, out.getRarity());
        ItemEnchantments left = EnchantmentHelper.getEnchantmentsForCrafting(out);
        // Protection is stripped, while binding survives through its curse tag.
        assertEquals(1, left.size());
        assertEquals(1, left.getLevel(BINDING));
        assertEquals(0, (int) out.get(DataComponents.REPAIR_COST));

        // With both slots filled the grindstone stays vanilla.
        assertTrue(NeoForge.EVENT_BUS.post(new GrindstoneEvent.OnPlaceItem(piece, new ItemStack(Items.DIAMOND_CHESTPLATE), 0))
                .getOutput().isEmpty());
    }

    private static List<Item> dropsAround(ServerLevel level, BlockPos pos) {
        // The box spans 2 blocks on every side of the block, so the boxes around (3,64,3) and
        // (-5,64,-5) don't overlap and each cauldron's drops are counted apart.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos.getX() - 2, pos.getY() - 2, pos.getZ() - 2, pos.getX() + 3, pos.getY() + 3, pos.getZ() + 3), e -> true).stream()
                .map(e -> e.getItem().getItem()).toList();
    }

    @Test
    void markedPieceInFullWaterCauldronComesBackStrippedWithIngredients() {
        GameHost host = TestGame.fresh();
        ServerLevel level = host.level();
        BlockPos full = new BlockPos(3, 64, 3);
        BlockPos low = new BlockPos(-5, 64, -5);
        level.setBlock(full, Blocks.WATER_CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
        // A cauldron at level 2 is the control case; the level-2 one must neither strip its boots
        // nor change level.
        level.setBlock(low, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 2), Block.UPDATE_ALL);
        // Placed at the block's centre, just above the bottom of the cauldron block.
        ItemEntity inFull = new ItemEntity(level, 3.5, 64.3, 3.5, TestGame.marked(Items.DIAMOND_BOOTS));
        ItemEntity inLow = new ItemEntity(level, -4.5, 64.3, -4.5, TestGame.marked(Items.DIAMOND_BOOTS));
        level.addFreshEntity(inFull);
        level.addFreshEntity(inLow);

        // Two ticks give a second chance to process the same boots, which the drop count below
        // rules out.
        host.tick(2);

        assertTrue(inFull.getItem().is(Items.DIAMOND_BOOTS));
        assertFalse(ResonanceArmorHelper.hasResonanceMarker(inFull.getItem()));
        assertEquals(2, level.getBlockState(full).getValue(LayeredCauldronBlock.LEVEL));
        List<Item> drops = dropsAround(level, full);
        // The stripped boots plus one core and one shard; the boots' own item entity is counted
        // too.
        assertEquals(3, drops.size(), "one disassembly only: " + drops);
        assertTrue(drops.contains(ResonanceItems.RESONANCE_CORE.get()));
        assertTrue(drops.contains(Items.ECHO_SHARD));

        assertTrue(ResonanceArmorHelper.isResonanceArmor(inLow.getItem()));
        assertEquals(2, level.getBlockState(low).getValue(LayeredCauldronBlock.LEVEL));
        // Only the unchanged boots are found there.
        assertEquals(1, dropsAround(level, low).size());
    }
}

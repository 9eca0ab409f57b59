/*
 * Strips resonance upgrades from resonance armor in two ways, both using ResonanceArmorHelper to
 * detect and remove the upgrade. In the grindstone path, the preview output is a one-item copy
 * with the upgrade removed, only curses kept and the repair cost reset. In the cauldron path, each
 * server-side tick checks item entities holding resonance armor. When one sits inside a full water
 * cauldron, it swaps the entity's item for a stripped one-item copy and lowers the cauldron by one
 * level. It then spawns a resonance core and an echo shard beside the item and plays two sounds.
 */
package net.renvatro.event;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.GrindstoneEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.renvatro.attribute.ResonanceArmorHelper;
import net.renvatro.init.ResonanceItems;

/**
 * 공명 장비 분해 경로. 숫돌은 공명 강화와 저주가 아닌 인챈트를 제거하고,
 * 가득 찬 물 가마솥에 떨어뜨리면 강화를 제거한 뒤 코어와 메아리 조각을 돌려준다.
 */
@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME)
public final class ResonanceDisassemblyEvents {

    /**
     * Level 3 is the cauldron's top level, so only a brim-full cauldron triggers; after one use it
     * sits at 2 and stays inert until refilled.
     */
    private static final int FULL_WATER_CAULDRON_LEVEL = 3;
    private static final int ONE_BOTTLE_LESS_LEVEL = 2;

    private ResonanceDisassemblyEvents() {
    }

    @SubscribeEvent
    public static void onGrindstonePlace(GrindstoneEvent.OnPlaceItem event) {
        ItemStack top = event.getTopItem();
        ItemStack bottom = event.getBottomItem();

        ItemStack input;
        // Exactly one slot may hold resonance armor and the other must be empty; any pairing with
        // a second item returns early and leaves the output untouched.
        if (ResonanceArmorHelper.isResonanceArmor(top) && bottom.isEmpty()) {
            input = top;
        } else if (ResonanceArmorHelper.isResonanceArmor(bottom) && top.isEmpty()) {
            input = bottom;
        } else {
            return;
        }

        // The preview is a separate one-item copy, so stacked input still yields a single output
        // item.
        ItemStack output = input.copyWithCount(1);
        ResonanceArmorHelper.removeResonanceUpgrade(output);
        // The predicate keeps only enchantments tagged as curses and drops every other one.
        EnchantmentHelper.updateEnchantments(output, mutable ->
                mutable.removeIf(enchantment -> !enchantment.is(EnchantmentTags.CURSE)));
        // Resetting the repair cost to 0 clears the accumulated anvil work penalty on the result.
        output.set(DataComponents.REPAIR_COST, 0);
        event.setOutput(output);
    }

    @SubscribeEvent
    public static void onItemEntityTick(EntityTickEvent.Post event) {
        // Only server-side item entities that are still alive go on, so a client tick or an
        // already-removed entity never spawns drops.
        if (!(event.getEntity() instanceof ItemEntity itemEntity)) {
            return;
        }
        if (!(itemEntity.level() instanceof ServerLevel level) || itemEntity.isRemoved()) {
            return;
        }

        ItemStack infused = itemEntity.getItem();
        if (!ResonanceArmorHelper.isResonanceArmor(infused)) {
            return;
        }

        // The block at the entity's own position is checked, so the item must be inside the
        // cauldron's block space, not resting above it.
        BlockPos pos = itemEntity.blockPosition();
        BlockState cauldron = level.getBlockState(pos);
        if (!cauldron.is(Blocks.WATER_CAULDRON)) {
            return;
        }
        // The hasProperty guard keeps getValue from throwing on a state without LEVEL.
        if (!cauldron.hasProperty(LayeredCauldronBlock.LEVEL)
                || cauldron.getValue(LayeredCauldronBlock.LEVEL) != FULL_WATER_CAULDRON_LEVEL) {
            return;
        }

        ItemStack armor = infused.copyWithCount(1);
        ResonanceArmorHelper.removeResonanceUpgrade(armor);

        // Dropping the level from 3 to 2 makes the level check above fail on the next tick, so an
        // item still lying in the cauldron is not processed again.
        level.setBlock(pos, cauldron.setValue(LayeredCauldronBlock.LEVEL, ONE_BOTTLE_LESS_LEVEL), Block.UPDATE_ALL);
        itemEntity.setItem(armor);
        itemEntity.setDeltaMovement(0.0D, 0.08D, 0.0D);

        // The core is offset +0.16 on x and the shard -0.16, so they spawn on opposite sides and
        // drift apart at ±0.072 per tick.
        spawnRecoveredIngredient(level, itemEntity, ResonanceItems.RESONANCE_CORE.toStack(), 0.16D, 0.00D);
        spawnRecoveredIngredient(level, itemEntity, new ItemStack(Items.ECHO_SHARD), -0.16D, 0.00D);

        // A null player argument means every nearby player hears both sounds.
        level.playSound(null, pos, SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 0.8F, 1.15F);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.55F, 1.45F);
    }

    /**
     * Spawns the stack 0.18 above the source, pushed along its offset at 45% of it, with the
     * default pickup delay so it is not grabbed the same instant.
     */
    private static void spawnRecoveredIngredient(ServerLevel level, ItemEntity source, ItemStack stack, double xOffset, double zOffset) {
        ItemEntity drop = new ItemEntity(level, source.getX() + xOffset, source.getY() + 0.18D, source.getZ() + zOffset, stack);
        drop.setDeltaMovement(xOffset * 0.45D, 0.12D, zOffset * 0.45D);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }
}

/*
 * Adds tooltip lines: a resonance core gets two translated lines appended, while resonance armor
 * gets a bold pulsing-coloured title and ten hint lines inserted right after the first line.
 */
package net.renvatro.event;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.renvatro.attribute.ResonanceArmorHelper;
import net.renvatro.init.ResonanceItems;

@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME)
public final class ResonanceTooltipEvents {
    private ResonanceTooltipEvents() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // Returning here means a core never also receives the armor lines.
        if (event.getItemStack().is(ResonanceItems.RESONANCE_CORE.get())) {
            event.getToolTip().add(Component.translatable("item.renvatro.resonance_core.desc").withStyle(ChatFormatting.DARK_PURPLE));
            event.getToolTip().add(Component.translatable("item.renvatro.resonance_core.recipe").withStyle(ChatFormatting.GRAY));
            return;
        }

        if (!ResonanceArmorHelper.isResonanceArmor(event.getItemStack())) {
            return;
        }

        // wave runs 0 to 1 on a sine of wall-clock time with a period of about 1382 ms, so the
        // colour changes each time the tooltip is rebuilt.
        double wave = (Math.sin(System.currentTimeMillis() / 220.0D) + 1.0D) * 0.5D;
        // Example: wave 0 gives (143, 60, 255), and wave 1 gives (180, 138, 255).
        int red = (int) (143 + 37 * wave);
        int green = (int) (60 + 78 * wave);
        int blue = 255;
        int rgb = (red << 16) | (green << 8) | blue;

        MutableComponent quality = Component.translatable("attribute.renvatro.resonance")
                .withStyle(style -> style.withColor(TextColor.fromRgb(rgb)).withBold(true).withItalic(false));
        // Index 1 places the block after the item name, or index 0 on an empty list; at++ keeps
        // the lines in the order written.
        int at = Math.min(1, event.getToolTip().size());
        event.getToolTip().add(at++, quality);
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.core_hint").withStyle(ChatFormatting.DARK_PURPLE));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.conductor").withStyle(ChatFormatting.DARK_AQUA));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.charge_hint").withStyle(ChatFormatting.DARK_GRAY));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.set_hint").withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.flow_hint").withStyle(ChatFormatting.DARK_PURPLE));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.echo_hint").withStyle(ChatFormatting.DARK_GRAY));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.advanced_hint").withStyle(ChatFormatting.DARK_AQUA));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.dev6_hint").withStyle(ChatFormatting.DARK_GRAY));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.dev8_hint").withStyle(ChatFormatting.DARK_AQUA));
        event.getToolTip().add(at++, Component.translatable("resonance.renvatro.dev10_hint").withStyle(ChatFormatting.DARK_PURPLE));
    }
}

/*
 * Small settings screen for the HUD bar colour with three stacked buttons: one opens the colour
 * picker, one resets the colour and one closes. The picker's callback writes each new hex value
 * into the config entry and updates the colour button's label as the colour changes. Closing saves
 * the config and returns to the parent screen.
 */
package net.renvatro.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.renvatro.config.ResonanceClientConfig;

public final class ResonanceSettingsScreen extends Screen {
    private static final int BUTTON_WIDTH = 240;
    private static final int BUTTON_HEIGHT = 20;

    private final Screen parent;

    public ResonanceSettingsScreen(Screen parent) {
        super(Component.translatable("renvatro.configuration.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int x = width / 2 - BUTTON_WIDTH / 2;
        // Buttons are 28 px apart and centred horizontally, with the top one no higher than y 48.
        int startY = Math.max(48, height / 2 - 34);
        // Passes this screen as the picker's parent, so Done in the picker comes back here with
        // the label already updated by the callback.
        addRenderableWidget(Button.builder(colorLabel(), button -> minecraft.setScreen(new ResonanceColorPickerScreen(this, ResonanceClientConfig.HUD_BAR_COLOR.get(), newHex -> {
                    ResonanceClientConfig.HUD_BAR_COLOR.set(newHex);
                    button.setMessage(colorLabel());
                })))
                .bounds(x, startY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("renvatro.configuration.reset"), button -> {
                    // Writes the default and saves, then opens a fresh screen so the label is
                    // rebuilt; the fresh screen keeps the original parent, so Done still leads
                    // back there.
                    ResonanceClientConfig.HUD_BAR_COLOR.set("8F3CFF");
                    ResonanceClientConfig.save();
                    minecraft.setScreen(new ResonanceSettingsScreen(parent));
                })
                .bounds(x, startY + 28, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(x, startY + 56, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
    }

    private static Component colorLabel() {
        // Shows the stored value through normalizeRgbHex after a fixed "#".
        return Component.translatable("renvatro.configuration.hudBarColor").append(": #")
                .append(ResonanceClientConfig.normalizeRgbHex(ResonanceClientConfig.HUD_BAR_COLOR.get()));
    }

    @Override
    public void onClose() {
        // The config is saved on every close, including after picker edits that only set the entry
        // in memory.
        ResonanceClientConfig.save();
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, title, width / 2, 18, 0xFFFFFFFF);
        graphics.drawCenteredString(font, Component.translatable("renvatro.configuration.hudBarColorHint"), width / 2, 31, 0xFFBFBFBF);
    }
}

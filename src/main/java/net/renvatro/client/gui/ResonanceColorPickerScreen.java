/*
 * Screen for editing one RGB colour through a saturation/brightness square, a hue strip below it
 * and a hex text box. The rgb field and the hue, saturation and brightness fields are kept in
 * step: mouse input sets HSV and derives rgb, while typed hex sets rgb and derives HSV. Every
 * change passes through applyColor, which hands the new hex string to the caller's callback and,
 * for mouse edits, rewrites the text box. The square's colours are cached per hue and the hue
 * strip's colours are built once. Closing saves the client config and returns to the parent
 * screen.
 */
package net.renvatro.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.renvatro.config.ResonanceClientConfig;

public final class ResonanceColorPickerScreen extends Screen {
    private static final int PICKER_SIZE = 128;
    private static final int HUE_HEIGHT = 12;
    private static final int STEPS = 32;
    private static final int HUE_STEP = 2;
    /**
     * Built once for the class: 128 / 2 = 64 opaque strip colours at full saturation and
     * brightness.
     */
    private static final int[] HUE_COLORS = createHueColors();

    private final Screen parent;
    private final Consumer<String> onColorChanged;
    private EditBox hexBox;
    private int pickerX;
    private int pickerY;
    private int hueY;
    private int detailsX;
    private int rgb;
    private float hue;
    private float saturation;
    private float brightness;
    /**
     * Set while the text box is being rewritten here, so the box's responder ignores that change.
     */
    private boolean updatingHex;
    private boolean draggingPicker;
    private boolean draggingHue;
    /**
     * Cached 32 x 32 grid of opaque colours for the square, row-major, brightest row first.
     */
    private final int[] pickerColors = new int[STEPS * STEPS];
    /**
     * NaN never compares equal to a hue, so the first draw always fills the cache.
     */
    private float pickerColorsHue = Float.NaN;

    public ResonanceColorPickerScreen(Screen parent, String initialHex, Consumer<String> onColorChanged) {
        super(Component.translatable("renvatro.configuration.colorPickerTitle"));
        this.parent = parent;
        this.onColorChanged = onColorChanged;
        // 0x8F3CFF is passed as the fallback value to the config hex parser.
        this.rgb = ResonanceClientConfig.rgbFromHex(initialHex, 0x8F3CFF);
        updateHsvFromRgb();
    }

    @Override
    protected void init() {
        // Picker starts 150 px left of centre and no higher than y 42; the details column sits 28
        // px to its right, so the text box, swatch and Done button all share detailsX.
        pickerX = width / 2 - 150;
        pickerY = Math.max(42, height / 2 - 78);
        hueY = pickerY + PICKER_SIZE + 8;
        detailsX = pickerX + PICKER_SIZE + 28;
        hexBox = new EditBox(font, detailsX, pickerY, 118, 20, Component.translatable("renvatro.configuration.hexColor"));
        // Ten characters fit the longest accepted form, "0x" followed by eight digits.
        hexBox.setMaxLength(10);
        hexBox.setValue("#" + hexString());
        hexBox.setResponder(this::onHexChanged);
        addRenderableWidget(hexBox);
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, btn -> onClose())
                .bounds(detailsX, pickerY + 84, 118, 20)
                .build());
    }

    private void onHexChanged(String text) {
        // The responder runs on every edit, so partial input such as "#8F" is ignored until it
        // forms a complete hex value.
        if (updatingHex || !isCompleteHex(text)) {
            return;
        }
        int parsed = ResonanceClientConfig.rgbFromHex(text, rgb);
        // The text box is not rewritten here, which would overwrite what the user is typing.
        setRgb(parsed, false);
    }

    /** Returns true only for complete CSS-like RGB/RGBA hex notations accepted by the config parser. */
    private static boolean isCompleteHex(String text) {
        if (text == null) {
            return false;
        }
        String value = text.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        } else if (value.regionMatches(true, 0, "0x", 0, 2)) {
            value = value.substring(2);
        }
        // Accepts 3, 6 or 8 hex digits after an optional "#" or case-insensitive "0x": "#abc" and
        // "0xAABBCCDD" pass, "#abcd" does not.
        return value.matches("(?i)(?:[0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})");
    }

    private void setRgb(int value, boolean updateHexField) {
        // Keeps only the low 24 bits, so 0x80FF0000 becomes 0xFF0000.
        rgb = value & 0xFFFFFF;
        updateHsvFromRgb();
        applyColor(updateHexField);
    }

    private void applyFromHsv() {
        // rgb is rebuilt from the current HSV fields, and the text box is refreshed because the
        // change came from the mouse.
        rgb = ResonanceClientConfig.hsvToRgb(hue, saturation, brightness);
        applyColor(true);
    }

    private void applyColor(boolean updateHexField) {
        String hex = hexString();
        onColorChanged.accept(hex);
        if (updateHexField && hexBox != null) {
            // The flag brackets setValue, because setValue fires the responder, which would
            // otherwise call back into setRgb.
            updatingHex = true;
            hexBox.setValue("#" + hex);
            updatingHex = false;
        }
    }

    private void updateHsvFromRgb() {
        // Standard RGB to HSV. For 0x8F3CFF: r≈0.561, g≈0.235, b=1.0, so brightness 1,
        // saturation≈0.765, and since max is b, hue=(4+0.426)/6≈0.738.
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        brightness = max;
        saturation = max == 0.0f ? 0.0f : delta / max;
        if (delta == 0.0f) {
            hue = 0.0f;
        } else if (max == r) {
            hue = ((g - b) / delta) / 6.0f;
        } else if (max == g) {
            hue = (2.0f + (b - r) / delta) / 6.0f;
        } else {
            hue = (4.0f + (r - g) / delta) / 6.0f;
        }
        // The red branch goes negative when blue exceeds green: magenta 0xFF00FF gives -1/6,
        // wrapped to about 0.833.
        if (hue < 0.0f) hue += 1.0f;
    }

    private String hexString() {
        return ResonanceClientConfig.rgbHex(rgb);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click in the square or the strip starts a drag that mouseDragged continues until
        // the button is released, even if the pointer leaves the area.
        if (button == 0 && inside(mouseX, mouseY, pickerX, pickerY, PICKER_SIZE, PICKER_SIZE)) {
            draggingPicker = true;
            updatePicker(mouseX, mouseY);
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, pickerX, hueY, PICKER_SIZE, HUE_HEIGHT)) {
            draggingHue = true;
            updateHue(mouseX);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingPicker) {
            updatePicker(mouseX, mouseY);
            return true;
        }
        if (button == 0 && draggingHue) {
            updateHue(mouseX);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingPicker = false;
            draggingHue = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void updatePicker(double mouseX, double mouseY) {
        // X maps to saturation and inverted Y to brightness, both clamped so dragging outside
        // keeps edge values: 32 px right and 32 px down gives saturation 0.25, brightness 0.75.
        saturation = Mth.clamp((float) ((mouseX - pickerX) / PICKER_SIZE), 0.0f, 1.0f);
        brightness = 1.0f - Mth.clamp((float) ((mouseY - pickerY) / PICKER_SIZE), 0.0f, 1.0f);
        applyFromHsv();
    }

    private void updateHue(double mouseX) {
        // The hue strip spans the same width as the square, so hue uses the same x mapping.
        hue = Mth.clamp((float) ((mouseX - pickerX) / PICKER_SIZE), 0.0f, 1.0f);
        applyFromHsv();
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: a point on the right or bottom edge is outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void onClose() {
        ResonanceClientConfig.save();
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, title, width / 2, 14, 0xFFFFFFFF);
        drawColorArea(graphics);
        drawDetails(graphics);
    }

    private void drawColorArea(GuiGraphics graphics) {
        updatePickerColors();
        // Cells are 128 / 32 = 4 px; the last row and column extend to the square's edge if the
        // division leaves a remainder.
        int cell = PICKER_SIZE / STEPS;
        for (int yStep = 0; yStep < STEPS; yStep++) {
            int y0 = pickerY + yStep * cell;
            int y1 = yStep == STEPS - 1 ? pickerY + PICKER_SIZE : y0 + cell;
            for (int xStep = 0; xStep < STEPS; xStep++) {
                int x0 = pickerX + xStep * cell;
                int x1 = xStep == STEPS - 1 ? pickerX + PICKER_SIZE : x0 + cell;
                graphics.fill(x0, y0, x1, y1, pickerColors[yStep * STEPS + xStep]);
            }
        }
        for (int i = 0; i < PICKER_SIZE; i += HUE_STEP) {
            graphics.fill(pickerX + i, hueY, Math.min(pickerX + PICKER_SIZE, pickerX + i + HUE_STEP), hueY + HUE_HEIGHT, HUE_COLORS[i / HUE_STEP]);
        }
        // Crosshair marker: a black cross drawn first, then a smaller white cross over it, so it
        // shows on light and dark colours.
        int markerX = pickerX + Math.round(saturation * PICKER_SIZE);
        int markerY = pickerY + Math.round((1.0f - brightness) * PICKER_SIZE);
        graphics.fill(markerX - 3, markerY - 1, markerX + 4, markerY + 2, 0xFF000000);
        graphics.fill(markerX - 1, markerY - 3, markerX + 2, markerY + 4, 0xFF000000);
        graphics.fill(markerX - 2, markerY, markerX + 3, markerY + 1, 0xFFFFFFFF);
        graphics.fill(markerX, markerY - 2, markerX + 1, markerY + 3, 0xFFFFFFFF);
        int hueX = pickerX + Math.round(hue * PICKER_SIZE);
        graphics.fill(hueX - 1, hueY - 2, hueX + 2, hueY + HUE_HEIGHT + 2, 0xFFFFFFFF);
    }

    private void updatePickerColors() {
        // The grid depends only on hue, so dragging in the square reuses it and only hue changes
        // rebuild its 1024 colours.
        if (Float.compare(pickerColorsHue, hue) == 0) {
            return;
        }
        pickerColorsHue = hue;
        for (int yStep = 0; yStep < STEPS; yStep++) {
            // Dividing by STEPS - 1 makes the top row brightness 1 and the bottom row exactly 0;
            // columns run from saturation 0 to exactly 1.
            float value = 1.0f - (yStep / (float) (STEPS - 1));
            for (int xStep = 0; xStep < STEPS; xStep++) {
                float saturation = xStep / (float) (STEPS - 1);
                pickerColors[yStep * STEPS + xStep] = 0xFF000000 | ResonanceClientConfig.hsvToRgb(hue, saturation, value);
            }
        }
    }

    private static int[] createHueColors() {
        int[] colors = new int[PICKER_SIZE / HUE_STEP];
        for (int i = 0; i < PICKER_SIZE; i += HUE_STEP) {
            // Divides by 127, so the last strip (i = 126) has hue about 0.992 rather than 1.
            float hue = i / (float) (PICKER_SIZE - 1);
            colors[i / HUE_STEP] = 0xFF000000 | ResonanceClientConfig.hsvToRgb(hue, 1.0f, 1.0f);
        }
        return colors;
    }

    private void drawDetails(GuiGraphics graphics) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Swatch of the current colour, made opaque by adding the alpha byte.
        graphics.fill(detailsX, pickerY + 28, detailsX + 118, pickerY + 54, 0xFF000000 | rgb);
        graphics.drawString(font, "#" + ResonanceClientConfig.rgbHex(rgb), detailsX, pickerY + 59, 0xFFFFFFFF, false);
        graphics.drawString(font, "R " + r + "   G " + g + "   B " + b, detailsX, pickerY + 70, 0xFFBFBFBF, false);
    }
}

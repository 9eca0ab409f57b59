/*
 * Drives the mod's settings UI the way a player would: it gets the config screen from the mod
 * container's IConfigScreenFactory, presses buttons and edits the hex box by finding widgets by
 * type and position among each screen's children, and after each step checks three things: the
 * config value, the button label and the saved TOML file. The second test calls rgbFromHex and
 * normalizeRgbHex directly with good and bad strings. Both tests rely on the colour button, reset
 * button and close button staying in that order on the settings screen.
 */
package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.GameHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.renvatro.client.gui.ResonanceColorPickerScreen;
import net.renvatro.client.gui.ResonanceSettingsScreen;
import net.renvatro.config.ResonanceClientConfig;
import org.junit.jupiter.api.Test;

/** Job 13: the settings screen and colour picker, and the colour parsing they rest on. */
class SettingsTest {

    /**
     * The index counts only children of the requested type, in the screen's child order, so index
     * 1 is the second Button whatever widgets lie between; an index past the end throws from get.
     */
    private static <T> T widget(Screen screen, Class<T> type, int index) {
        return screen.children().stream().filter(type::isInstance).map(type::cast).toList().get(index);
    }

    private static String label(Screen screen) {
        // The first Button is taken to be the colour button, whose message carries the current hex
        // value.
        return widget(screen, Button.class, 0).getMessage().getString();
    }

    @Test
    void pickerChangesColourAndResetSavesDefault() throws Exception {
        GameHost host = TestGame.fresh();
        Minecraft mc = Minecraft.getInstance();
        Path file = host.gameDir().resolve("config/renvatro-client.toml");
        // The config value is static and outlives each fresh world, so the test sets its own
        // starting colour before the screen is built and reads it into its label.
        ResonanceClientConfig.HUD_BAR_COLOR.set("8F3CFF");
        IConfigScreenFactory factory = host.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // The parent passed here is null, which is why pressing the third button at the end leaves
        // mc.screen null.
        mc.setScreen(factory.createScreen(host.container(), null));
        Screen settings = mc.screen;
        assertInstanceOf(ResonanceSettingsScreen.class, settings);
        assertEquals("HUD Bar Color: #8F3CFF", label(settings));

        // Pressing the colour button replaces mc.screen with the picker, and the settings screen
        // is kept as its return target, as the assertSame after Done shows.
        widget(settings, Button.class, 0).onPress();
        ResonanceColorPickerScreen picker = assertInstanceOf(ResonanceColorPickerScreen.class, mc.screen);
        EditBox hex = widget(picker, EditBox.class, 0);
        assertEquals("#8F3CFF", hex.getValue());
        // Each setValue takes effect at once, with no tick: the settings label and the stored
        // config value follow it, upper-cased, with hudBarColor adding a full alpha byte
        // (0xFF00FF80).
        hex.setValue("#00ff80");
        assertEquals("HUD Bar Color: #00FF80", label(settings));
        assertEquals(0xFF00FF80, ResonanceClientConfig.hudBarColor());
        // A partial or malformed value changes nothing; an RRGGBBAA value drops its alpha.
        hex.setValue("#00ff8");
        hex.setValue("#00ff8g");
        assertEquals("00FF80", ResonanceClientConfig.HUD_BAR_COLOR.get());
        hex.setValue("0x12345680");
        assertEquals("HUD Bar Color: #123456", label(settings));

        // Done saves and returns to the settings screen.
        widget(picker, Button.class, 0).onPress();
        assertSame(settings, mc.screen);
        // The message supplier reads the file again only when the check fails, so the failure
        // shows the whole saved file.
        assertTrue(Files.readString(file).contains("hudBarColor = \"123456\""), () -> read(file));

        // The second button resets the colour to the default 8F3CFF, and this is written to the
        // file as well.
        widget(settings, Button.class, 1).onPress();
        assertEquals("8F3CFF", ResonanceClientConfig.HUD_BAR_COLOR.get());
        assertTrue(Files.readString(file).contains("hudBarColor = \"8F3CFF\""), () -> read(file));
        assertInstanceOf(ResonanceSettingsScreen.class, mc.screen);
        assertEquals("HUD Bar Color: #8F3CFF", label(mc.screen));
        widget(mc.screen, Button.class, 2).onPress();
        assertNull(mc.screen);
    }

    /**
     * Used only to build failure messages, so a read error becomes the message text and does not
     * replace the assertion failure.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    @Test
    void hexParsingAcceptsThreeSixEightDigitsWithPrefixesElseFallback() {
        // Three digits are doubled one by one (abc gives AABBCC); the # and 0x or 0X prefixes and
        // surrounding spaces are accepted.
        assertEquals(0xAABBCC, ResonanceClientConfig.rgbFromHex("#abc", 1));
        assertEquals(0xFF00AA, ResonanceClientConfig.rgbFromHex("0XfF00aA", 1));
        assertEquals(0x8F3CFF, ResonanceClientConfig.rgbFromHex(" 8F3CFF ", 1));
        // In eight digits the last pair is alpha and moves to the top byte: FF00AA80 gives
        // 0x80FF00AA.
        assertEquals(0x80FF00AA, ResonanceClientConfig.rgbFromHex("FF00AA80", 1));
        // Each of these returns the fallback unchanged: null or empty input, a bare prefix, a
        // digit count other than 3, 6 or 8, a non-hex digit, and a doubled or mixed prefix.
        for (String bad : new String[] {null, "", "#", "0x", "#ab", "abcd", "12345", "1234567", "123456789", "GG0000",
                "#0xabc", "##abc"}) {
            // String.valueOf gives the null case the readable label "null" in the failure message.
            assertEquals(7, ResonanceClientConfig.rgbFromHex(bad, 7), String.valueOf(bad));
        }
        // The button label form: six upper-case digits, the default when unreadable.
        assertEquals("AABBCC", ResonanceClientConfig.normalizeRgbHex("#abc"));
        // An unreadable value normalizes to 8F3CFF, the same colour the reset button restores.
        assertEquals("8F3CFF", ResonanceClientConfig.normalizeRgbHex("purple"));
    }
}

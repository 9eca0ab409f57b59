package net.renvatro.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client settings saved as renvatro-client.toml: the HUD bar colour as RRGGBB hex.
 */
public final class ResonanceClientConfig {
    /**
     * Stored without a leading #, in the same form normalizeRgbHex returns.
     */
    private static final String DEFAULT_HUD_BAR_COLOR = "8F3CFF";

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Kept as text and parsed on each read, so a hand-edited bad value falls back to the default
     * colour rather than failing.
     */
    public static final ModConfigSpec.ConfigValue<String> HUD_BAR_COLOR = BUILDER
            .comment("Colour of the Flow and Resonance HUD bars, as RRGGBB hex.")
            .define("hudBarColor", DEFAULT_HUD_BAR_COLOR);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private ResonanceClientConfig() {
    }

    public static void save() {
        HUD_BAR_COLOR.save();
    }

    /**
     * Opaque fill colour of the HUD bars.
     */
    public static int hudBarColor() {
        // The OR sets alpha to 0xFF, so any alpha read from an RRGGBBAA value is overwritten here.
        return 0xFF000000 | rgbFromHex(HUD_BAR_COLOR.get(), 0x8F3CFF);
    }

    /**
     * The bar colour moved 40% toward white, for overdrive, dash flash and flow lock.
     */
    public static int hudBarBrightColor() {
        int rgb = hudBarColor();
        // For the default 8F3CFF: 143 becomes 188, 60 becomes 138, and 255 stays 255, giving
        // 0xFFBC8AFF.
        int red = lighten((rgb >> 16) & 0xFF);
        int green = lighten((rgb >> 8) & 0xFF);
        int blue = lighten(rgb & 0xFF);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int lighten(int channel) {
        // The result never passes 255, because only 40% of the gap to 255 is added.
        return channel + Math.round((255 - channel) * 0.4f);
    }

    /**
     * Reads "#abc", "0xFF00AA", "FF00AA" or "FF00AA80" (RGB, RRGGBB or RRGGBBAA after an optional
     * # or 0x). Any alpha lands in the top byte, so "FF00AA80" gives 0x80FF00AA; anything else
     * gives the fallback.
     */
    public static int rgbFromHex(String text, int fallback) {
        Integer parsed = parseHex(text);
        return parsed == null ? fallback : parsed;
    }

    /**
     * Six upper-case hex digits, or the default when the text cannot be read.
     */
    public static String normalizeRgbHex(String text) {
        Integer parsed = parseHex(text);
        return parsed == null ? DEFAULT_HUD_BAR_COLOR : rgbHex(parsed);
    }

    private static Integer parseHex(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        } else if (value.regionMatches(true, 0, "0x", 0, 2)) {
            value = value.substring(2);
        }
        // Only 3, 6 or 8 digits pass. 4, 5 or 7 digits, or any non-hex character, give null.
        if (!value.matches("(?i)(?:[0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})")) {
            return null;
        }
        if (value.length() == 3) {
            // Each digit doubles, so "abc" reads as "aabbcc".
            value = value.replaceAll("(.)", "$1$1");
        }
        // Parsed as a long because eight digits can exceed the int range.
        long parsed = Long.parseLong(value, 16);
        // RRGGBBAA is turned to AARRGGBB.
        return (int) (value.length() == 8 ? (parsed >>> 8) | ((parsed & 0xFF) << 24) : parsed);
    }

    public static String rgbHex(int rgb) {
        // Masks off alpha, so 0x80FF00AA prints as "FF00AA".
        return String.format("%06X", rgb & 0xFFFFFF);
    }

    /**
     * Hue, saturation and value in 0..1 to 0xRRGGBB; (0, 1, 1) gives 0xFF0000.
     */
    public static int hsvToRgb(float hue, float saturation, float value) {
        // Wraps hue into 0..1 first, so 1.25 acts as 0.25 and -0.25 as 0.75. The result is scaled
        // to 0..6.
        float h = (hue - (float) Math.floor(hue)) * 6.0f;
        // The % 6 keeps the sector in 0..5 even if float rounding makes h reach 6.
        int sector = (int) h % 6;
        float fraction = h - (int) h;
        float p = value * (1.0f - saturation);
        float q = value * (1.0f - fraction * saturation);
        float t = value * (1.0f - (1.0f - fraction) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        // Inputs in 0..1 give channels in 0..255. Inputs outside that range are not clamped.
        return (Math.round(r * 255.0f) << 16) | (Math.round(g * 255.0f) << 8) | Math.round(b * 255.0f);
    }
}

// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat): a Component that can be styled and appended to.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import net.minecraft.ChatFormatting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    /** Literal text, or the translation key when translatable. */
    private final String text;
    private final boolean translatable;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, boolean translatable) {
        this.text = Objects.requireNonNull(text);
        this.translatable = translatable;
    }

    @Override
    public String getString() {
        // Minecraft resolves translation keys through its current Language, not through one fixed
        // file as here.
        StringBuilder out = new StringBuilder(translatable ? Lang.ENTRIES.getOrDefault(text, text) : text);
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, translatable);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        // Callers get a read-only view here, while Minecraft's MutableComponent hands out its own
        // sibling list, which can be changed.
        return Collections.unmodifiableList(siblings);
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> operator) {
        style = operator.apply(style);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && translatable == other.translatable && text.equals(other.text)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translatable, style, siblings);
    }

    @Override
    public String toString() {
        return (translatable ? "translation{key='" : "literal{'") + text + "'}" + "[style=" + style + ", siblings=" + siblings + "]";
    }

    /** The mod's English lang file, read once from the class path. */
    private static final class Lang {
        static final Map<String, String> ENTRIES = load();

        private static Map<String, String> load() {
            try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream("assets/renvatro/lang/en_us.json")) {
                if (in == null) {
                    return Map.of();
                }
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                    return entries == null ? Map.of() : entries;
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read assets/renvatro/lang/en_us.json", e);
            }
        }
    }
}

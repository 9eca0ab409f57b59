// Stand-in for NeoForge's ModConfigSpec: typed config values kept in a TOML file through night-config.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public void acceptConfig(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean changed = !Files.exists(file);
        config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build();
        config.load();
        for (ConfigValue<?> value : values) {
            changed |= value.load(config);
        }
        if (changed) {
            config.save();
        }
    }

    private void save() {
        if (config != null) {
            config.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /** Comment for the next defined value. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            ConfigValue<T> value = new ConfigValue<>(path, defaultValue, comment);
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private ModConfigSpec spec;
        private CommentedFileConfig config;
        private T value;

        ConfigValue(String path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        /** Takes the file's value when it has the default's type; otherwise writes the default. Returns true when the file changed. */
        @SuppressWarnings("unchecked")
        private boolean load(CommentedFileConfig config) {
            this.config = config;
            if (comment != null) {
                config.setComment(path, comment);
            }
            Object stored = config.get(path);
            if (stored != null && defaultValue.getClass().isInstance(stored)) {
                value = (T) stored;
                return false;
            }
            value = defaultValue;
            config.set(path, defaultValue);
            return true;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T newValue) {
            // Before loading, the new value stays only in memory in this stub; NeoForge's set
            // fails when no config is loaded yet.
            value = newValue;
            if (config != null) {
                config.set(path, newValue);
            }
        }

        /** Writes the whole config file. */
        public void save() {
            if (spec != null) {
                spec.save();
            }
        }
    }
}

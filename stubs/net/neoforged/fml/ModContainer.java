// Stand-in for FML's ModContainer: a loaded mod's configs and extension points.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public abstract class ModContainer {
    final String modId;
    private final Path configDir;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    /** Made by the host; config files go to configDir. The container counts as loaded in ModList. */
    protected ModContainer(String modId, Path configDir) {
        this.modId = modId;
        this.configDir = configDir;
        ModList.get().containers.add(this);
    }

    /** Loads the file from the config directory (written with the defaults when absent). */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        // Loads at once here; FML loads registered configs later, in its own phase.
        spec.acceptConfig(configDir.resolve(fileName));
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}

// Stand-in for FML's ModList: which mods are loaded (one per ModContainer made by the host).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    final List<ModContainer> containers = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        for (ModContainer container : containers) {
            if (container.modId.equals(modId)) {
                return true;
            }
        }
        return false;
    }
}

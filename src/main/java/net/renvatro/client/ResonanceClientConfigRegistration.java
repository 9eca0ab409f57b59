package net.renvatro.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.renvatro.client.gui.ResonanceSettingsScreen;

/**
 * Registers the in-game config screen for Resonance Overdrive.
 *
 * <p>The screen itself lives in {@link ResonanceSettingsScreen};
 * this class only bridges it to NeoForge's generic config factory.</p>
 */
public final class ResonanceClientConfigRegistration {

    /**
     * Registers the config screen factory on the provided mod container.
     */
    public static void register(ModContainer modContainer) {
        // The factory ignores the Minecraft instance and opens the settings screen with the
        // caller's screen as its parent.
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mc, parent) -> new ResonanceSettingsScreen(parent));
    }

    private ResonanceClientConfigRegistration() {
    }
}

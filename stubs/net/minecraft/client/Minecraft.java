// Stand-in for Minecraft's Minecraft client class (net.minecraft.client): the single client instance and its state.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.profiling.ProfilerFiller;

public class Minecraft {
    private static Minecraft instance;

    /** Null outside a world, as are level and screen when unset. */
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final ProfilerFiller profiler = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void pop() {
        }
    };

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Sets the open screen; a new screen is initialised at the fixed GUI size 480 x 270. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            // Always 480 x 270 here; Minecraft passes the window's scaled GUI size.
            screen.init(this, 480, 270);
        }
    }

    public ProfilerFiller getProfiler() {
        return profiler;
    }
}

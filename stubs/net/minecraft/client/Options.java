// Stand-in for Minecraft's Options (net.minecraft.client): the client settings the mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyJump = new KeyMapping("key.jump");
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return fov;
    }
}

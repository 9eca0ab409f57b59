// Stand-in for Minecraft's PlayerSkin (net.minecraft.client.resources): a skin texture and its arm model.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, PlayerSkin.Model model) {
    public enum Model {
        SLIM,
        WIDE
    }
}

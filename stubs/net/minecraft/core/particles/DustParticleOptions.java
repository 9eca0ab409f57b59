// Stand-in for Minecraft's DustParticleOptions (net.minecraft.core.particles): a coloured dust particle.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Scale is not clamped, unlike Minecraft's 0.01..4.
        this.scale = scale;
    }

    /** Red, green and blue in 0..1. */
    public Vector3f getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "dust " + color.x() + " " + color.y() + " " + color.z() + " " + scale;
    }
}

// Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles): what a sent particle looks like.
package net.minecraft.core.particles;

public interface ParticleOptions {
}

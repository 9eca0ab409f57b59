// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player): a player's flight abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
}

// Stand-in for Minecraft's Fluids (net.minecraft.world.level.material): the empty fluid and water.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("minecraft:empty");
    public static final Fluid WATER = new Fluid("minecraft:water", FluidTags.WATER);

    private Fluids() {
    }
}

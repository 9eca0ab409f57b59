// Stand-in for Minecraft's MobEffects (net.minecraft.world.effect): the vanilla effects the mod names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * Direct holders built here, not entries registered in Minecraft's mob effect registry.
     */
    public static final Holder<MobEffect> MOVEMENT_SPEED = Holder.direct(new MobEffect("effect.minecraft.speed"));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = Holder.direct(new MobEffect("effect.minecraft.slowness"));
    public static final Holder<MobEffect> DIG_SPEED = Holder.direct(new MobEffect("effect.minecraft.haste"));
    public static final Holder<MobEffect> WEAKNESS = Holder.direct(new MobEffect("effect.minecraft.weakness"));
    public static final Holder<MobEffect> ABSORPTION = Holder.direct(new MobEffect("effect.minecraft.absorption"));
    public static final Holder<MobEffect> GLOWING = Holder.direct(new MobEffect("effect.minecraft.glowing"));

    private MobEffects() {
    }
}

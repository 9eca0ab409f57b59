// Stand-in for Minecraft's DamageSources (net.minecraft.world.damagesource): factory of common damage sources.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

public class DamageSources {
    /**
     * Tags are fixed in code here rather than loaded from data packs, so fall and arrow carry
     * none, unlike Minecraft's is_fall and is_projectile.
     */
    private static final DamageType THORNS = new DamageType("thorns", Set.of());
    private static final DamageType PLAYER_ATTACK = new DamageType("player", Set.of());
    private static final DamageType MOB_ATTACK = new DamageType("mob", Set.of());
    private static final DamageType ARROW = new DamageType("arrow", Set.of());
    private static final DamageType FALL = new DamageType("fall", Set.of());
    private static final DamageType GENERIC = new DamageType("generic", Set.of());
    private static final DamageType LIGHTNING_BOLT = new DamageType("lightningBolt", Set.of(DamageTypeTags.IS_LIGHTNING));
    private static final DamageType EXPLOSION = new DamageType("explosion", Set.of(DamageTypeTags.IS_EXPLOSION));

    public DamageSource thorns(Entity source) {
        return new DamageSource(THORNS, source, source);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(PLAYER_ATTACK, player, player);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(MOB_ATTACK, mob, mob);
    }

    public DamageSource fall() {
        return new DamageSource(FALL, null, null);
    }

    public DamageSource lightningBolt() {
        return new DamageSource(LIGHTNING_BOLT, null, null);
    }

    public DamageSource explosion(Entity source, Entity attacker) {
        return new DamageSource(EXPLOSION, source, attacker);
    }
}

/*
 * Checks the server-side combat effects of a worn full set: guard, backlash, damage capture, the
 * sprinting strike with its arc to a second enemy, and arrow return. State such as charge, flow,
 * cooldowns and overdrive is set and read by field name through TestGame. loss measures one hit
 * from full health. Particles and sounds are read from the lists the test level records.
 */
package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.renvatro.visual.ResonanceParticleEffects;

class CombatTest {
    /**
     * Absolute tolerance for every float and double comparison in these tests.
     */
    private static final double EPS = 1.0E-3;

    /**
     * A bare concrete Projectile with the arrow entity type, enough to post an impact event.
     */
    private static final class Arrow extends Projectile {
        Arrow(Level level) {
            super(EntityType.ARROW, level);
        }
    }

    /**
     * Places a creeper at the given x, at y 64 and z 0.5, and adds it to the level.
     */
    private static Creeper mob(ServerLevel level, double x) {
        Creeper creeper = new Creeper(level);
        creeper.setPos(x, 64.0, 0.5);
        level.addFreshEntity(creeper);
        return creeper;
    }

    /** Health lost by the entity to one hit (from full health). */
    private static float loss(LivingEntity entity, DamageSource source, float amount) {
        // Resets to 20 first so each result is one hit's loss, whatever earlier hits did.
        entity.setHealth(20.0F);
        entity.hurt(source, amount);
        return 20.0F - entity.getHealth();
    }

    private static ServerPlayer armed() {
        ServerPlayer player = TestGame.fresh().player();
        TestGame.wearFullSet(player);
        return player;
    }

    /**
     * The count builds up over a test because the particle list is never cleared.
     */
    private static long bright(ServerLevel level) {
        return level.particles.stream()
                .filter(p -> p.options() == ResonanceParticleEffects.NEON_PURPLE_BRIGHT_DUST).count();
    }

    @Test
    void guardBacklashStrikeCaptureAndArrowReturn() {
        ServerPlayer player = armed();
        ServerLevel level = player.serverLevel();
        level.setDifficulty(Difficulty.HARD);
        Creeper attacker = mob(level, 2.5);

        // Backlash at 60: push 1.35 + 0.6 * 0.5 = 1.65 along +x, lift 0.22, thorns 2, cost 7 -> 53.
        // Guard at 53: ratio 0.18 + 53/500 = 0.286, prevents 2.86 of 10 at 3 a point -> 44.42.
        TestGame.set(player, "charge", 60.0);
        // 10 - 2.86 prevented = 7.14 lost.
        assertEquals(7.14F, loss(player, player.damageSources().mobAttack(attacker), 10.0F), EPS);
        // 53 - 2.86 × 3 = 44.42.
        assertEquals(44.42, TestGame.<Double>get(player, "charge"), EPS);
        assertEquals(1.65, attacker.getDeltaMovement().x, EPS);
        assertEquals(0.22, attacker.getDeltaMovement().y, EPS);
        // 20 - 2 thorns = 18.
        assertEquals(18.0F, attacker.getHealth(), EPS);
        assertEquals(14, TestGame.<Integer>get(player, "backlashCooldown"));

        // Lightning (charge 0, Hard): 34% of 5, captures 40 * 0.18 = 7.2 (under 10: no guard).
        TestGame.set(player, "charge", 0.0);
        assertEquals(1.7F, loss(player, player.damageSources().lightningBolt(), 5.0F), EPS);
        assertEquals(7.2, TestGame.<Double>get(player, "charge"), EPS);
        // A plain blast: 82% of 10, captures min(24, 4 + 22) * 0.18 = 4.32.
        TestGame.set(player, "charge", 0.0);
        assertEquals(8.2F, loss(player, player.damageSources().explosion(null, null), 10.0F), EPS);
        assertEquals(4.32, TestGame.<Double>get(player, "charge"), EPS);

        // Sprinting strike at 60 (flow 0): bonus 0.8 + 60/28, cost 12, target pushed 0.52 away;
        // as the chain's third technique it also surges 4 * 0.18.
        Creeper target = mob(level, 1.5);
        TestGame.set(player, "charge", 60.0);
        TestGame.set(player, "flow", 0.0);
        player.setSprinting(true);
        // 4 + 0.8 + 2.142857 ≈ 6.943 lost.
        assertEquals(4.0F + 0.8F + 60.0F / 28.0F, loss(target, player.damageSources().playerAttack(player), 4.0F), EPS);
        // 60 - 12 + 0.72 = 48.72.
        assertEquals(48.72, TestGame.<Double>get(player, "charge"), EPS);
        assertEquals(0.52, target.getDeltaMovement().x, EPS);

        // An arrow shot by a mob 5 blocks away goes back to the owner's eyes at its speed.
        TestGame.set(player, "charge", 60.0);
        Creeper archer = mob(level, 5.5);
        Arrow arrow = new Arrow(level);
        arrow.setOwner(archer);
        arrow.setDeltaMovement(-1.5, 0.0, 0.0);
        // The cancelled impact means the arrow doesn't hit the player.
        ProjectileImpactEvent impact = NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new EntityHitResult(player)));
        assertTrue(impact.isCanceled());
        assertSame(player, arrow.getOwner());
        Vec3 back = archer.getEyePosition().subtract(player.position()).normalize();
        // The speed of 1.5 is kept, while the direction turns toward the archer's eyes (dot
        // product 1).
        assertEquals(1.5, arrow.getDeltaMovement().length(), EPS);
        assertEquals(1.0, arrow.getDeltaMovement().normalize().dot(back), EPS);
        // The arrow is moved to 0.55 from the player's position.
        assertEquals(0.55, arrow.position().subtract(player.position()).length(), EPS);
    }

    @Test
    void strikeArcsToTheNearestOtherEnemyOnly() {
        ServerPlayer player = armed();
        ServerLevel level = player.serverLevel();
        Creeper struck = mob(level, 2.5);
        Creeper chained = mob(level, 4.5);
        player.setSprinting(true);

        // 80 - 12 = 68 left: arc for 2 + 4.5/40 (Normal flow gain 10 * 0.45 = 4.5), then 6 * 0.9874.
        TestGame.set(player, "charge", 80.0);
        struck.hurt(player.damageSources().playerAttack(player), 4.0F);
        // 20 - 2.1125 = 17.8875 health left.
        assertEquals(20.0F - 2.1125F, chained.getHealth(), EPS);
        // 68 - 5.9244 = 62.0756.
        assertEquals(68.0 - 6.0 * (1.0 - 4.5 * 0.0028), TestGame.<Double>get(player, "charge"), EPS);
        assertEquals(40, TestGame.<Integer>get(player, "arcCooldown"));
        assertEquals(1, TestGame.<Integer>get(player, "resonanceArcs"));
        // The stream from struck to chained: 13 segments at 0.68, a bright point every third.
        assertEquals(5, bright(level));
        assertTrue(level.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.AMETHYST_BLOCK_RESONATE
                && s.pos().equals(chained.blockPosition())));

        // No other enemy: no arc, nothing spent beyond the strike, cooldown untouched.
        chained.discard();
        TestGame.set(player, "arcCooldown", 0);
        TestGame.set(player, "charge", 80.0);
        TestGame.set(player, "flow", 0.0);
        struck.hurt(player.damageSources().playerAttack(player), 4.0F);
        // Only the strike's 12 is spent, because no arc fired.
        assertEquals(68.0, TestGame.<Double>get(player, "charge"), EPS);
        assertEquals(0, TestGame.<Integer>get(player, "arcCooldown"));
        // Still five bright points, so the second strike added none.
        assertEquals(5, bright(level));

        // Overdrive: the arc cooldown is 24.
        Creeper other = mob(level, 4.5);
        TestGame.set(player, "overdrive", true);
        struck.hurt(player.damageSources().playerAttack(player), 4.0F);
        assertTrue(other.getHealth() < 20.0F);
        // Overdrive gives 24 where the arc above gave 40.
        assertEquals(24, TestGame.<Integer>get(player, "arcCooldown"));
    }

    @Test
    void creeperBlastDrainsFlowAndPaysItsRewardAfterTheGuard() {
        ServerPlayer player = armed();
        Creeper creeper = mob(player.serverLevel(), 2.5);
        TestGame.set(player, "charge", 30.0);
        TestGame.set(player, "flow", 40.0);
        // 82% of 10 = 8.2; flow drained first, so the guard at 30 takes 0.24 (1.968 at 3 a point)
        // before the fixed 25 is added: 30 - 5.904 + 25.
        assertEquals(8.2F - 1.968F, loss(player, player.damageSources().explosion(creeper, creeper), 10.0F), EPS);
        assertEquals(49.096, TestGame.<Double>get(player, "charge"), EPS);
        // Flow went from 40 to 0.
        assertEquals(0.0, TestGame.<Double>get(player, "flow"), EPS);
    }
}

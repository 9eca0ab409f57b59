package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.GameHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Creeper;

class LandingTest {
    private static final double EPS = 1.0E-3;

    private static ServerPlayer armed(double charge) {
        ServerPlayer player = TestGame.fresh().player();
        TestGame.wearFullSet(player);
        TestGame.set(player, "charge", charge);
        return player;
    }

    /** Health lost to a fall of the given distance, from full health. */
    private static float fall(ServerPlayer player, float distance) {
        // Health is reset so each call measures one fall from full health.
        player.setHealth(20.0F);
        player.causeFallDamage(distance, 1.0F, player.damageSources().fall());
        return 20.0F - player.getHealth();
    }

    @Test
    void protectedFallReboundsOthersAreRescaled() {
        // 30 charge, 10 blocks on stone: protected, no damage, a low-tier rebound of 0.30 up and
        // the roll pose held (rollTicks 10, rollCooldown 18).
        ServerPlayer player = armed(30.0);
        // Falling at 1.2; the rebound replaces this with 0.30 upward.
        player.setDeltaMovement(0.0, -1.2, 0.0);
        assertEquals(0.0F, fall(player, 10.0F));
        assertEquals(0.30, player.getDeltaMovement().y, EPS);
        assertEquals(10, TestGame.<Integer>get(player, "rollTicks"));
        assertEquals(18, TestGame.<Integer>get(player, "rollCooldown"));

        // A rebound late in a life, then a respawn restarts tickCount: the old deadlines neither
        // hold the roll nor block the next protected landing.
        player = armed(30.0);
        // A large tickCount, then 0, stands for a respawn that restarts the count.
        player.tickCount = 100000;
        assertEquals(0.0F, fall(player, 10.0F));
        player.tickCount = 0;
        // 12 ticks outlast the 10 roll ticks.
        GameHost.get().tick(12);
        assertEquals(0, TestGame.<Integer>get(player, "rollTicks"));
        // Refilled so only a stale deadline could block the protected landing.
        TestGame.set(player, "charge", 30.0);
        assertEquals(0.0F, fall(player, 10.0F));

        // 10 charge: unprotected; the set's x0.45 stays, so ceil(7 * 0.45) = 4. The impact is
        // captured first, (10 - 1.5) * (0.65 + 4 * 0.18) * 0.40 (Normal) -> 14.658, then the guard
        // takes 0.18 + 14.658/500 of the 4 at 3 charge a point.
        player = armed(10.0);
        // 4 * (0.18 + 0.0293) = 0.837 guarded, so 3.163 is lost.
        double guarded = 4.0 * (0.18 + 14.658 / 500.0);
        assertEquals(4.0 - guarded, fall(player, 10.0F), EPS);
        // 14.658 - 3 * 0.837 = about 12.146.
        assertEquals(14.658 - 3.0 * guarded, TestGame.<Double>get(player, "charge"), EPS);
    }

    @Test
    void sneakingRollReplacesTheShockwave() {
        // A 6-block fall is below the protected window (7), so the set's x0.45 stays.
        ServerPlayer player = armed(30.0);
        Creeper creeper = new Creeper(player.serverLevel());
        creeper.setPos(2.5, 64.0, 0.5);
        player.serverLevel().addFreshEntity(creeper);

        // Sneaking: a roll for 5 + 3 * 0.2 = 5.6 (flow +4.5), damage x0.30 (fall <= 7) of 3 * 0.45
        // -> 1, less the guard at 24.4: 0.18 + 24.4/500 + 4.5/900; exit 0.30 along the look (+z);
        // no shockwave, the creeper is untouched.
        player.setShiftKeyDown(true);
        // 0.18 + 0.0488 + 0.005 = 0.2338.
        double guarded = 0.18 + 24.4 / 500.0 + 4.5 / 900.0;
        assertEquals(1.0 - guarded, fall(player, 6.0F), EPS);
        assertEquals(24.4 - guarded * 3.0 * (1.0 - 4.5 * 0.0028), TestGame.<Double>get(player, "charge"), EPS);
        assertEquals(0.30, player.getDeltaMovement().z, EPS);
        assertEquals(20.0F, creeper.getHealth());

        // Standing: the shockwave spends all 30 (radius 2.5 + 30/20 = 4) and hits the creeper at 2
        // for 1.5 + 4.5 * 0.5 + 6/8 = 4.5; the player takes ceil(3 * 0.45) = 2.
        player.setShiftKeyDown(false);
        TestGame.set(player, "charge", 30.0);
        TestGame.set(player, "flow", 0.0);
        // ceil(1.35) = 2.
        assertEquals(2.0F, fall(player, 6.0F));
        assertEquals(0.0, TestGame.<Double>get(player, "charge"), EPS);
        // 20 - 4.5 = 15.5.
        assertEquals(15.5F, creeper.getHealth(), EPS);
    }
}

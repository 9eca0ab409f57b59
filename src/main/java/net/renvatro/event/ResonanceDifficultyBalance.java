/*
 * Turns raw gain amounts into difficulty-scaled Flow and Resonance gains. Normal is the
 * fall-through branch, so any difficulty other than Peaceful, Easy or Hard gets the Normal rate.
 */
package net.renvatro.event;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;

/**
 * Scales Flow and Resonance gains by world difficulty. Peaceful yields no gain.
 */
public final class ResonanceDifficultyBalance {
    private ResonanceDifficultyBalance() {
    }

    public static boolean peaceful(final Player player) {
        return player.level().getDifficulty() == Difficulty.PEACEFUL;
    }

    /**
     * The multipliers are 0.85 on Easy, 0.45 on Normal and 0.22 on Hard, so a raw gain of 10
     * becomes 8.5, 4.5 or 2.2.
     */
    public static double flowGain(final Player player, final double raw) {
        final Difficulty difficulty = player.level().getDifficulty();
        if (difficulty == Difficulty.PEACEFUL) {
            return 0.0D;
        }
        if (difficulty == Difficulty.EASY) {
            return raw * 0.85D;
        }
        if (difficulty == Difficulty.HARD) {
            return raw * 0.22D;
        }
        return raw * 0.45D;
    }

    /**
     * Resonance is scaled a little below Flow at each level (0.80, 0.40, 0.18), so a raw gain of
     * 10 becomes 8, 4 or 1.8.
     */
    public static double resonanceGain(final Player player, final double raw) {
        final Difficulty difficulty = player.level().getDifficulty();
        if (difficulty == Difficulty.PEACEFUL) {
            return 0.0D;
        }
        if (difficulty == Difficulty.EASY) {
            return raw * 0.80D;
        }
        if (difficulty == Difficulty.HARD) {
            return raw * 0.18D;
        }
        return raw * 0.40D;
    }
}

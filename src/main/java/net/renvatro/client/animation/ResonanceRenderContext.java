/*
 * Decides once per run whether vanilla first-person hand rendering should be wrapped, and tracks
 * per thread whether a first-person arm is being drawn. shouldWrapVanillaFirstPersonHands checks a
 * fixed list of mod ids, caches the answer in a static field and logs it, and every other method
 * calls it first. Callers bracket arm rendering with beginFirstPersonArm and endFirstPersonArm,
 * and isFirstPersonArmRender reports whether the current thread is inside such a bracket.
 */
package net.renvatro.client.animation;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;
import net.renvatro.RenvaTroMod;

public final class ResonanceRenderContext {
    /**
     * Mod ids that take over first-person hand rendering; if any one is loaded, wrapping is
     * disabled.
     */
    private static final String[] FIRST_PERSON_RENDER_OWNER_IDS = {"punchy", "firstperson", "firstpersonmodel", "first_person_model"};
    /**
     * Per-thread nesting depth of begin/end calls; zero means no first-person arm is being drawn.
     */
    private static final ThreadLocal<Integer> FIRST_PERSON_ARM_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Null until detection has run, then holds the cached answer for the rest of the run.
     */
    private static Boolean dedicatedHandContextEnabled;
    private static String disabledBy = "";

    private ResonanceRenderContext() {
    }

    /** Vanilla first-person arms are wrapped only while no external hand/render owner is loaded. */
    public static boolean shouldWrapVanillaFirstPersonHands() {
        // The cached result is returned, so the mod list is checked and logged only on the first
        // call, whether detection succeeded or failed.
        if (dedicatedHandContextEnabled != null) {
            return dedicatedHandContextEnabled;
        }
        List<String> conflicts = new ArrayList<>();
        try {
            ModList modList = ModList.get();
            for (String modId : FIRST_PERSON_RENDER_OWNER_IDS) {
                if (modList.isLoaded(modId)) {
                    conflicts.add(modId);
                }
            }
            RenvaTroMod.LOGGER.info(
                    "[ResonanceTelemetry] OPTIMIZATION_COMPAT sodium={} embeddium={} modernfix={} modelPath=vanilla_modelpart armorPath=vanilla_humanoid_layer",
                    modList.isLoaded("sodium"),
                    modList.isLoaded("embeddium"),
                    modList.isLoaded("modernfix")
            );
        } catch (RuntimeException | LinkageError throwable) {
            // Detection failed: leave the hands to vanilla rendering.
            dedicatedHandContextEnabled = false;
            disabledBy = "detection_error:" + throwable.getClass().getSimpleName();
            // Drops any depth already recorded on this thread, so no stale count outlives the
            // switch to disabled.
            FIRST_PERSON_ARM_DEPTH.remove();
            RenvaTroMod.LOGGER.warn(
                    "[ResonanceTelemetry] FIRST_PERSON_CONTEXT disabled owner=unknown reason={} strategy=hands_off",
                    throwable.getClass().getSimpleName()
            );
            return false;
        }
        // Enabled only when no listed id is loaded; the ids found are joined into disabledBy, for
        // example "punchy,firstperson".
        dedicatedHandContextEnabled = conflicts.isEmpty();
        if (dedicatedHandContextEnabled) {
            RenvaTroMod.LOGGER.info(
                    "[ResonanceTelemetry] FIRST_PERSON_CONTEXT enabled owner=vanilla_player_renderer"
            );
        } else {
            disabledBy = String.join(",", conflicts);
            FIRST_PERSON_ARM_DEPTH.remove();
            RenvaTroMod.LOGGER.info(
                    "[ResonanceTelemetry] FIRST_PERSON_CONTEXT disabled owner=external modIds={} strategy=hands_off",
                    disabledBy
            );
        }
        return dedicatedHandContextEnabled;
    }

    public static String disabledBy() {
        // Forces detection first, so the reason is filled in; it stays empty while wrapping is
        // enabled.
        shouldWrapVanillaFirstPersonHands();
        return disabledBy;
    }

    public static void beginFirstPersonArm() {
        if (!shouldWrapVanillaFirstPersonHands()) {
            return;
        }
        // A counter rather than a flag lets nested begin calls pair with their ends: two begins
        // then one end leaves depth 1, still counted as an arm render.
        FIRST_PERSON_ARM_DEPTH.set(FIRST_PERSON_ARM_DEPTH.get() + 1);
    }

    public static void endFirstPersonArm() {
        if (!shouldWrapVanillaFirstPersonHands()) {
            return;
        }
        int depth = FIRST_PERSON_ARM_DEPTH.get();
        // Depth 1 or less removes the entry, which also makes an unmatched end at depth 0 harmless
        // instead of going negative.
        if (depth <= 1) {
            FIRST_PERSON_ARM_DEPTH.remove();
        } else {
            FIRST_PERSON_ARM_DEPTH.set(depth - 1);
        }
    }

    public static boolean isFirstPersonArmRender() {
        // Always false while wrapping is disabled, whatever depth remains.
        return shouldWrapVanillaFirstPersonHands() && FIRST_PERSON_ARM_DEPTH.get() > 0;
    }

    /**
     * Removes this thread's depth without checking whether wrapping is enabled.
     */
    public static void clear() {
        FIRST_PERSON_ARM_DEPTH.remove();
    }
}

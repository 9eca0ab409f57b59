/*
 * Registers the /resonance command tree. Bare /resonance and /resonance status print the caller's
 * Resonance debug values, help prints usage text, and prime, reset and anim need permission level
 * 2. Each anim pose literal passes a fixed pose name to ResonanceAnimationTestEvents, whose start,
 * stop and status calls own the per-player test state. Apart from help and the anim list, every
 * handler needs a player source and returns 0 with a failure message otherwise; successful
 * handlers return 1.
 */
package net.renvatro.event;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME)
public final class ResonanceCommandEvents {

    private ResonanceCommandEvents() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        // The permission check on the anim node gates all of its children, and both bare anim and
        // anim list show the pose list. Each pose literal must match a DebugPose id, or it ends in
        // the unknown-test failure.
        event.getDispatcher().register(Commands.literal("resonance")
                .executes(context -> status(context.getSource()))
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.literal("help")
                        .executes(context -> help(context.getSource())))
                .then(Commands.literal("prime")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> prime(context.getSource())))
                .then(Commands.literal("reset")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> reset(context.getSource())))
                .then(Commands.literal("anim")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> animationHelp(context.getSource()))
                        .then(Commands.literal("list").executes(context -> animationHelp(context.getSource())))
                        .then(Commands.literal("status").executes(context -> animationStatus(context.getSource())))
                        .then(Commands.literal("stop").executes(context -> animationStop(context.getSource())))
                        .then(Commands.literal("roll").executes(context -> animation(context.getSource(), "roll")))
                        .then(Commands.literal("slam").executes(context -> animation(context.getSource(), "slam")))
                        .then(Commands.literal("dash").executes(context -> animation(context.getSource(), "dash")))
                        .then(Commands.literal("vault").executes(context -> animation(context.getSource(), "vault")))
                        .then(Commands.literal("wallrun_left").executes(context -> animation(context.getSource(), "wallrun_left")))
                        .then(Commands.literal("wallrun_right").executes(context -> animation(context.getSource(), "wallrun_right")))
                        .then(Commands.literal("walljump_left").executes(context -> animation(context.getSource(), "walljump_left")))
                        .then(Commands.literal("walljump_right").executes(context -> animation(context.getSource(), "walljump_right")))
                        .then(Commands.literal("waterrun").executes(context -> animation(context.getSource(), "waterrun")))
                        .then(Commands.literal("leap").executes(context -> animation(context.getSource(), "leap")))
                        .then(Commands.literal("echo").executes(context -> animation(context.getSource(), "echo")))
                        .then(Commands.literal("overdrive").executes(context -> animation(context.getSource(), "overdrive")))
                        .then(Commands.literal("flowlock").executes(context -> animation(context.getSource(), "flowlock")))));
    }

    /**
     * Sends two chat lines, the first with charge and flow formatted to one decimal. Passing false
     * to sendSuccess keeps the feedback from being broadcast to operators.
     */
    private static int status(final CommandSourceStack source) {
        final ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This Resonance command must be run by a player."));
            return 0;
        }

        final ResonanceEvents.DebugStatus s = ResonanceEvents.debugStatus(player);
        source.sendSuccess(() -> Component.literal(String.format(
                "Resonance pieces=%d resonance=%.1f flow=%.1f combo=x%d overdrive=%s",
                s.pieces(), s.charge(), s.flow(), s.combo(), s.overdrive())), false);
        source.sendSuccess(() -> Component.literal(String.format(
                "active wall=%d water=%d slam=%s | cooldowns dash=%d leap=%d kick=%d slam=%d roll=%d vault=%d",
                s.wallTicks(), s.surfaceTicks(), s.slamActive(), s.dashCooldown(), s.leapCooldown(),
                s.wallKickCooldown(), s.slamCooldown(), s.rollCooldown(), s.vaultCooldown())), false);
        return 1;
    }

    /**
     * Static text only, so it runs for any source and always returns 1.
     */
    private static int help(final CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Resonance is contextual; there are no custom keybinds."), false);
        source.sendSuccess(() -> Component.literal("Sprint movement and varied techniques build Flow; active Flow feeds stored Resonance."), false);
        source.sendSuccess(() -> Component.literal("Baseline traversal costs no Resonance: sprint-vault low obstacles; Jump into a 1-2 block wall = Wall Mount; jump beside/into a wall = Wall Run; Jump during Wall Run = 35° Wall Jump (Sneak also remains accepted)."), false);
        source.sendSuccess(() -> Component.literal("At 15+ Resonance: sprint onto exposed water to Water Run; press Jump to break free or climb onto shore, Sneak to drop into the water."), false);
        source.sendSuccess(() -> Component.literal("Resonance abilities: 10+ Kinetic Leap; ~12+ Slam; ~18+ Dash; hold Sneak on a 3+ block landing = Roll; stationary Sneak at ~16+ = Echo Pulse."), false);
        source.sendSuccess(() -> Component.literal("Difficulty controls charging: Peaceful keeps both meters full; Easy charges fast; Normal is standard; Hard charges slowly. /resonance prime and /resonance reset remain test tools."), false);
        source.sendSuccess(() -> Component.literal("Temporary animation harness: /resonance anim list. It previews poses while standing still without moving the player or spending Resonance."), false);
        return 1;
    }

    private static int animationHelp(final CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Temporary visual-only animation tests: " + ResonanceAnimationTestEvents.supportedPoses()), false);
        source.sendSuccess(() -> Component.literal("Use /resonance anim <name>, /resonance anim status, or /resonance anim stop. Telemetry: [ResonanceAnimationTest] + [ResonancePoseTelemetry]."), false);
        return 1;
    }

    /**
     * Returns 0 for non-player sources and for unknown names. The unknown branch can only trigger
     * if a literal and the enum ids disagree, since each literal passes a fixed name.
     */
    private static int animation(final CommandSourceStack source, final String pose) {
        final ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This Resonance animation test must be run by a player."));
            return 0;
        }

        if (!ResonanceAnimationTestEvents.start(player, pose)) {
            source.sendFailure(Component.literal("Unknown Resonance animation test: " + pose));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Animation test started: " + pose + ". Stand still in third person; gameplay/energy are unchanged."), false);
        return 1;
    }

    private static int animationStatus(final CommandSourceStack source) {
        final ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This Resonance animation test must be run by a player."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Animation test: " + ResonanceAnimationTestEvents.status(player)), false);
        return 1;
    }

    /**
     * Returns 1 even when nothing was running; only the message tells the two cases apart.
     */
    private static int animationStop(final CommandSourceStack source) {
        final ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This Resonance animation test must be run by a player."));
            return 0;
        }

        final boolean stopped = ResonanceAnimationTestEvents.stop(player);
        source.sendSuccess(() -> Component.literal(stopped ? "Animation test stopped." : "No animation test is active."), false);
        return 1;
    }

    /**
     * The numbers in the success message are fixed text, not values read back from the player.
     */
    private static int prime(final CommandSourceStack source) {
        final ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This Resonance command must be run by a player."));
            return 0;
        }
        ResonanceEvents.debugPrime(player);
        source.sendSuccess(() -> Component.literal("Resonance primed: 90 Resonance, at least 80 Flow, cooldowns cleared."), false);
        return 1;
    }

    private static int reset(final CommandSourceStack source) {
        final ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("This Resonance command must be run by a player."));
            return 0;
        }
        ResonanceEvents.debugReset(player);
        source.sendSuccess(() -> Component.literal("Resonance runtime state reset."), false);
        return 1;
    }
}

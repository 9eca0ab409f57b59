/*
 * Exercises the mod's /resonance command tree in two ways. One is the test host's command runner,
 * acting as its in-game player. The other is a private dispatcher filled by posting the
 * registration event, so the test can build sources with a null entity and a chosen permission
 * level. Each test checks the lines a subcommand returns, the meter values it writes into player
 * state (read through TestGame.get) and the snapshot the client state holds for that player.
 */
package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import host.GameHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.renvatro.network.ResonanceClientState;

class CommandsTest {
    /**
     * Failure text that each of the four non-animation commands sends to a source with no player;
     * the anim subcommand words its refusal differently and is checked on its own.
     */
    private static final String PLAYER_ONLY = "This Resonance command must be run by a player.";

    /** The mod's command tree, registered on a dispatcher of our own as a server (re)load does. */
    private static CommandDispatcher<CommandSourceStack> dispatcher() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posting the event lets every registered listener add its commands to this dispatcher,
        // which is separate from the host's, so execute can be called with sources the test builds
        // itself.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    private static String only(List<String> lines) {
        // The whole list goes into the failure message, so an extra or missing line shows up when
        // the size is not one.
        assertEquals(1, lines.size(), lines.toString());
        return lines.get(0);
    }

    @Test
    void statusAndAnimationCommandsByPlayer() {
        GameHost host = TestGame.fresh();
        TestGame.wearFullSet(host.player());

        List<String> status = host.command("/resonance status");
        // Status answers with two lines: the meters first, then active states and cooldowns.
        assertEquals(2, status.size());
        // The [.,] lets either decimal separator through, whatever the number formatting produces.
        assertTrue(status.get(0).matches("Resonance pieces=4 resonance=0[.,]0 flow=0[.,]0 combo=x0 overdrive=false"),
                status.get(0));
        assertEquals("active wall=0 water=0 slam=false | cooldowns dash=0 leap=0 kick=0 slam=0 roll=0 vault=0",
                status.get(1));

        assertTrue(only(host.command("/resonance anim roll")).startsWith("Animation test started: roll."));
        // Right after the start the test has age 0 and all 12 frames remaining.
        assertEquals("Animation test: roll age=0 remaining=12", only(host.command("/resonance anim status")));
        // The first frame reaches the client at once with the roll flag.
        assertTrue(ResonanceClientState.snapshot(host.player().getId()).has(ResonanceClientState.FLAG_KINETIC_ROLL));
        assertEquals("Animation test stopped.", only(host.command("/resonance anim stop")));
        assertEquals("Animation test: none", only(host.command("/resonance anim status")));
        // Stopping leaves no flag at all in the snapshot, not just the roll flag.
        assertEquals(0, ResonanceClientState.snapshot(host.player().getId()).flags());
    }

    @Test
    void consoleSourcesAndPermissionZeroAreRefused() throws CommandSyntaxException {
        GameHost host = TestGame.fresh();
        CommandDispatcher<CommandSourceStack> dispatcher = dispatcher();

        for (String command : List.of("resonance", "resonance status", "resonance prime", "resonance reset")) {
            // A new source is built each time because failures pile up on a source and only the
            // entry at index 0 is read; permission 4 shows the refusal comes from the player
            // check, not from permissions.
            CommandSourceStack console = new CommandSourceStack(null, 4);
            assertEquals(0, dispatcher.execute(command, console), command);
            assertEquals(PLAYER_ONLY, console.getFailures().get(0).getString());
            assertTrue(console.getSuccesses().isEmpty());
        }
        CommandSourceStack console = new CommandSourceStack(null, 4);
        assertEquals(0, dispatcher.execute("resonance anim roll", console));
        assertEquals("This Resonance animation test must be run by a player.", console.getFailures().get(0).getString());

        ServerPlayer player = host.player();
        for (String command : List.of("resonance prime", "resonance reset", "resonance anim roll")) {
            // At permission 0 these nodes cannot be reached, so the dispatcher throws a syntax
            // exception instead of returning 0.
            assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(command, new CommandSourceStack(player, 0)));
        }
        // Charge is still 0, so the refused prime wrote nothing.
        assertEquals(0.0, (double) TestGame.get(player, "charge"));
        // Status and help stay open to every player.
        assertEquals(1, dispatcher.execute("resonance status", new CommandSourceStack(player, 0)));
        assertEquals(1, dispatcher.execute("resonance help", new CommandSourceStack(player, 0)));
    }

    @Test
    void primeFillsMetersAndResetClearsThem() {
        GameHost host = TestGame.fresh();
        ServerPlayer player = host.player();
        // Flow is set above the 80 floor and a dash cooldown is set so the prime can be seen
        // keeping the higher Flow and clearing cooldowns.
        TestGame.set(player, "flow", 95.0);
        TestGame.set(player, "dashCooldown", 30);

        assertEquals("Resonance primed: 90 Resonance, at least 80 Flow, cooldowns cleared.",
                only(host.command("/resonance prime")));
        assertEquals(90.0, (double) TestGame.get(player, "charge"));
        assertEquals(95.0, (double) TestGame.get(player, "flow"), "prime never lowers Flow");
        assertEquals(3, (int) TestGame.get(player, "combo"));
        assertEquals(0, (int) TestGame.get(player, "dashCooldown"));
        // The client snapshot already holds the new charge without any tick passing.
        assertEquals(90.0F, ResonanceClientState.snapshot(player.getId()).charge());

        assertEquals("Resonance runtime state reset.", only(host.command("/resonance reset")));
        assertEquals(0.0, (double) TestGame.get(player, "charge"));
        assertEquals(0.0, (double) TestGame.get(player, "flow"));
        assertEquals(0.0F, ResonanceClientState.snapshot(player.getId()).charge());
    }

    @Test
    void animationEndsAfterItsFramesAndStopWithoutTestSaysSo() {
        GameHost host = TestGame.fresh();
        // No armour is worn here; the animation test starts anyway.
        host.command("/resonance anim roll");
        // Twelve frames, then the release tick removes the test.
        host.tick(12);
        // After twelve ticks the finished test is still listed with nothing remaining; only the
        // next tick removes it.
        assertEquals("Animation test: roll age=12 remaining=0", only(host.command("/resonance anim status")));
        host.tick(1);
        assertEquals("Animation test: none", only(host.command("/resonance anim status")));
        assertFalse(ResonanceClientState.snapshot(host.player().getId()).has(ResonanceClientState.FLAG_KINETIC_ROLL));
        assertEquals("No animation test is active.", only(host.command("/resonance anim stop")));
    }
}

package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.GameHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.renvatro.config.ResonanceClientConfig;
import net.renvatro.network.ResonanceClientState;
import net.renvatro.network.ResonanceStatePayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 12 and 14 on the client side. The HUD and jump tests post the client tick and GUI render
 * themselves, as a client connected to a remote server ticks: in the integrated host the server
 * tick of an unarmored player sends an empty state payload every tick
 * (ResonanceEvents.resetStateIfUnequipped drops the entry that remembers it was sent).
 */
class HudTest {
    /**
     * Echo boxes are picked out of the frame's fills by this exact colour.
     */
    private static final int ECHO_BOX = 0xE8FFE6FF;
    private GameHost host;

    @BeforeEach
    void leaveAndJoin() {
        host = TestGame.fresh();
        // A client tick with no player is the mod's "left the world" path: it clears every HUD cache.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nulled for one tick only and restored below, so the test keeps its client player.
        mc.player = null;
        clientTick();
        mc.player = player;
    }

    @AfterEach
    void restoreColour() {
        // Config and key state are shared across tests, so both are put back after each one.
        ResonanceClientConfig.HUD_BAR_COLOR.set("8F3CFF");
        Minecraft.getInstance().options.keyJump.setDown(false);
    }

    /**
     * Fields not named here go out as zero; the payload travels the registered network path into
     * the client snapshot.
     */
    private void send(float charge, float flow, int pieces, int echoCooldown, int flags) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(host.player(), new ResonanceStatePayload(
                host.player().getId(), charge, flow, 0, pieces, 0, 0, echoCooldown, 0, 0, 0, 0, 0F, 0F, flags));
    }

    private static void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private static GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics(GameHost.GUI_WIDTH, GameHost.GUI_HEIGHT);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        return graphics;
    }

    private static List<String> texts(GuiGraphics graphics) {
        return graphics.texts().stream().map(GuiGraphics.Text::text).toList();
    }

    @Test
    void hudDrawsEasedBarsInConfiguredColourWithLabelsAndHint() {
        ResonanceClientConfig.HUD_BAR_COLOR.set("00FF80");
        // The bars ease from 0, so three client ticks are needed to reach the figures below.
        send(50F, 40F, 4, 0, 0);
        clientTick();
        clientTick();
        clientTick();
        GuiGraphics frame = render();
        // Each tick closes 42% of the gap: charge 21, 33.18, 40.24 -> 42 of 104 px; flow 16.8,
        // 26.54, 32.20 -> 33 px. Bars at x 186..294, flow bar y 188, resonance bar y 195.
        assertTrue(frame.fills().contains(new GuiGraphics.Fill(188, 190, 221, 191, 0xFF00FF80)), frame.fills()::toString);
        // Resonance fill: 42 px wide, 3 px high.
        assertTrue(frame.fills().contains(new GuiGraphics.Fill(188, 197, 230, 200, 0xFF00FF80)), frame.fills()::toString);
        assertEquals(List.of("RESONANCE 40%", "FLOW 32%", "RESONANCE 40%", "hold sneak while still: echo pulse / recon"),
                texts(frame));
    }

    @Test
    void hudStateRulesClampOverdriveWallHintAndHiding() {
        ResonanceClientConfig.HUD_BAR_COLOR.set("00FF80");
        int id = host.player().getId();
        // NaN charge reads 0, flow and pieces are clamped, wall side -5 is -1, unassigned bit 4 is masked.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(host.player(), new ResonanceStatePayload(
                id, Float.NaN, 250F, 0, 9, 0, 0, 0, 0, 0, 0, -5, 0F, 0F, 0x4 | 0x1 | 0x2));
        ResonanceClientState.Snapshot snapshot = ResonanceClientState.snapshot(id);
        // Flow 250 clamps to 100 and 9 pieces to 4.
        assertEquals(List.of(0F, 100F, 4, -1, 3), List.of(snapshot.charge(), snapshot.flow(), snapshot.pieces(),
                snapshot.wallSide(), snapshot.flags()));

        clientTick();
        GuiGraphics frame = render();
        // Overdrive: the resonance bar (0) gets no fill, the flow bar (42% -> 44 px) keeps the plain
        // colour, wall run outranks overdrive in the label, the wall hint shows with kick cooldown 0.
        assertTrue(frame.fills().contains(new GuiGraphics.Fill(188, 190, 232, 191, 0xFF00FF80)), frame.fills()::toString);
        assertEquals(List.of("WALL RESONANCE", "FLOW 42%", "RESONANCE 0%", "jump: wall jump"), texts(frame));

        // 0x1 alone is overdrive without the wall flag, so the label becomes OVERDRIVE.
        send(60F, 0F, 4, 0, 0x1);
        clientTick();
        frame = render();
        // 60 * 0.42 = 25.2 -> 26 px in the bright colour (each channel 40% toward white).
        assertTrue(frame.fills().contains(new GuiGraphics.Fill(188, 197, 214, 200, 0xFF66FFB3)), frame.fills()::toString);
        assertEquals("OVERDRIVE", texts(frame).get(0));

        // Restored in finally, so a failed assertion cannot leave the GUI hidden for later tests.
        Minecraft.getInstance().options.hideGui = true;
        try {
            assertEquals(0, render().fills().size());
        } finally {
            Minecraft.getInstance().options.hideGui = false;
        }
        // Zero pieces hides the HUD entirely.
        send(60F, 0F, 0, 0, 0);
        clientTick();
        assertEquals(0, render().fills().size());
    }

    @Test
    void freshJumpPressOnWallRunSendsWallJumpToServer() {
        ServerPlayer server = host.player();
        TestGame.wearFullSet(server);
        // Server side of a wall run: 5 ticks on a wall facing +x.
        TestGame.set(server, "wallTicks", 5);
        TestGame.set(server, "lastWallNormal", new Vec3(1, 0, 0));
        // The client decides to send the jump from this snapshot: 4 pieces and the wall flag 0x2.
        send(40F, 40F, 4, 0, 0x2);
        Minecraft.getInstance().options.keyJump.setDown(true);
        clientTick();
        // Kick 35 degrees off the +X wall along +Z at the minimum 0.62 speed, lift 0.42.
        Vec3 motion = server.getDeltaMovement();
        // 0.62 * sin 35 degrees is about 0.356; the z part below is about 0.508.
        assertEquals(0.62 * Math.sin(Math.toRadians(35)), motion.x, 1e-6);
        assertEquals(0.42, motion.y, 1e-6);
        assertEquals(0.62 * Math.cos(Math.toRadians(35)), motion.z, 1e-6);
        assertEquals(12, (int) TestGame.get(server, "wallKickCooldown"));

        // Holding the key is no fresh press: a second wall run gets no kick.
        TestGame.set(server, "wallTicks", 5);
        // Cooldown cleared so only the held key can block a second kick.
        TestGame.set(server, "wallKickCooldown", 0);
        server.setDeltaMovement(0, 0, 0);
        clientTick();
        assertEquals(Vec3.ZERO, server.getDeltaMovement());
        // Nor does a fresh press with three pieces in the snapshot.
        Minecraft.getInstance().options.keyJump.setDown(false);
        // Released and ticked, so the next press counts as fresh.
        clientTick();
        send(40F, 40F, 3, 0, 0x2);
        Minecraft.getInstance().options.keyJump.setDown(true);
        clientTick();
        assertEquals(Vec3.ZERO, server.getDeltaMovement());
    }

    @Test
    void echoPulseRevealsGlowingMobsInViewFor80Ticks() {
        // The camera looks along +Z from (0.5, 65.62, 0.5).
        Creeper glowing = creeper(0.5, 8.5, true);
        creeper(3.5, 8.5, false);
        creeper(0.5, -7.5, true);
        host.tick(1);
        // An echo cooldown jumping by more than 20 is a pulse; it starts the reveal.
        send(50F, 40F, 4, 200, 0);
        clientTick();
        host.tick(1);
        List<GuiGraphics.Fill> boxes = echoFills(host.lastFrame());
        // Four fills make the one box, for the glowing creeper ahead.
        assertEquals(4, boxes.size(), boxes::toString);
        // Box centred on the screen middle (240), spanning feet to eyes below the horizon (135).
        GuiGraphics.Fill top = boxes.get(0);
        assertEquals(240, (top.x1() + top.x2() - 1) / 2);
        assertTrue(top.y1() > 135 && boxes.get(1).y1() > top.y1(), boxes::toString);

        // The box needs the glowing tag on every frame, not only at the pulse.
        glowing.setGlowingTag(false);
        host.tick(1);
        assertEquals(0, echoFills(host.lastFrame()).size());
        glowing.setGlowingTag(true);
        // Host ticks since the pulse: 1 + 1 + 77 = 79, still inside the 80; the next tick ends the
        // reveal.
        host.tick(77);
        assertEquals(4, echoFills(host.lastFrame()).size());
        host.tick(1);
        assertEquals(0, echoFills(host.lastFrame()).size());
    }

    private static Creeper creeper(double x, double z, boolean glowing) {
        Creeper creeper = new Creeper(Minecraft.getInstance().level);
        // One block above the floor, standing on it.
        creeper.setPos(x, GameHost.FLOOR_Y + 1, z);
        creeper.setGlowingTag(glowing);
        Minecraft.getInstance().level.addFreshEntity(creeper);
        return creeper;
    }

    private static List<GuiGraphics.Fill> echoFills(GuiGraphics frame) {
        return frame.fills().stream().filter(fill -> fill.color() == ECHO_BOX).toList();
    }
}

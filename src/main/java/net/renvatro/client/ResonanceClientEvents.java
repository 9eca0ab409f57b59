/*
 * Each client tick copies the local player's resonance snapshot into static fields, eases the
 * shown charge and flow toward their targets, and starts short flash countdowns when a cooldown
 * jumps up, the combo rises or flow lock turns on. The GUI pass then only reads those fields to
 * draw a flow bar, a resonance bar and centred text lines around them. A state label and a hint
 * line are each chosen by the first matching case in a fixed priority list. When there is no
 * player, every field is zeroed and the shared client state and pose controller are cleared. The
 * HUD stays hidden while the player has no pieces or the GUI is hidden.
 */
package net.renvatro.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.renvatro.client.animation.ResonancePoseController;
import net.renvatro.client.animation.ResonanceRenderContext;
import net.renvatro.config.ResonanceClientConfig;
import net.renvatro.network.ResonanceClientState;

@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ResonanceClientEvents {
    private static final int HUD_WHITE = 0xF0F2F2F6;
    private static final int HUD_WHITE_BRIGHT = 0xFFFFFFFF;
    private static final int HUD_WHITE_DIM = 0xE0D8D8DE;
    private static final int HUD_WHITE_FAINT = 0xAFC8C8D0;
    private static final int HUD_BACKGROUND = 0x2CFFFFFF;

    /**
     * Eased copies of the snapshot's charge and flow, read as percentages: the bars divide them by
     * 100 and the text rounds them.
     */
    private static double displayCharge;
    private static double displayFlow;
    private static int pieces;
    private static int combo;
    private static int flags;
    private static int dashCooldown;
    private static int leapCooldown;
    private static int echoCooldown;
    private static int slamCooldown;
    private static int wallKickCooldown;
    private static int rollCooldown;

    /**
     * Values from the previous tick, compared against the new snapshot to find rising edges.
     */
    private static int previousDashCooldown;
    private static int previousEchoCooldown;
    private static int previousCombo;
    private static int previousFlags;
    /**
     * Flash timers in ticks; each is set to a start value on an edge and lowered by one per tick
     * until zero, and the HUD brightens while it is positive.
     */
    private static int dashFlash;
    private static int echoFlash;
    private static int comboFlash;
    private static int lockFlash;
    private static int surgeFlash;

    private ResonanceClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // This runs before the player check, so it also happens on ticks with no player.
        ResonanceRenderContext.clear();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            reset();
            ResonanceClientState.clear();
            ResonancePoseController.clear();
            return;
        }
        // The pose controller only ticks while a player exists; otherwise the branch above clears
        // it.
        ResonancePoseController.tick();
        ResonanceClientState.Snapshot snapshot = ResonanceClientState.snapshot(minecraft.player.getId());
        pieces = snapshot.pieces();
        combo = snapshot.combo();
        flags = snapshot.flags();
        dashCooldown = snapshot.dashCooldown();
        leapCooldown = snapshot.leapCooldown();
        echoCooldown = snapshot.echoCooldown();
        slamCooldown = snapshot.slamCooldown();
        wallKickCooldown = snapshot.wallKickCooldown();
        rollCooldown = snapshot.rollCooldown();

        // With no pieces both targets are zero, so the bars drain instead of holding stale values.
        double chargeTarget = pieces > 0 ? snapshot.charge() : 0.0;
        double flowTarget = pieces > 0 ? snapshot.flow() : 0.0;
        // Each tick closes 42% of the remaining gap; from 0 toward 100 the shown value goes 42,
        // 66.36, 80.49 and so on, and the snap below ends the tail once it is within 0.03.
        displayCharge += (chargeTarget - displayCharge) * 0.42;
        displayFlow += (flowTarget - displayFlow) * 0.42;
        if (Math.abs(displayCharge - chargeTarget) < 0.03) {
            displayCharge = chargeTarget;
        }
        if (Math.abs(displayFlow - flowTarget) < 0.03) {
            displayFlow = flowTarget;
        }

        // A cooldown that only counts down never passes this test; only a rise of more than 4
        // ticks since the last tick counts as a fresh start.
        if (dashCooldown > previousDashCooldown + 4) {
            dashFlash = 9;
        }
        // Echo uses a wider margin of 20 ticks; the same test drives the echo reveal timer in
        // ResonanceWallJumpEchoClientEvents.
        if (echoCooldown > previousEchoCooldown + 20) {
            echoFlash = 14;
        }
        // Any rise starts the combo flash; reaching exactly 3, 6 or 9 also starts the longer surge
        // flash that overrides the state label.
        if (combo > previousCombo) {
            comboFlash = 10;
            if (combo == 3 || combo == 6 || combo == 9) {
                surgeFlash = 18;
            }
        }
        // Flash when flow lock was just gained.
        if (has(ResonanceClientState.FLAG_FLOW_LOCK) && (previousFlags & ResonanceClientState.FLAG_FLOW_LOCK) == 0) {
            lockFlash = 22;
        }

        // The previous values are stored only after all edge tests, so each test compares against
        // the last tick.
        previousDashCooldown = dashCooldown;
        previousEchoCooldown = echoCooldown;
        previousCombo = combo;
        previousFlags = flags;

        // Decrementing on the same tick a flash is set means the GUI first sees one less;
        // dashFlash set to 9 stays positive for 8 ticks.
        if (dashFlash > 0) {
            dashFlash--;
        }
        if (echoFlash > 0) {
            echoFlash--;
        }
        if (comboFlash > 0) {
            comboFlash--;
        }
        if (lockFlash > 0) {
            lockFlash--;
        }
        if (surgeFlash > 0) {
            surgeFlash--;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // pieces is the value copied on the last tick, so the HUD appears only when that snapshot
        // has at least one piece.
        if (minecraft.player == null || pieces <= 0 || minecraft.options.hideGui) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = 108;
        int flowHeight = 5;
        int resonanceHeight = 7;
        // A 108 px bar centred horizontally, with its top 82 px above the bottom of the GUI.
        int x = graphics.guiWidth() / 2 - width / 2;
        int y = graphics.guiHeight() - 82;
        // The inner track is 104 px; a charge of 50 fills round(104 * 50 / 100) = 52 px, and the
        // clamp keeps values outside 0 to 100 inside the track.
        int resonanceFill = Mth.clamp((int) Math.round((width - 4) * displayCharge / 100.0), 0, width - 4);
        int flowFill = Mth.clamp((int) Math.round((width - 4) * displayFlow / 100.0), 0, width - 4);

        boolean overdrive = has(ResonanceClientState.FLAG_OVERDRIVE);
        boolean flowLock = has(ResonanceClientState.FLAG_FLOW_LOCK);
        int frame = !flowLock && !overdrive ? HUD_WHITE : HUD_WHITE_BRIGHT;
        int background = HUD_BACKGROUND;
        int hudBarColor = ResonanceClientConfig.hudBarColor();
        int hudBarBrightColor = ResonanceClientConfig.hudBarBrightColor();
        // The resonance bar uses the bright configured colour during overdrive or while the dash
        // flash runs; the flow bar does so only under flow lock.
        int resonanceColor = !overdrive && dashFlash <= 0 ? hudBarColor : hudBarBrightColor;
        int flowColor = flowLock ? hudBarBrightColor : hudBarColor;

        // The flow bar is 5 px tall at y and the resonance bar starts at y + 7, leaving a 2 px gap
        // between them.
        drawBar(graphics, x, y, width, flowHeight, flowFill, frame, background, flowColor);
        drawBar(graphics, x, y + 7, width, resonanceHeight, resonanceFill, frame, background, resonanceColor);

        // Text rows stack around the bars: flow text at y - 20, label at y - 10, resonance text at
        // y + 17 and hint at y + 25.
        String label = stateLabel();
        int labelX = graphics.guiWidth() / 2 - minecraft.font.width(label) / 2;
        int labelColor = flowLock || lockFlash > 0 || overdrive ? HUD_WHITE_BRIGHT : HUD_WHITE;
        graphics.drawString(minecraft.font, label, labelX, y - 10, labelColor, true);

        // The multiplier is added only for a combo above 1, for example "FLOW 64%  x3".
        String flowText = "FLOW " + Math.round(displayFlow) + "%" + (combo > 1 ? "  x" + combo : "");
        int flowX = graphics.guiWidth() / 2 - minecraft.font.width(flowText) / 2;
        graphics.drawString(minecraft.font, flowText, flowX, y - 20, comboFlash > 0 ? HUD_WHITE_BRIGHT : HUD_WHITE_DIM, false);

        String resonanceText = "RESONANCE " + Math.round(displayCharge) + "%";
        int resonanceX = graphics.guiWidth() / 2 - minecraft.font.width(resonanceText) / 2;
        graphics.drawString(minecraft.font, resonanceText, resonanceX, y + 17, overdrive ? HUD_WHITE_BRIGHT : HUD_WHITE_DIM, false);

        String hint = hintText();
        if (!hint.isEmpty()) {
            int hintX = graphics.guiWidth() / 2 - minecraft.font.width(hint) / 2;
            int hintColor = echoFlash > 0 ? HUD_WHITE : HUD_WHITE_FAINT;
            graphics.drawString(minecraft.font, hint, hintX, y + 25, hintColor, false);
        }
    }

    /**
     * The background covers the whole rectangle, then four 1 px frame edges go on top, and the
     * fill is inset by 2 px on each side. That leaves height - 4 px of fill: 1 px for the 5 px
     * flow bar and 3 px for the 7 px resonance bar.
     */
    private static void drawBar(GuiGraphics graphics, int x, int y, int width, int height, int fillWidth, int frame, int background, int fill) {
        graphics.fill(x, y, x + width, y + height, background);
        graphics.fill(x, y, x + width, y + 1, frame);
        graphics.fill(x, y + height - 1, x + width, y + height, frame);
        graphics.fill(x, y, x + 1, y + height, frame);
        graphics.fill(x + width - 1, y, x + width, y + height, frame);
        if (fillWidth > 0) {
            graphics.fill(x + 2, y + 2, x + 2 + fillWidth, y + height - 2, fill);
        }
    }

    /**
     * The first matching case wins, so a running surge flash hides every flag, and dash hides all
     * the other flags. With no flag set, the label falls back to the rounded charge.
     */
    private static String stateLabel() {
        if (surgeFlash > 0) {
            return "FLOW SURGE";
        }
        if (has(ResonanceClientState.FLAG_DASH)) {
            return "IMPULSE DASH";
        }
        if (has(ResonanceClientState.FLAG_KINETIC_LEAP)) {
            return "KINETIC LEAP";
        }
        if (has(ResonanceClientState.FLAG_KINETIC_SLAM)) {
            return "KINETIC SLAM";
        }
        if (has(ResonanceClientState.FLAG_KINETIC_ROLL)) {
            return "KINETIC ROLL";
        }
        if (has(ResonanceClientState.FLAG_WALL_KICK)) {
            return "WALL KICK";
        }
        if (has(ResonanceClientState.FLAG_FLOW_LOCK)) {
            return "FLOW LOCK";
        }
        if (has(ResonanceClientState.FLAG_SURFACE_WATER)) {
            return "WATER RUN";
        }
        if (has(ResonanceClientState.FLAG_WALL_RUN)) {
            return "WALL RESONANCE";
        }
        if (has(ResonanceClientState.FLAG_VAULT)) {
            return "KINETIC VAULT";
        }
        if (has(ResonanceClientState.FLAG_ECHO_CHARGING)) {
            return "ECHO TUNING";
        }
        if (has(ResonanceClientState.FLAG_OVERDRIVE)) {
            return "OVERDRIVE";
        }
        return "RESONANCE " + Math.round(displayCharge) + "%";
    }

    /**
     * The first matching case wins. Every ability hint needs exactly 4 pieces and a minimum eased
     * charge, and the slam and roll cases read the live player's vertical speed each frame. Slam
     * is tested before roll, so slam wins when both apply, for example when falling faster than
     * 0.36 blocks per tick while looking down at least 38 degrees.
     */
    private static String hintText() {
        if (has(ResonanceClientState.FLAG_KINETIC_SLAM)) {
            return "impact posture locked";
        }
        if (has(ResonanceClientState.FLAG_KINETIC_ROLL)) {
            return "momentum converted";
        }
        if (has(ResonanceClientState.FLAG_WALL_RUN) && wallKickCooldown <= 0) {
            return "jump: wall jump";
        }
        if (has(ResonanceClientState.FLAG_ECHO_CHARGING)) {
            return "hold still...";
        }
        if (echoFlash > 0) {
            return "echo pulse released";
        }
        if (pieces == 4 && echoCooldown <= 0 && displayCharge >= 16.0) {
            return "hold sneak while still: echo pulse / recon";
        }
        if (pieces == 4 && slamCooldown <= 0 && displayCharge >= 12.0 && Minecraft.getInstance().player != null && !Minecraft.getInstance().player.onGround() && Minecraft.getInstance().player.getDeltaMovement().y < -0.30 && Minecraft.getInstance().player.getXRot() >= 38.0f) {
            return "sneak now: kinetic slam";
        }
        if (pieces == 4 && rollCooldown <= 0 && displayCharge >= 5.0 && Minecraft.getInstance().player != null && !Minecraft.getInstance().player.onGround() && Minecraft.getInstance().player.getDeltaMovement().y < -0.36) {
            return "hold sneak into landing: kinetic roll";
        }
        if (pieces == 4 && leapCooldown <= 0 && displayCharge >= 10.0 && Minecraft.getInstance().player != null && Minecraft.getInstance().player.onGround() && Minecraft.getInstance().player.isSprinting()) {
            // The impulse part is added only when the dash is also ready, meaning its cooldown is
            // at zero and the charge is at least 18.
            return dashCooldown <= 0 && displayCharge >= 18.0 ? "jump: kinetic leap   sneak: impulse" : "jump: kinetic leap";
        }
        if (pieces == 4 && dashCooldown <= 0 && displayCharge >= 18.0) {
            return "sprint + sneak: impulse";
        }
        // The upper bound 99.5 drops this hint once the rounded charge text would read 100%:
        // Math.round(99.49) is 99 and Math.round(99.5) is 100.
        if (pieces == 4 && displayCharge >= 15.0 && displayCharge < 99.5) {
            return "build resonance: overdrive at 100";
        }
        if (pieces == 4 && displayCharge < 15.0) {
            return "next unlock: water run at 15 resonance";
        }
        // This is also the hint for any piece count other than 4.
        return "keep moving: flow feeds resonance";
    }

    /**
     * Tests a bit in the flags copied on the last tick, not in the live snapshot.
     */
    private static boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * The previous values are zeroed too, so if the first snapshot after a reset has an echo
     * cooldown above 20 or a dash cooldown above 4, the matching flash starts on that first tick.
     */
    private static void reset() {
        displayCharge = 0.0;
        displayFlow = 0.0;
        pieces = 0;
        combo = 0;
        flags = 0;
        dashCooldown = 0;
        leapCooldown = 0;
        echoCooldown = 0;
        slamCooldown = 0;
        wallKickCooldown = 0;
        rollCooldown = 0;
        previousDashCooldown = 0;
        previousEchoCooldown = 0;
        previousCombo = 0;
        previousFlags = 0;
        dashFlash = 0;
        echoFlash = 0;
        comboFlash = 0;
        lockFlash = 0;
        surgeFlash = 0;
    }
}

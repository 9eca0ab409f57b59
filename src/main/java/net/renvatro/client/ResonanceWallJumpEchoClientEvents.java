/*
 * Each client tick watches for a fresh jump-key press and, when the player has exactly 4 pieces
 * and the snapshot shows wall run or surface water, sends a wall-jump payload to the server. The
 * same tick treats an echo cooldown rising by more than 20 as a pulse and opens an 80-tick reveal
 * window. While that window is open, level rendering hands its matrices to
 * ResonanceWorldProjection, and the GUI pass projects living, glowing mobs near the player into
 * screen outlines. All state is zeroed whenever the player or level is missing.
 */
package net.renvatro.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.renvatro.network.ResonanceClientState;
import net.renvatro.network.WallJumpPayload;

@EventBusSubscriber(modid = "renvatro", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ResonanceWallJumpEchoClientEvents {
    private static final int ECHO_BOX_COLOR = 0xE8FFE6FF;
    private static final int ECHO_REVEAL_TICKS = 80;

    /**
     * The jump state from the previous tick, used to act only on the press edge.
     */
    private static boolean lastJumpDown;
    private static int previousEchoCooldown;
    private static int echoRevealTicks;

    private ResonanceWallJumpEchoClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            // Clearing lastJumpDown means a jump key already held when the player appears counts
            // as a press on the first tick.
            lastJumpDown = false;
            previousEchoCooldown = 0;
            echoRevealTicks = 0;
            return;
        }

        ResonanceClientState.Snapshot snapshot = ResonanceClientState.snapshot(minecraft.player.getId());
        boolean jumpDown = minecraft.options.keyJump.isDown();
        // Only a press edge with no screen open counts; holding jump sends one payload, not one
        // per tick.
        if (minecraft.screen == null && jumpDown && !lastJumpDown && snapshot.pieces() == 4) {
            if (snapshot.has(ResonanceClientState.FLAG_WALL_RUN)) {
                PacketDistributor.sendToServer(WallJumpPayload.INSTANCE);
            } else if (snapshot.has(ResonanceClientState.FLAG_SURFACE_WATER)) {
                PacketDistributor.sendToServer(WallJumpPayload.INSTANCE);
            }
        }
        lastJumpDown = jumpDown;

        int echoCooldown = snapshot.echoCooldown();
        // Starting the window skips the decrement on that tick, so the reveal stays positive for
        // all 80 ticks. A later rise of more than 20 restarts it at 80.
        if (echoCooldown > previousEchoCooldown + 20) {
            echoRevealTicks = ECHO_REVEAL_TICKS;
        } else if (echoRevealTicks > 0) {
            echoRevealTicks--;
        }
        previousEchoCooldown = echoCooldown;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Matrices are captured only during a reveal; capture itself ignores every stage except
        // AFTER_LEVEL.
        if (echoRevealTicks > 0) {
            ResonanceWorldProjection.capture(event);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (echoRevealTicks <= 0 || minecraft.player == null || minecraft.level == null || minecraft.options.hideGui) {
            return;
        }

        ResonanceClientState.Snapshot snapshot = ResonanceClientState.snapshot(minecraft.player.getId());
        // The search box grows with flow: flow 60 gives 12 + 3 = 15 blocks horizontally and 15 *
        // 0.65 = 9.75 blocks vertically.
        double radius = 12.0 + snapshot.flow() / 20.0;
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        float partialTick = ResonanceWorldProjection.partialTick();

        // Only mobs that are alive and currently glowing are outlined.
        for (Mob mob : minecraft.level.getEntitiesOfClass(
                Mob.class,
                minecraft.player.getBoundingBox().inflate(radius, radius * 0.65, radius),
                target -> target.isAlive() && target.isCurrentlyGlowing()
        )) {
            drawMobBox(graphics, mob, width, height, partialTick);
        }
    }

    private static void drawMobBox(GuiGraphics graphics, Mob mob, int width, int height, float partialTick) {
        Vec3 feetPos = mob.getPosition(partialTick);
        Vec3 headPos = mob.getEyePosition(partialTick);
        ResonanceWorldProjection.ScreenPoint feet = ResonanceWorldProjection.project(feetPos, width, height);
        ResonanceWorldProjection.ScreenPoint head = ResonanceWorldProjection.project(headPos, width, height);
        // The mob is skipped if either point fails to project, or if both points lie more than 80
        // px outside the screen.
        if (feet == null || head == null || (!feet.nearScreen(width, height, 80) && !head.nearScreen(width, height, 80))) {
            return;
        }

        // Box height is the projected feet-to-eye distance, at least 6 px, and half-width is a
        // quarter of that, at least 3 px; a 40 px tall mob gets a 20 px wide box.
        int heightPx = Math.max(6, Math.abs((int) Math.round(feet.y() - head.y())));
        int centerX = (int) Math.round((feet.x() + head.x()) * 0.5);
        int topY = Math.min((int) Math.round(feet.y()), (int) Math.round(head.y()));
        int halfWidth = Math.max(3, heightPx / 4);
        drawBox(graphics, centerX - halfWidth, topY, halfWidth * 2, heightPx, ECHO_BOX_COLOR);
    }

    /**
     * Each edge reaches one pixel past width and height, so the outline covers width + 1 by height
     * + 1 pixels with closed corners.
     */
    private static void drawBox(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width + 1, y + 1, color);
        graphics.fill(x, y + height, x + width + 1, y + height + 1, color);
        graphics.fill(x, y, x + 1, y + height + 1, color);
        graphics.fill(x + width, y, x + width + 1, y + height + 1, color);
    }
}

/*
 * Exercises the client pose hooks and the armor layer without real rendering. frame repeats the
 * undo, vanilla setupAnim and apply order of the model mixin. pose flattens twelve model parts
 * into floats so whole poses can be compared. The payloads sent through PacketDistributor feed
 * ResonancePoseController, and the armor layer is attached by posting AddLayers on the mod bus.
 */
package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import host.GameHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.renvatro.client.animation.ResonancePoseController;
import net.renvatro.client.animation.ResonanceRenderContext;
import net.renvatro.network.ResonanceStatePayload;
import org.junit.jupiter.api.Test;

/** Jobs 15 (pose hooks on the player model) and 16 (armor layer on the player renderer). */
class ClientRenderTest {
    /**
     * Bit masks for the payload's last field as these tests use it: 1 << 12 = 4096, 1 << 1 = 2.
     */
    private static final int ROLL = 1 << 12;
    private static final int WALL_RUN = 1 << 1;

    /**
     * Sends one state payload about the host player to itself and its trackers; only the flags and
     * the wall side change between tests.
     */
    private static void send(GameHost host, int flags, int wallSide) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(host.player(), new ResonanceStatePayload(
                host.player().getId(), 40F, 40F, 0, 4, 0, 0, 0, 0, 0, 0, wallSide, 0.4F, -0.2F, flags));
    }

    /** One model frame as PlayerModelMixin wraps setupAnim: undo at HEAD, Vanilla, apply at TAIL. */
    private static float[] frame(PlayerModel<AbstractClientPlayer> model, LocalPlayer player, float age) {
        ResonancePoseController.restoreBeforeVanilla(model);
        model.setupAnim(player, 3.0F, 0.4F, age, 5.0F, 10.0F);
        ResonancePoseController.apply(model, player, 3.0F, 0.4F, age, 5.0F, 10.0F);
        return pose(model);
    }

    private static float[] pose(PlayerModel<?> model) {
        // The fixed order lets two arrays be compared part by part.
        List<ModelPart> parts = List.of(model.head, model.hat, model.body, model.rightArm, model.leftArm, model.rightLeg,
                model.leftLeg, model.rightSleeve, model.leftSleeve, model.rightPants, model.leftPants, model.jacket);
        // 12 parts × 6 floats = 72 values.
        float[] values = new float[parts.size() * 6];
        for (int i = 0; i < parts.size(); i++) {
            ModelPart p = parts.get(i);
            // Part i fills values[i*6 .. i*6+5]; the body, at index 2, for example, fills 12..17.
            System.arraycopy(new float[] {p.x, p.y, p.z, p.xRot, p.yRot, p.zRot}, 0, values, i * 6, 6);
        }
        return values;
    }

    private static PlayerModel<AbstractClientPlayer> model() {
        // false builds the wide-arm model.
        return new PlayerModel<>(new EntityModelSet().bakeLayer(ModelLayers.PLAYER), false);
    }

    @Test
    void rollPayloadPosesModelExceptInFirstPersonArm() {
        GameHost host = TestGame.fresh();
        LocalPlayer player = Minecraft.getInstance().player;
        PlayerModel<AbstractClientPlayer> model = model();
        float[] vanilla = frame(model, player, 10F);
        // Two frames with no payload match, so any later difference comes from the payload.
        assertArrayEquals(vanilla, frame(model, player, 11F));

        send(host, ROLL, 0);
        // Without pieces no track was kept, so the roll's track starts on this frame at weight 0
        // and is fully blended one tick later (0.75-tick blend).
        frame(model, player, 12F);
        assertFalse(Arrays.equals(vanilla, frame(model, player, 13F)));
        // A roll suppresses vanilla crouching.
        assertTrue(ResonancePoseController.shouldSuppressVanillaCrouch(player));
        // The stored delta is an exact undo (to float rounding): taking it off leaves the Vanilla frame.
        ResonancePoseController.restoreBeforeVanilla(model);
        assertArrayEquals(vanilla, pose(model), 1e-5F);

        ResonanceRenderContext.beginFirstPersonArm();
        // The finally block closes the context even if an assertion fails, so later frames and
        // tests aren't left in first-person arm mode.
        try {
            // Inside the arm context the frame is pure vanilla and crouch suppression is off.
            assertArrayEquals(vanilla, frame(model, player, 14F));
            assertFalse(ResonancePoseController.shouldSuppressVanillaCrouch(player));
        } finally {
            ResonanceRenderContext.endFirstPersonArm();
        }
        // Once the context closes, the roll pose comes back.
        assertFalse(Arrays.equals(vanilla, frame(model, player, 15F)));
    }

    @Test
    void wallRunPayloadPosesModelAndBanksRootTowardTheWall() {
        GameHost host = TestGame.fresh();
        LocalPlayer player = Minecraft.getInstance().player;
        PlayerModel<AbstractClientPlayer> model = model();
        float[] vanilla = frame(model, player, 20F);
        // The bank reads 0 before any payload arrives.
        assertEquals(0F, ResonancePoseController.wallBankDegrees(player.getId()));

        send(host, WALL_RUN, -1);
        // The track starts at weight 0; the wall run blends in over 1.35 ticks, so two more frames a
        // tick apart reach weight 1 and a bank of 4.5 degrees toward side -1.
        frame(model, player, 21F);
        frame(model, player, 22F);
        assertFalse(Arrays.equals(vanilla, frame(model, player, 23F)));
        // The sign follows the wall side, so side -1 gives -4.5.
        assertEquals(-4.5F, ResonancePoseController.wallBankDegrees(player.getId()), 1e-4F);
        // Unlike a roll, a wall run leaves vanilla crouching alone.
        assertFalse(ResonancePoseController.shouldSuppressVanillaCrouch(player));
    }

    @Test
    void armorLayerDrawsMarkedPiecesOnly() {
        GameHost host = TestGame.fresh();
        LocalPlayer player = Minecraft.getInstance().player;
        // The renderer is built from an empty model set, and the layer is only added when
        // AddLayers is posted for the WIDE skin.
        PlayerRenderer renderer = new PlayerRenderer(new EntityModelSet(), false);
        host.modBus().post(new EntityRenderersEvent.AddLayers(Map.of(PlayerSkin.Model.WIDE, renderer), Map.of(),
                new EntityModelSet()));
        player.setItemSlot(EquipmentSlot.HEAD, TestGame.marked(Items.DIAMOND_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, TestGame.marked(Items.NETHERITE_CHESTPLATE));
        player.setItemSlot(EquipmentSlot.LEGS, TestGame.marked(Items.DIAMOND_LEGGINGS));
        // The boots are the only unmarked piece, as the control case.
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.DIAMOND_BOOTS));

        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Yaw 0, partial tick 1 and full-bright packed light.
        renderer.render(player, 0F, 1F, new PoseStack(), buffers, 0xF000F0);
        // One vertex per visible part: head + hat, body + arms on the outer model, body + legs on the
        // inner one (leggings); the unmarked boots get nothing.
        RenderType head = eyes("diamond_layer_1");
        RenderType chest = eyes("netherite_layer_1");
        RenderType legs = eyes("diamond_layer_2");
        // The render types come out in ARMOR_SLOTS order: head, chest, legs.
        assertEquals(List.of(head, chest, legs), buffers.renderTypes());
        assertEquals(List.of(2, 3, 3), List.of(buffers.vertexCount(head), buffers.vertexCount(chest),
                buffers.vertexCount(legs)));
    }

    private static RenderType eyes(String layer) {
        // Builds the expected render type from the same texture path the layer builds, so the
        // lists compare equal.
        return RenderType.eyes(ResourceLocation.withDefaultNamespace("textures/models/armor/" + layer + ".png"));
    }
}

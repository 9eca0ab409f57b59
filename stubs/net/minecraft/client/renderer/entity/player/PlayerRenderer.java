// Stand-in for Minecraft's PlayerRenderer (net.minecraft.client.renderer.entity.player): renders players and first-person hands.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final ResourceLocation skinTexture;

    public PlayerRenderer(EntityModelSet models, boolean slim) {
        super(new PlayerModel<>(models.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim));
        // Every player gets the default Steve or Alex skin here, not the player's own skin as in
        // Minecraft.
        skinTexture = ResourceLocation.withDefaultNamespace(slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        setModelProperties(player);
        super.render(player, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Shows every part and crouches the model while the player holds sneak. */
    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = getModel();
        model.setAllVisible(true);
        // Minecraft uses isCrouching() and also hides outer layers per skin settings and for
        // spectators; here only the sneak key counts.
        model.crouching = player.isShiftKeyDown();
    }

    @Override
    protected void setupRotations(AbstractClientPlayer player, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        super.setupRotations(player, poseStack, bob, yBodyRot, partialTick, scale);
    }

    public void renderRightHand(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player) {
        renderHand(poseStack, bufferSource, packedLight, player, model.rightArm, model.rightSleeve);
    }

    /** First-person arm: a rest pose (all animation inputs zero), then the arm and its sleeve in the skin texture. */
    private void renderHand(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> model = getModel();
        setModelProperties(player);
        model.attackTime = 0.0F;
        model.crouching = false;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.xRot = 0.0F;
        arm.render(poseStack, bufferSource.getBuffer(new RenderType("entity_solid", skinTexture)), packedLight, OverlayTexture.NO_OVERLAY, -1);
        sleeve.xRot = 0.0F;
        sleeve.render(poseStack, bufferSource.getBuffer(new RenderType("entity_translucent", skinTexture)), packedLight, OverlayTexture.NO_OVERLAY, -1);
    }
}

/*
 * Hooks PlayerRenderer at three points so ResonancePoseController's per-player state reaches the
 * draw. After setModelProperties it may clear the model's crouching flag. After setupRotations it
 * pushes two extra rotations for the player's id onto the pose stack. Around renderHand it opens
 * and closes a first-person arm context in ResonanceRenderContext, which the pose code uses to
 * leave the arm unposed.
 */
package net.renvatro.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.renvatro.client.animation.ResonancePoseController;
import net.renvatro.client.animation.ResonanceRenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the pose hooks to the player renderer: crouch suppression, the root pitch and wall bank,
 * and the first-person arm context.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin {
    /**
     * TAIL lets this override whatever crouching value vanilla has just set.
     */
    @Inject(method = "setModelProperties", at = @At("TAIL"))
    private void renvatro$suppressCrouch(AbstractClientPlayer player, CallbackInfo ci) {
        // The flag is only ever cleared here; when suppression is off, vanilla's value stands.
        if (ResonancePoseController.shouldSuppressVanillaCrouch(player)) {
            ((PlayerRenderer) (Object) this).getModel().crouching = false;
        }
    }

    /**
     * Runs after vanilla's own body rotations, so these two turn the whole model around its
     * current root.
     */
    @Inject(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("TAIL"))
    private void renvatro$rotateRoot(AbstractClientPlayer player, PoseStack poseStack, float bob, float yBodyRot,
                                    float partialTick, float scale, CallbackInfo ci) {
        // Pitch about X goes first and bank about Z second; the order matters because rotations
        // don't commute. A value of 0 leaves the stack as it was.
        poseStack.mulPose(Axis.XP.rotationDegrees(ResonancePoseController.rootPitchDegrees(player.getId())));
        poseStack.mulPose(Axis.ZP.rotationDegrees(ResonancePoseController.wallBankDegrees(player.getId())));
    }

    @Inject(method = "renderHand", at = @At("HEAD"))
    private void renvatro$beginArm(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                  AbstractClientPlayer player, ModelPart arm, ModelPart sleeve, CallbackInfo ci) {
        // Opened before the arm is drawn, so the arm's setupAnim sees the context.
        ResonanceRenderContext.beginFirstPersonArm();
    }

    @Inject(method = "renderHand", at = @At("RETURN"))
    private void renvatro$endArm(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                AbstractClientPlayer player, ModelPart arm, ModelPart sleeve, CallbackInfo ci) {
        // Closes the context so later third-person draws of the player are posed again.
        ResonanceRenderContext.endFirstPersonArm();
    }
}

/*
 * Injects into both ends of PlayerModel.setupAnim so ResonancePoseController's delta sits on top
 * of each fresh vanilla pose instead of piling up frame after frame.
 */
package net.renvatro.mixin;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.renvatro.client.animation.ResonancePoseController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the player model's animation: the previous Resonance delta comes off before Vanilla
 * poses the model, and the new one goes on after it.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {
    /**
     * HEAD runs before vanilla touches any part, so the undo sees the parts exactly as the last
     * apply left them.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void renvatro$restoreBeforeVanilla(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                              float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The double cast is the mixin idiom: at runtime this is the target PlayerModel.
        ResonancePoseController.restoreBeforeVanilla((PlayerModel<?>) (Object) this);
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void renvatro$apply(LivingEntity entity, float limbSwing, float limbSwingAmount,
                               float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Only players get a new delta, while the undo at HEAD runs for every entity the model
        // animates.
        if (entity instanceof Player player) {
            // Gets the same animation arguments vanilla just used, after vanilla has posed every
            // part.
            ResonancePoseController.apply((PlayerModel<?>) (Object) this, player, limbSwing, limbSwingAmount,
                    ageInTicks, netHeadYaw, headPitch);
        }
    }
}

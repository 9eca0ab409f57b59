// Stand-in for Minecraft's LivingEntityRenderer (net.minecraft.client.renderer.entity): poses the model, then runs the layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /**
     * Animation inputs come from the entity: age = tickCount + partialTick, swing amount from the
     * horizontal speed, head yaw relative to entityYaw, head pitch = x rotation. The body itself is
     * not drawn; only the layers are.
     */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        float ageInTicks = entity.tickCount + partialTick;
        setupRotations(entity, poseStack, ageInTicks, entityYaw, partialTick, 1.0F);
        Vec3 motion = entity.getDeltaMovement();
        // Taken from speed here; Minecraft reads the entity's walk animation state.
        float limbSwingAmount = Math.min(1.0F, (float) Math.sqrt(motion.x * motion.x + motion.z * motion.z) * 4.0F);
        float limbSwing = ageInTicks * limbSwingAmount;
        float netHeadYaw = ((entity.getYRot() - entityYaw) % 360.0F + 540.0F) % 360.0F - 180.0F;
        float headPitch = entity.getXRot();
        model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, bufferSource, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        }
        poseStack.popPose();
    }

    /** Turns the pose to face the body yaw. */
    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        // Only the yaw turn here; Minecraft also tilts dying, sleeping and upside-down entities.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }
}

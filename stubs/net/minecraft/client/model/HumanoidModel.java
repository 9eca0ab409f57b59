// Stand-in for Minecraft's HumanoidModel (net.minecraft.client.model): head, body, arms and legs with a simple walk pose.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public boolean crouching;
    /** The baked pose of each main part; setupAnim starts from it, so the result depends only on its inputs. */
    private final List<ModelPart[]> bakedPoses = new ArrayList<>();

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
        for (ModelPart part : List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg)) {
            ModelPart baked = new ModelPart(Map.of());
            baked.copyFrom(part);
            bakedPoses.add(new ModelPart[] {part, baked});
        }
    }

    /** Head follows yaw/pitch (degrees), limbs swing with limbSwing, crouching leans the body. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        for (ModelPart[] pair : bakedPoses) {
            pair[0].copyFrom(pair[1]);
        }
        head.yRot = netHeadYaw * DEG_TO_RAD;
        head.xRot = headPitch * DEG_TO_RAD;
        // The entity, ageInTicks and attackTime go unused here, whereas Minecraft bobs the arms
        // with age and swings an arm on attack.
        float phase = limbSwing * 0.6662F;
        rightArm.xRot = (float) Math.cos(phase + Math.PI) * limbSwingAmount;
        leftArm.xRot = (float) Math.cos(phase) * limbSwingAmount;
        rightLeg.xRot = (float) Math.cos(phase) * 1.4F * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(phase + Math.PI) * 1.4F * limbSwingAmount;
        // Minecraft's crouch also tilts both arms forward and lowers the body, arms and legs; this
        // stub only leans the body, drops the head and pushes the legs back.
        if (crouching) {
            body.xRot = 0.5F;
            head.y += 4.2F;
            rightLeg.z += 4.0F;
            leftLeg.z += 4.0F;
        }
        hat.copyFrom(head);
    }

    /** Copies the animation state and every part pose to another humanoid model. */
    public void copyPropertiesTo(HumanoidModel<T> model) {
        model.attackTime = attackTime;
        model.young = young;
        model.crouching = crouching;
        model.head.copyFrom(head);
        model.hat.copyFrom(hat);
        model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm);
        model.leftArm.copyFrom(leftArm);
        model.rightLeg.copyFrom(rightLeg);
        model.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        for (ModelPart part : parts()) {
            part.visible = visible;
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        for (ModelPart part : parts()) {
            part.render(poseStack, consumer, packedLight, packedOverlay, color);
        }
    }

    /** Every part this model draws. */
    protected List<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }
}

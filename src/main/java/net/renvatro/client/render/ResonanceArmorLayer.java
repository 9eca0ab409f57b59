/*
 * For each worn armor slot whose stack ResonanceArmorHelper accepts as Resonance armor, render
 * poses a spare humanoid model like the parent model. It then lets showSlot hide every part except
 * the ones that slot covers, and draws the model with the vanilla diamond or netherite armor
 * texture through the eyes render type, tinted RESONANCE_PURPLE. The inner and outer models are
 * shared by all slots and entities, so their pose and visibility are rewritten before each draw.
 */
package net.renvatro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.renvatro.attribute.ResonanceArmorHelper;

/**
 * Draws a glowing resonance-purple overlay over each worn Resonance armor piece; other armor is
 * left to the vanilla armor layer.
 */
public final class ResonanceArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    /**
     * Packed colour passed to renderToBuffer for every piece; it matches the HUD default 8F3CFF
     * with an FF top byte.
     */
    private static final int RESONANCE_PURPLE = 0xFF8F3CFF;
    /**
     * The array order is the draw order, so render types come out head, chest, legs, feet; FEET is
     * the only slot that reaches showSlot's default branch.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * Used only for the leggings; it is drawn with the layer-2 texture.
     */
    private final A innerModel;
    /**
     * Used for the head, chest and feet, with the layer-1 texture.
     */
    private final A outerModel;

    public ResonanceArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Empty and ordinary armor stacks draw nothing here; the vanilla armor layer still
            // handles them.
            if (!ResonanceArmorHelper.isResonanceArmor(stack)) {
                continue;
            }
            // Leggings use the inner model, as vanilla armor does.
            boolean inner = slot == EquipmentSlot.LEGS;
            A model = inner ? innerModel : outerModel;
            // Copies the parent's current pose so the overlay moves with the animated body; it
            // must run before every draw because the model is shared.
            getParentModel().copyPropertiesTo(model);
            showSlot(model, slot);
            // Any accepted stack that is not netherite falls back to the diamond texture.
            String material = ResonanceArmorHelper.isNetheriteArmor(stack) ? "netherite" : "diamond";
            // Marked diamond leggings, for example, give
            // minecraft:textures/models/armor/diamond_layer_2.png.
            ResourceLocation texture = ResourceLocation.withDefaultNamespace(
                    "textures/models/armor/" + material + "_layer_" + (inner ? 2 : 1) + ".png");
            // The eyes render type, which vanilla uses for glowing spider eyes, makes the overlay
            // glow.
            model.renderToBuffer(poseStack, bufferSource.getBuffer(RenderType.eyes(texture)), packedLight,
                    OverlayTexture.NO_OVERLAY, RESONANCE_PURPLE);
        }
    }

    /**
     * Hides everything first, so parts shown for an earlier slot don't leak into this one. The
     * counts are head + hat = 2, body + two arms = 3, body + two legs = 3, two legs = 2.
     */
    private void showSlot(A model, EquipmentSlot slot) {
        model.setAllVisible(false);
        switch (slot) {
            case HEAD -> {
                model.head.visible = true;
                model.hat.visible = true;
            }
            case CHEST -> {
                model.body.visible = true;
                model.rightArm.visible = true;
                model.leftArm.visible = true;
            }
            case LEGS -> {
                model.body.visible = true;
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            default -> {
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
        }
    }
}

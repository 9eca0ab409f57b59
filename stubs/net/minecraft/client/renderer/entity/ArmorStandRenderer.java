// Stand-in for Minecraft's ArmorStandRenderer (net.minecraft.client.renderer.entity): renders armor stands with a humanoid armor model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.world.entity.decoration.ArmorStand;

public class ArmorStandRenderer extends LivingEntityRenderer<ArmorStand, ArmorStandArmorModel> {
    public ArmorStandRenderer(EntityModelSet models) {
        // No layers are added here, unlike Minecraft's armor and held-item layers.
        super(new ArmorStandArmorModel(models.bakeLayer(ModelLayers.ARMOR_STAND)));
    }
}

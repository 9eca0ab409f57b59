// Stand-in for Minecraft's ArmorStandArmorModel (net.minecraft.client.model): the humanoid armor model of an armor stand.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.decoration.ArmorStand;

public class ArmorStandArmorModel extends HumanoidModel<ArmorStand> {
    public ArmorStandArmorModel(ModelPart root) {
        super(root);
    }
}

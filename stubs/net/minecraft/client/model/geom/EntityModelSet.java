// Stand-in for Minecraft's EntityModelSet (net.minecraft.client.model.geom): bakes fresh humanoid part trees per layer.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityModelSet {
    /** A humanoid root (head, hat, body, arms, legs); the player layers add sleeves, pants and jacket. */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        // Any layer bakes a humanoid here; Minecraft throws for a layer with no registered model.
        boolean player = layer.equals(ModelLayers.PLAYER) || layer.equals(ModelLayers.PLAYER_SLIM);
        float armY = layer.equals(ModelLayers.PLAYER_SLIM) ? 2.5F : 2.0F;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0.0F, 0.0F));
        parts.put("hat", part(0.0F, 0.0F));
        parts.put("body", part(0.0F, 0.0F));
        parts.put("right_arm", part(-5.0F, armY));
        parts.put("left_arm", part(5.0F, armY));
        parts.put("right_leg", part(-1.9F, 12.0F));
        parts.put("left_leg", part(1.9F, 12.0F));
        if (player) {
            parts.put("left_sleeve", part(5.0F, armY));
            parts.put("right_sleeve", part(-5.0F, armY));
            parts.put("left_pants", part(1.9F, 12.0F));
            parts.put("right_pants", part(-1.9F, 12.0F));
            parts.put("jacket", part(0.0F, 0.0F));
        }
        return new ModelPart(parts);
    }

    private static ModelPart part(float x, float y) {
        ModelPart part = new ModelPart(Map.of());
        part.x = x;
        part.y = y;
        return part;
    }
}

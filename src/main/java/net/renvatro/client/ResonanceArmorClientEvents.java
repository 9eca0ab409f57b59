/*
 * Adds a ResonanceArmorLayer to each player skin renderer and to the armor stand renderer during
 * client renderer setup on the mod bus. For each skin model it bakes the matching inner and outer
 * armor layers, slim or wide, and wraps them in humanoid models. It then hands those models, with
 * the renderer, to a new layer. The armor stand gets its own armor-stand models in the same way.
 */
package net.renvatro.client;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.renvatro.RenvaTroMod;
import net.renvatro.client.render.ResonanceArmorLayer;

@EventBusSubscriber(modid = RenvaTroMod.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ResonanceArmorClientEvents {
    private ResonanceArmorClientEvents() {
    }

    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skinModel : event.getSkins()) {
            PlayerRenderer playerRenderer = event.getSkin(skinModel);
            // Skins whose renderer lookup returns null are skipped, so the remaining skins still
            // get the layer.
            if (playerRenderer == null) {
                continue;
            }

            // Slim skins have narrower arms and need the slim armor layers so the armor lines up
            // with that geometry.
            boolean slim = skinModel == PlayerSkin.Model.SLIM;
            ModelLayerLocation innerLayer = slim ? ModelLayers.PLAYER_SLIM_INNER_ARMOR : ModelLayers.PLAYER_INNER_ARMOR;
            ModelLayerLocation outerLayer = slim ? ModelLayers.PLAYER_SLIM_OUTER_ARMOR : ModelLayers.PLAYER_OUTER_ARMOR;

            // Models are baked fresh on each pass, so no inner or outer model instance is shared
            // between skin renderers.
            HumanoidModel<AbstractClientPlayer> innerModel = new HumanoidModel<>(event.getEntityModels().bakeLayer(innerLayer));
            HumanoidModel<AbstractClientPlayer> outerModel = new HumanoidModel<>(event.getEntityModels().bakeLayer(outerLayer));
            playerRenderer.addLayer(new ResonanceArmorLayer<>(playerRenderer, innerModel, outerModel));
        }

        // The lookup may return null, in which case no armor stand layer is added.
        ArmorStandRenderer standRenderer = event.getRenderer(EntityType.ARMOR_STAND);
        if (standRenderer != null) {
            ArmorStandArmorModel innerModel = new ArmorStandArmorModel(event.getEntityModels().bakeLayer(ModelLayers.ARMOR_STAND_INNER_ARMOR));
            ArmorStandArmorModel outerModel = new ArmorStandArmorModel(event.getEntityModels().bakeLayer(ModelLayers.ARMOR_STAND_OUTER_ARMOR));
            standRenderer.addLayer(new ResonanceArmorLayer<>(standRenderer, innerModel, outerModel));
        }
    }
}

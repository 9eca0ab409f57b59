/*
 * Bootstraps the mod when NeoForge constructs it. It registers the client config file and attaches
 * the config screen only on the client distribution. It then hooks the item, data component and
 * recipe serializer registries, plus the network payload listener, onto the mod event bus.
 */
package net.renvatro;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.renvatro.client.ResonanceClientConfigRegistration;
import net.renvatro.config.ResonanceClientConfig;
import net.renvatro.init.ResonanceDataComponents;
import net.renvatro.init.ResonanceItems;
import net.renvatro.init.ResonanceRecipeSerializers;
import net.renvatro.network.ResonanceNetwork;

import org.slf4j.Logger;

/**
 * NeoForge mod entry point for Resonance Overdrive.
 */
@Mod(RenvaTroMod.MODID)
public final class RenvaTroMod {

    public static final String MODID = "renvatro";
    public static final Logger LOGGER = LogUtils.getLogger();

    public RenvaTroMod(IEventBus modEventBus, ModContainer modContainer) {
        // The client config is registered on every side under a fixed file name; only its screen
        // is gated to the client below.
        modContainer.registerConfig(ModConfig.Type.CLIENT, ResonanceClientConfig.SPEC, "renvatro-client.toml");

        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Keep the client config screen out of dedicated servers.
            ResonanceClientConfigRegistration.register(modContainer);
        }

        ResonanceItems.REGISTRY.register(modEventBus);
        ResonanceDataComponents.REGISTRY.register(modEventBus);
        ResonanceRecipeSerializers.REGISTRY.register(modEventBus);
        // registerPayloads runs when the bus later posts its event, not during this constructor.
        modEventBus.addListener(ResonanceNetwork::registerPayloads);
    }
}

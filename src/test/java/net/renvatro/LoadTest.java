/*
 * Checks in one test that loading the mod registered each piece of its content, by looking every
 * piece up: the core item's properties and id, three data components, the infusion recipe
 * serializer, both network payloads, the help command, the client config file and the config
 * screen factory. The state payload is sent through PacketDistributor and read back from
 * ResonanceClientState, so its codec and handler run end to end in the host. The config value is
 * written, saved and read from the file, then restored and saved again in a finally block.
 */
package net.renvatro;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.GameHost;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import net.renvatro.client.gui.ResonanceSettingsScreen;
import net.renvatro.config.ResonanceClientConfig;
import net.renvatro.init.ResonanceDataComponents;
import net.renvatro.init.ResonanceItems;
import net.renvatro.init.ResonanceRecipeSerializers;
import net.renvatro.network.ResonanceClientState;
import net.renvatro.network.ResonanceStatePayload;
import net.renvatro.network.WallJumpPayload;

class LoadTest {

    @Test
    void loadingRegistersItemComponentsSerializerPayloadsCommandConfigAndScreen() throws IOException {
        GameHost host = TestGame.fresh();

        // The core stack must stack to 16, be epic and carry the fire-resistant component.
        ItemStack core = ResonanceItems.RESONANCE_CORE.toStack();
        assertEquals(16, core.getMaxStackSize());
        assertEquals(Rarity.EPIC, core.getRarity());
        assertTrue(core.has(DataComponents.FIRE_RESISTANT));
        assertEquals(ResourceLocation.fromNamespaceAndPath("renvatro", "resonance_core"),
                ResonanceItems.RESONANCE_CORE.getId());

        assertNotNull(ResonanceDataComponents.RESONANCE_MARKER.get());
        assertNotNull(ResonanceDataComponents.ORIGINAL_CUSTOM_NAME.get());
        assertNotNull(ResonanceDataComponents.ORIGINAL_RARITY.get());

        // Looking the serializer up by id in the built-in registry and finding the registered
        // holder proves it sits under renvatro:resonance_infusion.
        assertEquals(ResonanceRecipeSerializers.RESONANCE_INFUSION.get(), BuiltInRegistries.RECIPE_SERIALIZER
                .get(ResourceLocation.fromNamespaceAndPath("renvatro", "resonance_infusion")));

        // Both payload types travel through the codecs and handlers the mod registered.
        int id = host.player().getId();
        // The fields checked afterwards carry values that differ from one another: charge 42.5,
        // flow 17, pieces 3, wall side -1, vertical speed -0.25.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(host.player(),
                new ResonanceStatePayload(id, 42.5F, 17.0F, 2, 3, 0, 0, 0, 0, 0, 0, -1, 0.5F, -0.25F, 0));
        ResonanceClientState.Snapshot snapshot = ResonanceClientState.snapshot(id);
        assertEquals(42.5F, snapshot.charge());
        assertEquals(17.0F, snapshot.flow());
        assertEquals(3, snapshot.pieces());
        assertEquals(-1, snapshot.wallSide());
        assertEquals(-0.25F, snapshot.verticalSpeed());
        // Only that the send to the server does not throw is checked; what the wall jump does is
        // not.
        assertDoesNotThrow(() -> PacketDistributor.sendToServer(WallJumpPayload.INSTANCE));

        assertTrue(host.command("/resonance help").get(0).startsWith("Resonance is contextual"));

        // The file may remain from an earlier run, so a saved value shows it is the one registered now.
        Path file = host.gameDir().resolve("config").resolve("renvatro-client.toml");
        // The earlier value is kept so the finally block can put it back and save, leaving the
        // file as it was.
        String before = ResonanceClientConfig.HUD_BAR_COLOR.get();
        try {
            ResonanceClientConfig.HUD_BAR_COLOR.set("123ABC");
            ResonanceClientConfig.save();
            assertTrue(Files.readString(file).contains("hudBarColor = \"123ABC\""));
        } finally {
            ResonanceClientConfig.HUD_BAR_COLOR.set(before);
            ResonanceClientConfig.save();
        }
        // The mod container's config-screen extension must exist; called with a null parent
        // screen, it builds the settings screen.
        IConfigScreenFactory factory = host.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ResonanceSettingsScreen.class, factory.createScreen(host.container(), null));
    }
}

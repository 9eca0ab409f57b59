/*
 * Registers the two custom payloads: state sent from server to client, and wall-jump requests sent
 * from client to server. Each handler moves its work onto the main thread with enqueueWork.
 */
package net.renvatro.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.renvatro.event.ResonanceEvents;

public final class ResonanceNetwork {
    private ResonanceNetwork() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string for these payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("10");
        registrar.playToClient(ResonanceStatePayload.TYPE, ResonanceStatePayload.STREAM_CODEC,
                ResonanceNetwork::handleResonanceState);
        registrar.playToServer(WallJumpPayload.TYPE, WallJumpPayload.STREAM_CODEC,
                ResonanceNetwork::handleWallJump);
    }

    private static void handleResonanceState(ResonanceStatePayload payload, IPayloadContext context) {
        // The cache is updated on the main thread, not on the network thread.
        context.enqueueWork(() -> ResonanceClientState.accept(payload));
    }

    private static void handleWallJump(WallJumpPayload payload, IPayloadContext context) {
        // Ignores the request when the context has no server player.
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> ResonanceEvents.handleWallJumpInput(player));
        }
    }
}

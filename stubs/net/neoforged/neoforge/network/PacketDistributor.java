// Stand-in for NeoForge's PacketDistributor: an integrated-game loopback that encodes, decodes and hands payloads to the other side.
package net.neoforged.neoforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PacketDistributor {
    private static final Map<ResourceLocation, Channel<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Channel<?>> TO_SERVER = new HashMap<>();
    private static ServerPlayer connected;

    private PacketDistributor() {
    }

    /** Called by PayloadRegistrar. */
    public static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Channel<>(codec, handler));
    }

    /** Set by the host: the server player the local client is connected as (null: not connected). */
    public static void connect(ServerPlayer player) {
        connected = player;
    }

    /**
     * Calls the server handler directly, as the connected player; nothing crosses a connection as
     * in NeoForge.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (connected == null || Minecraft.getInstance().player == null) {
            return;
        }
        deliver(TO_SERVER, payload, connected);
        for (CustomPacketPayload other : payloads) {
            deliver(TO_SERVER, other, connected);
        }
    }

    /** The one local client tracks every entity in the level its player is connected to. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        Player client = Minecraft.getInstance().player;
        // Only the local client receives the payloads, and only when the entity is in the
        // connected player's level; NeoForge sends to every tracking player.
        if (client == null || connected == null || entity.level() != connected.level()) {
            return;
        }
        deliver(TO_CLIENT, payload, client);
        for (CustomPacketPayload other : payloads) {
            deliver(TO_CLIENT, other, client);
        }
    }

    private static void deliver(Map<ResourceLocation, Channel<?>> channels, CustomPacketPayload payload, Player receiver) {
        Channel<?> channel = channels.get(payload.type().id());
        if (channel == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for that direction");
        }
        channel.send(payload, new Context(receiver));
    }

    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void send(CustomPacketPayload payload, IPayloadContext context) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
            codec.encode(buffer, (T) payload);
            T received = codec.decode(buffer);
            buffer.release();
            handler.handle(received, context);
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}

/*
 * Client-to-server signal with no fields, meaning the player asked to wall jump.
 */
package net.renvatro.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WallJumpPayload() implements CustomPacketPayload {
    public static final WallJumpPayload INSTANCE = new WallJumpPayload();
    public static final CustomPacketPayload.Type<WallJumpPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("renvatro", "wall_jump"));

    /**
     * The unit codec writes no bytes and always decodes to the shared INSTANCE.
     */
    public static final StreamCodec<ByteBuf, WallJumpPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

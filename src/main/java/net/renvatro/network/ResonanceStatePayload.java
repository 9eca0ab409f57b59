/*
 * Sends one entity's resonance numbers to the client in the same field order as the client
 * snapshot. The codec writes each field in declaration order and reads them back in that order,
 * and the client clamps them on arrival.
 */
package net.renvatro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResonanceStatePayload(
        int entityId,
        float charge,
        float flow,
        int combo,
        int pieces,
        int dashCooldown,
        int leapCooldown,
        int echoCooldown,
        int slamCooldown,
        int wallKickCooldown,
        int rollCooldown,
        int wallSide,
        float horizontalSpeed,
        float verticalSpeed,
        int flags) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ResonanceStatePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("renvatro", "resonance_state"));

    /**
     * The reader calls must match the writer one for one; changing either side alone misreads
     * every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonanceStatePayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.entityId());
                // Floats go out as their raw bits in a VarInt, so NaN passes through unchanged; a
                // negative float has its sign bit set and takes five bytes.
                buffer.writeVarInt(Float.floatToRawIntBits(payload.charge()));
                buffer.writeVarInt(Float.floatToRawIntBits(payload.flow()));
                buffer.writeVarInt(payload.combo());
                buffer.writeVarInt(payload.pieces());
                buffer.writeVarInt(payload.dashCooldown());
                buffer.writeVarInt(payload.leapCooldown());
                buffer.writeVarInt(payload.echoCooldown());
                buffer.writeVarInt(payload.slamCooldown());
                buffer.writeVarInt(payload.wallKickCooldown());
                buffer.writeVarInt(payload.rollCooldown());
                // Sent as one byte; readByte sign-extends, so -1 arrives as -1.
                buffer.writeByte(payload.wallSide());
                buffer.writeVarInt(Float.floatToRawIntBits(payload.horizontalSpeed()));
                buffer.writeVarInt(Float.floatToRawIntBits(payload.verticalSpeed()));
                // Sent unmasked; the client masks it to known bits.
                buffer.writeVarInt(payload.flags());
            }, buffer -> new ResonanceStatePayload(
                    buffer.readVarInt(),
                    Float.intBitsToFloat(buffer.readVarInt()),
                    Float.intBitsToFloat(buffer.readVarInt()),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readByte(),
                    Float.intBitsToFloat(buffer.readVarInt()),
                    Float.intBitsToFloat(buffer.readVarInt()),
                    buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

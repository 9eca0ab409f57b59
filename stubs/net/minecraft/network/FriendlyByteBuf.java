// Stand-in for Minecraft's FriendlyByteBuf (net.minecraft.network): a ByteBuf wrapper with Minecraft's varints.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

import java.nio.ByteOrder;

/**
 * Every ByteBuf call goes to the wrapped buffer (shared indices and content). netty's plain
 * delegating WrappedByteBuf is package-private, so this extends its public SwappedByteBuf over a
 * little-endian view: the two byte-order swaps cancel and multi-byte values stay big-endian.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source.order(ByteOrder.LITTLE_ENDIAN));
    }

    /** Writes 7 bits per byte, low bits first; the high bit marks that more bytes follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            if (shift >= 35) {
                throw new RuntimeException("VarInt too big");
            }
            current = readByte();
            value |= (current & 0x7F) << shift;
            shift += 7;
        } while ((current & 0x80) != 0);
        return value;
    }
}

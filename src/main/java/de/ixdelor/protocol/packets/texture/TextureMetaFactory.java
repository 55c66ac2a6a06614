/*
 * Serializes the optional TextureMeta of a texture as a tag byte followed by the kind's body.
 * writeMeta and readMeta must agree on both the tags and the body layout. Any meta class or tag
 * not handled here raises UnknownPacketVersionException instead of producing or consuming
 * unreadable bytes.
 */
package de.ixdelor.protocol.packets.texture;

import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.packets.texture.meta.SkinTextureMeta;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes and reads a texture meta. The meta describes itself on the wire: one tag byte, then the
 * body of that kind of meta.
 */
public final class TextureMetaFactory {

    /**
     * Tag values are part of the wire format; changing them breaks the other side's readMeta.
     */
    private static final int NO_META = 0;
    private static final int SKIN_META = 1;

    private TextureMetaFactory() {
        throw new UnsupportedOperationException();
    }

    public static void writeMeta(@NotNull ByteBuf byteBuf, @Nullable TextureMeta meta) throws UnknownPacketVersionException {
        if (meta == null) {
            byteBuf.writeByte(NO_META);
        } else if (meta instanceof SkinTextureMeta) {
            // A slim skin meta is written as two bytes: 1 for the tag, then 1 for true.
            byteBuf.writeByte(SKIN_META);
            byteBuf.writeBoolean(((SkinTextureMeta) meta).isSlim());
        } else {
            // Throwing here keeps an unsupported meta off the wire entirely, since the reader
            // could not parse its body.
            throw new UnknownPacketVersionException("Unknown texture meta " + meta.getClass().getName());
        }
    }

    @Nullable
    public static TextureMeta readMeta(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // Read unsigned, so a tag byte 0xFF is reported as 255 rather than -1.
        int tag = byteBuf.readUnsignedByte();
        switch (tag) {
            case NO_META:
                return null;
            case SKIN_META:
                return new SkinTextureMeta(byteBuf.readBoolean());
            default:
                throw new UnknownPacketVersionException("Unknown texture meta tag " + tag);
        }
    }
}

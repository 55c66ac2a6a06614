/*
 * Transfers a set of textures keyed by type. encode writes a one-byte entry count. Then, for each
 * entry, it writes the type ordinal as a byte, the texture id as a 4-byte int and the meta through
 * TextureMetaFactory. decode reads the same layout into a new HashMap and builds each Texture from
 * the type, id and meta.
 */
package de.ixdelor.protocol.packets.core.texture;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.packets.texture.Texture;
import de.ixdelor.protocol.packets.texture.TextureMetaFactory;
import de.ixdelor.protocol.packets.texture.TextureType;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@PacketId(id = HDPacketIds.SERVER_TEXTURE_RESPONSE, listeningStates = PacketListeningState.READING)
public class PacketServerTextureResponse extends PacketBase {

    private static final short VERSION = 1;
    private Map<TextureType, Texture> textures;

    public PacketServerTextureResponse(final Map<TextureType, Texture> textures) {
        super(VERSION);
        this.textures = textures;
    }

    public PacketServerTextureResponse(final short packetVersion) {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // The count is one byte, so only maps of up to 255 entries round-trip. The order of
        // entries on the wire is the map's own iteration order.
        byteBuf.writeByte(this.textures.size());
        this.textures.forEach((textureType, texture) -> {
            byteBuf.writeByte(textureType.ordinal());
            byteBuf.writeInt(texture.getTextureId());
            TextureMetaFactory.writeMeta(byteBuf, texture.getTextureMeta());
        });
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        final int size = byteBuf.readUnsignedByte();
        this.textures = new HashMap<>(size);

        for (int i = 0; i < size; i++) {
            // An ordinal past the end of values() throws ArrayIndexOutOfBoundsException and aborts
            // the decode.
            final TextureType textureType = TextureType.values()[byteBuf.readUnsignedByte()];
            // readUnsignedInt returns a long, and the cast restores the bits that writeInt sent.
            // An id of -1 goes out as 0xFFFFFFFF, reads as 4294967295 and casts back to -1.
            this.textures.put(textureType, new Texture(textureType, (int) byteBuf.readUnsignedInt(), TextureMetaFactory.readMeta(byteBuf)));
        }
    }

    @NotNull
    public Map<TextureType, Texture> getTextures() {
        return this.textures;
    }
}

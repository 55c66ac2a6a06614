/*
 * Tells the receiver that one user's texture of a given type changed, with its meta and id. The
 * layout is the UUID, the type ordinal as one byte, the meta through TextureMetaFactory, then the
 * id as a 4-byte int, and decode reads in that same order. In PacketServerTextureResponse the id
 * comes before the meta, but here it comes after, so the two layouts are not interchangeable.
 */
package de.ixdelor.protocol.packets.core.texture;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.packets.texture.TextureMeta;
import de.ixdelor.protocol.packets.texture.TextureMetaFactory;
import de.ixdelor.protocol.packets.texture.TextureType;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@PacketId(id = HDPacketIds.SERVER_TEXTURE_UPDATE, listeningStates = PacketListeningState.READING)
public class PacketServerUpdateTexture extends PacketBase {

    private static final short VERSION = 1;

    private UUID uniqueId;
    private TextureType textureType;
    /**
     * May be null according to the constructor and getter annotations. encode hands it to
     * TextureMetaFactory unchanged.
     */
    private TextureMeta textureMeta;
    private int textureId;

    public PacketServerUpdateTexture(@NotNull final UUID uniqueId, @NotNull final TextureType type, @Nullable final TextureMeta textureMeta, final int textureId) {
        super(VERSION);
        this.uniqueId = uniqueId;
        this.textureType = type;
        this.textureMeta = textureMeta;
        this.textureId = textureId;
    }

    public PacketServerUpdateTexture(final short packetVersion)
    {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        ByteBufUtil.writeUUID(this.uniqueId, byteBuf);
        // writeByte keeps the ordinal's low 8 bits, and decode reads it unsigned, so only the
        // first 256 TextureType constants can be sent.
        byteBuf.writeByte(this.textureType.ordinal());
        TextureMetaFactory.writeMeta(byteBuf, this.textureMeta);
        byteBuf.writeInt(this.textureId);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.uniqueId = ByteBufUtil.readUUID(byteBuf);
        this.textureType = TextureType.values()[byteBuf.readUnsignedByte()];
        this.textureMeta = TextureMetaFactory.readMeta(byteBuf);
        // The cast restores any int written by writeInt, negative ids included, because both sides
        // use the same 32 bits.
        this.textureId = (int) byteBuf.readUnsignedInt();
    }

    @NotNull
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @NotNull
    public TextureType getTextureType()
    {
        return this.textureType;
    }

    @Nullable
    public TextureMeta getTextureMeta()
    {
        return this.textureMeta;
    }

    public int getTextureId() {
        return this.textureId;
    }
}

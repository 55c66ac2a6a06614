/*
 * Reports a user, named by UUID, together with a texture type. encode writes the UUID and then the
 * type's ordinal as a 4-byte int. decode reads them back in that order and turns the int back into
 * a type through TextureType.values().
 */
package de.ixdelor.protocol.packets.core.report;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.packets.texture.TextureType;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@PacketId(id = HDPacketIds.CLIENT_REPORT, listeningStates = PacketListeningState.READING)
public class PacketClientReportUser extends PacketBase {

    private static final short VERSION = 1;
    private UUID uniqueId;
    private TextureType textureType;

    public PacketClientReportUser(@NotNull final UUID uniqueId, @NotNull final TextureType type) {
        super(VERSION);
        this.uniqueId = uniqueId;
        this.textureType = type;
    }

    public PacketClientReportUser(final short packetVersion) {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        ByteBufUtil.writeUUID(this.uniqueId, byteBuf);
        // The ordinal is the constant's position in the enum, so both ends need the same
        // TextureType declaration order. The other texture packets send it as one byte, but this
        // one uses four.
        byteBuf.writeInt(this.textureType.ordinal());
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.uniqueId = ByteBufUtil.readUUID(byteBuf);
        // An index outside the values() array throws ArrayIndexOutOfBoundsException here and
        // leaves the type unset.
        this.textureType = TextureType.values()[byteBuf.readInt()];
    }

    @NotNull
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @NotNull
    public TextureType getTextureType() {
        return this.textureType;
    }
}

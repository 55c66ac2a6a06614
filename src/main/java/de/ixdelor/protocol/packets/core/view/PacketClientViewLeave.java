/*
 * Signals that the user with the given UUID left view. The body holds only the UUID, in the same
 * layout as PacketClientViewEnter, and the two classes are told apart only by the packet id in
 * their annotations.
 */
package de.ixdelor.protocol.packets.core.view;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@PacketId(id = HDPacketIds.CLIENT_PLAYER_VIEW_LEAVE, listeningStates = PacketListeningState.READING)
public class PacketClientViewLeave extends PacketBase {

    private static final short VERSION = 1;
    /**
     * Null after the version-only constructor until decode reads it. getUniqueId returns the field
     * without any check.
     */
    private UUID uniqueId;

    public PacketClientViewLeave(@NotNull final UUID uniqueId) {
        super(VERSION);
        this.uniqueId = uniqueId;
    }

    public PacketClientViewLeave(final short packetVersion) {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // encode and decode must stay symmetric, because the receiver reads back exactly the UUID
        // bytes written here.
        ByteBufUtil.writeUUID(this.uniqueId, byteBuf);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.uniqueId = ByteBufUtil.readUUID(byteBuf);
    }

    @NotNull
    public UUID getUniqueId() {
        return this.uniqueId;
    }

}

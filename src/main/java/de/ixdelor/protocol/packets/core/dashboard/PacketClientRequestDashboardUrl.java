/*
 * Asks the server for a dashboard URL in the READING state. The packet has no payload, so encode
 * and decode touch no bytes and the packet id alone carries the request.
 */
package de.ixdelor.protocol.packets.core.dashboard;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

@PacketId(id = HDPacketIds.REQUEST_DASHBOARD_URL, listeningStates = PacketListeningState.READING)
public class PacketClientRequestDashboardUrl extends PacketBase {

    private static final short VERSION = 1;

    /**
     * Decode-side constructor; decode reads nothing for any version.
     */
    public PacketClientRequestDashboardUrl(short packetVersion) {
        super(packetVersion);
    }

    /**
     * Send-side constructor, which uses version 1.
     */
    public PacketClientRequestDashboardUrl() {
        super(VERSION);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
    }
}

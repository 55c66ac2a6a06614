/*
 * Carries a dashboard URL in the READING state as one UTF-8 string. encode writes it and decode
 * reads it with 128 passed as the helper's limit, and that string is the whole payload.
 */
package de.ixdelor.protocol.packets.core.dashboard;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

@PacketId(id = HDPacketIds.RESPONSE_DASHBOARD_URL, listeningStates = PacketListeningState.READING)
public class PacketServerResponseDashboardUrl extends PacketBase {

    private static final short VERSION = 1;

    private String url;

    /**
     * Decode-side constructor; url stays null until decode runs, so getUrl returns null before
     * that.
     */
    public PacketServerResponseDashboardUrl(short packetVersion) {
        super(packetVersion);
    }

    /**
     * Send-side constructor at version 1; encode uses the non-nullable string form, so a URL must
     * be given here.
     */
    public PacketServerResponseDashboardUrl(@NotNull String url) {
        super(VERSION);
        this.url = url;
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        ByteBufUtil.writeStringUTF8(this.url, byteBuf, 128);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.url = ByteBufUtil.readStringUTF8(byteBuf, 128);
    }

    @NotNull
    public String getUrl() {
        return this.url;
    }
}

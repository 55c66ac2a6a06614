/*
 * Carries one UUID secret as a packet registered for the READING state. encode writes the UUID and
 * decode reads it back through the shared buffer helpers, so the wire payload is that single
 * value.
 */
package de.ixdelor.protocol.packets.auth;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.registry.PacketIdConstants;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@PacketId(listeningStates = PacketListeningState.READING, id = PacketIdConstants.Auth.UDP_AUTH)
public class PacketUdpAuth extends PacketBase {

    private UUID secret;

    /**
     * Decode-side constructor: secret stays unset until decode fills it.
     */
    public PacketUdpAuth(short packetVersion) {
        super(packetVersion);
    }

    /**
     * Send-side constructor, which always uses packet version 1.
     */
    public PacketUdpAuth(@NotNull UUID secret) {
        super((short) 1);
        this.secret = secret;
    }

    @NotNull
    public UUID getSecret() {
        return this.secret;
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        ByteBufUtil.writeUUID(this.secret, byteBuf);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.secret = ByteBufUtil.readUUID(byteBuf);
    }
}

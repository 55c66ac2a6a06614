/*
 * Carries the server's single yes-or-no answer to the login, as one boolean on the wire. It is
 * registered only for the AUTHENTICATING state. NetworkClient either closes the channel or moves
 * the endpoint to READING based on it.
 */
package de.ixdelor.protocol.packets.auth.server;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.registry.PacketIdConstants;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

/**
 * Ends the login. On success both sides turn on length framing and the cipher right after it.
 */
@PacketId(id = PacketIdConstants.Auth.SUCCESS, listeningStates = PacketListeningState.AUTHENTICATING)
public class PacketServerAuthResponse extends PacketBase {

    /**
     * Version written by the sending constructor.
     */
    private static final short VERSION = 1;

    private boolean success;

    public PacketServerAuthResponse(boolean success) {
        super(VERSION);
        this.success = success;
    }

    /**
     * Used when decoding: success stays false until decode reads it.
     */
    public PacketServerAuthResponse(short packetVersion) {
        super(packetVersion);
    }

    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // The body is a single boolean, and decode must read exactly that.
        byteBuf.writeBoolean(this.success);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.success = byteBuf.readBoolean();
    }
}

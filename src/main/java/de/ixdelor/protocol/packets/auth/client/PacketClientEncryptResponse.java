/*
 * Carries the client's answer to an encryption request in the AUTHENTICATING state as two byte
 * arrays, the shared secret and the verify token. encode writes them in that order and decode
 * reads them in the same order, each with 256 passed to the helper as its limit, so the field
 * order is the wire format.
 */
package de.ixdelor.protocol.packets.auth.client;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.registry.PacketIdConstants;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

@PacketId(id = PacketIdConstants.Auth.ENCRYPT_RESPONSE, listeningStates = PacketListeningState.AUTHENTICATING)
public class PacketClientEncryptResponse extends PacketBase {

    private static final short VERSION = 1;

    private byte[] sharedSecret;
    private byte[] verifyToken;

    /**
     * Send-side constructor at version 1; it stores the given arrays by reference, with no copy
     * made here.
     */
    public PacketClientEncryptResponse(@NotNull byte[] sharedSecret, @NotNull byte[] verifyToken) {
        super(VERSION);
        this.sharedSecret = sharedSecret;
        this.verifyToken = verifyToken;
    }

    /**
     * Decode-side constructor; both arrays stay null until decode runs.
     */
    public PacketClientEncryptResponse(short packetVersion) {
        super(packetVersion);
    }

    public byte[] getSharedSecret() {
        return this.sharedSecret;
    }

    public byte[] getVerifyToken() {
        return this.verifyToken;
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        ByteBufUtil.writeBytes(this.sharedSecret, byteBuf, 256);
        ByteBufUtil.writeBytes(this.verifyToken, byteBuf, 256);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.sharedSecret = ByteBufUtil.readBytes(byteBuf, 256);
        this.verifyToken = ByteBufUtil.readBytes(byteBuf, 256);
    }
}

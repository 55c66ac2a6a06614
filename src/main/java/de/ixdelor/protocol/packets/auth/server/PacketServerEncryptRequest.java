/*
 * Carries the server's encryption request in the AUTHENTICATING state in one of two layouts chosen
 * by the packet version. Version 1 (MOJANG) adds a server id string, and version 2 (IXDELOR) sends
 * only the public key and verify token. encode and decode both resolve the layout through getType,
 * so the version fixed at construction decides which fields go on the wire and in what order. The
 * nested AuthType names the two layouts.
 */
package de.ixdelor.protocol.packets.auth.server;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.registry.PacketIdConstants;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

@PacketId(id = PacketIdConstants.Auth.ENCRYPT_REQUEST, listeningStates = PacketListeningState.AUTHENTICATING)
public class PacketServerEncryptRequest extends PacketBase {

    /**
     * Set only in the MOJANG form.
     */
    private String serverId;
    private byte[] publicKey;
    private byte[] verifyToken;

    /**
     * Builds the version 1 (MOJANG) form with all three fields, which encode writes as the server
     * id, then the key, then the token.
     */
    public PacketServerEncryptRequest(@NotNull String serverId, @NotNull byte[] publicKey, @NotNull byte[] verifyToken) {
        super((short) 1);
        this.serverId = serverId;
        this.publicKey = publicKey;
        this.verifyToken = verifyToken;
    }

    /**
     * Builds the version 2 (IXDELOR) form. serverId stays null and is never written.
     */
    public PacketServerEncryptRequest(byte[] publicKey, byte[] verifyToken) {
        super((short) 2);
        this.publicKey = publicKey;
        this.verifyToken = verifyToken;
    }

    /**
     * Decode-side constructor; the version picks the layout decode will read, and any value other
     * than 1 or 2 makes decode throw IllegalStateException.
     */
    public PacketServerEncryptRequest(short packetVersion) {
        super(packetVersion);
    }

    /**
     * Maps 1 to MOJANG and 2 to IXDELOR. Any other version throws IllegalStateException here
     * rather than UnknownPacketVersionException, so encode and decode fail the same way.
     */
    public AuthType getType() {
        switch (this.getPacketVersion()) {
            case 1:
                return AuthType.MOJANG;
            case 2:
                return AuthType.IXDELOR;
            default:
                throw new IllegalStateException("Unexpected value: " + this.getPacketVersion());
        }
    }

    /**
     * Null for the IXDELOR form.
     */
    public String getServerId() {
        return this.serverId;
    }

    public byte[] getPublicKey() {
        return this.publicKey;
    }

    public byte[] getVerifyToken() {
        return this.verifyToken;
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // MOJANG puts the server id (limit 128) before the key and token. IXDELOR sends only the
        // key and token, each limited to 256. Decode mirrors this order for each type.
        AuthType type = this.getType();
        switch (type) {
            case MOJANG:
                ByteBufUtil.writeStringUTF8(this.serverId, byteBuf, 128);
                ByteBufUtil.writeBytes(this.publicKey, byteBuf, 256);
                ByteBufUtil.writeBytes(this.verifyToken, byteBuf, 256);
                break;
            case IXDELOR:
                ByteBufUtil.writeBytes(this.publicKey, byteBuf, 256);
                ByteBufUtil.writeBytes(this.verifyToken, byteBuf, 256);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // The layout comes from the version set at construction, not from anything in the bytes,
        // so the reader must build the packet with the sender's version.
        AuthType type = this.getType();
        switch (type) {
            case MOJANG:
                // The server id is read first to match encode's order; reading the key first would
                // misalign every following field.
                this.serverId = ByteBufUtil.readStringUTF8(byteBuf, 128);
                this.publicKey = ByteBufUtil.readBytes(byteBuf, 256);
                this.verifyToken = ByteBufUtil.readBytes(byteBuf, 256);
                break;
            case IXDELOR:
                this.publicKey = ByteBufUtil.readBytes(byteBuf, 256);
                this.verifyToken = ByteBufUtil.readBytes(byteBuf, 256);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }

    }

    /**
     * getType maps versions through explicit cases rather than ordinals, so the declared order of
     * these constants does not affect the wire format.
     */
    public enum AuthType {
        IXDELOR, MOJANG
    }
}

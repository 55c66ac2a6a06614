/*
 * Carries a login start in the AUTHENTICATING state as a name and an optional access token, each
 * with 128 passed as the string limit. When reading, the packet version decides the layout:
 * version 2 and above read the nullable token after the name, while lower versions read only the
 * name. supportsCustomLogin exposes the same version check to callers.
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

@PacketId(id = PacketIdConstants.Auth.LOGIN_BEGIN, listeningStates = PacketListeningState.AUTHENTICATING)
public class PacketClientLoginBegin extends PacketBase {

    private static final short VERSION = 2;

    private String name;
    private String accessToken;

    /**
     * Builds a version 2 packet without a token, so accessToken stays null and goes out in the
     * nullable string form.
     */
    public PacketClientLoginBegin(@NotNull String name) {
        super(VERSION);
        this.name = name;
    }

    public PacketClientLoginBegin(String name, String accessToken) {
        super(VERSION);
        this.name = name;
        this.accessToken = accessToken;
    }

    /**
     * Decode-side constructor; the given version controls whether decode reads a token.
     */
    public PacketClientLoginBegin(short packetVersion) {
        super(packetVersion);
    }

    public String getName() {
        return this.name;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * Same threshold as decode: a version 1 packet returns false, and its token stays null after
     * decode.
     */
    public boolean supportsCustomLogin() {
        return this.getPacketVersion() >= 2;

    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        ByteBufUtil.writeStringUTF8(this.name, byteBuf, 128);
        ByteBufUtil.writeNullableStringUTF8(this.accessToken, byteBuf, 128);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.name = ByteBufUtil.readStringUTF8(byteBuf, 128);
        // Only version 2 and above read a token here, so for version 1 the field keeps its null
        // default.
        if (this.getPacketVersion() >= 2) {
            this.accessToken = ByteBufUtil.readNullableStringUTF8(byteBuf, 128);
        }
    }
}

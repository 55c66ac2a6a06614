/*
 * Carries one chat text for display. The sender builds it with the text; the receiver builds it
 * with only a version, and decode then fills the message. The whole body is that one string,
 * written and read with the same 4096 bound, so the two bounds have to change together.
 */
package de.ixdelor.protocol.packets.core.other;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

@PacketId(id = HDPacketIds.SERVER_DISPLAY_CHAT, listeningStates = PacketListeningState.READING)
public class PacketServerDisplayChat extends PacketBase {

    private static final short VERSION = 1;
    /**
     * Unset after the version-only constructor until decode runs, so getMessage returns null if it
     * is called before decoding.
     */
    private String message;


    public PacketServerDisplayChat(final String message)
    {
        super(VERSION);
        this.message = message;
    }

    public PacketServerDisplayChat(final short packetVersion)
    {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        ByteBufUtil.writeStringUTF8(this.message, byteBuf, 4096);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.message = ByteBufUtil.readStringUTF8(byteBuf, 4096);
    }

    @NotNull
    public String getMessage() {
        return this.message;
    }
}

/*
 * Tells the other side why the channel is about to close. It carries a flag, a title and a reason,
 * written and read in that fixed order. Its empty listeningStates registration is what makes it
 * valid in every state, so NetworkClient can handle it during the login as well.
 */
package de.ixdelor.protocol.packets.general;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.registry.PacketIdConstants;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;

/**
 * Sent right before a channel is closed, telling why. Valid in every listening state.
 */
@PacketId(id = PacketIdConstants.General.DISCONNECT, listeningStates = {})
public class PacketDisconnect extends PacketBase {

    private static final short VERSION = 1;

    private boolean flag;
    private String title;
    private String reason;

    public PacketDisconnect(boolean flag, @NotNull String title, @NotNull String reason) {
        super(VERSION);
        this.flag = flag;
        this.title = title;
        this.reason = reason;
    }

    /**
     * Leaves the fields unset until decode runs.
     */
    public PacketDisconnect(short packetVersion) {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        byteBuf.writeBoolean(this.flag);
        // Title and reason go through ByteBufUtil with limits of 128 and 1024. decode must pass
        // the same limits in the same order or the fields shift.
        ByteBufUtil.writeStringUTF8(this.title, byteBuf, 128);
        ByteBufUtil.writeStringUTF8(this.reason, byteBuf, 1024);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // Reads in exactly the order encode writes: flag, title, reason.
        this.flag = byteBuf.readBoolean();
        this.title = ByteBufUtil.readStringUTF8(byteBuf, 128);
        this.reason = ByteBufUtil.readStringUTF8(byteBuf, 1024);
    }

    @NotNull
    public String getTitle() {
        return this.title;
    }

    @NotNull
    public String getReason() {
        return this.reason;
    }
}

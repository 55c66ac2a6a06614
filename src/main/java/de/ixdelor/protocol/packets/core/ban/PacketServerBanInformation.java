/*
 * Tells the client about a ban in the READING state with an optional reason and a long timeout.
 * Two negative sentinels give the timeout special meanings, -1 for permanent and -2 for lifted,
 * and every other value passes through unchanged. encode writes the reason and then the timeout,
 * and decode reads them in the same order.
 */
package de.ixdelor.protocol.packets.core.ban;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.UnknownPacketVersionException;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.packets.HDPacketIds;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@PacketId(id = HDPacketIds.BAN_INFORMATION, listeningStates = PacketListeningState.READING)
public class PacketServerBanInformation extends PacketBase {

    /**
     * isPermanent and isUnbanned compare against these exactly: -1 is permanent and -2 is
     * unbanned, while 0 or -3 match neither.
     */
    public static final long BAN_PERMANENT = -1L;
    public static final long UNBANNED = -2L;

    private static final short VERSION = 1;

    private String reason;
    private long timeout;

    public PacketServerBanInformation(String reason, long timeout) {
        super(VERSION);
        this.reason = reason;
        this.timeout = timeout;
    }

    public PacketServerBanInformation(short packetVersion) {
        super(packetVersion);
    }

    @Override
    public void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        // The reason may be null, so it goes out in the nullable string form with 128 as the
        // limit.
        ByteBufUtil.writeNullableStringUTF8(this.reason, byteBuf, 128);
        // The full eight-byte long follows the reason, and decode reads it back with readLong in
        // the same position.
        byteBuf.writeLong(this.timeout);
    }

    @Override
    public void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException {
        this.reason = ByteBufUtil.readNullableStringUTF8(byteBuf, 128);
        this.timeout = byteBuf.readLong();
    }

    @Nullable
    public String getReason() {
        return this.reason;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public boolean isUnbanned() {
        return this.timeout == UNBANNED;
    }

    public boolean isPermanent() {
        return this.timeout == BAN_PERMANENT;
    }
}

/*
 * Base for protocol packets: subclasses write and read their fields on a Netty ByteBuf and may
 * throw UnknownPacketVersionException for a packetVersion they cannot handle. The version is fixed
 * at construction, while the query id can be set later and stays at NO_QUERY_ID, 0, when the
 * packet belongs to no query.
 */
package de.ixdelor.protocol;

import de.ixdelor.protocol.exception.UnknownPacketVersionException;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Range;

public abstract class PacketBase implements Serializable {

    protected final short packetVersion;
    protected short queryId = NO_QUERY_ID;

    public PacketBase(short packetVersion) {
        this.packetVersion = packetVersion;
    }

    public abstract void encode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException;

    public abstract void decode(@NotNull ByteBuf byteBuf) throws UnknownPacketVersionException;

    public @Range(from = 0, to = Short.MAX_VALUE) short getPacketVersion() {
        return packetVersion;
    }

    public @Range(from = 0, to = Short.MAX_VALUE) short getQueryId() {
        return queryId;
    }

    @NotNull
    public PacketBase setQueryId(@Range(from = 0, to = Short.MAX_VALUE) short queryId) {
        this.queryId = queryId;
        return this;
    }

    /**
     * The default query id when no query id is applied to the packet.
     */
    public static final short NO_QUERY_ID = 0;
}

/*
 * Writes each outbound packet in the layout PacketDecoder reads. The header holds the id looked up
 * for the current listening state, then the packet version and query id, and the packet's own body
 * follows. Bytes written are counted as TCP_OUT.
 */
package de.ixdelor.protocol.netty.packet;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.TrafficStats;
import de.ixdelor.protocol.registry.PacketRegistry;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class PacketEncoder extends MessageToByteEncoder<PacketBase> {

    private final PacketRegistry packetRegistry;

    public PacketEncoder(PacketRegistry packetRegistry) {
        this.packetRegistry = packetRegistry;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, PacketBase msg, ByteBuf out) {
        PacketListeningState state = PacketDecoder.getListeningState(ctx);
        if (state == null) {
            // With no listening state the channel is closed and nothing is written.
            ctx.close().syncUninterruptibly();
            return;
        }

        Short packetId = this.packetRegistry.getPacketId(state, msg);
        if (packetId == null) {
            // An unregistered packet makes the write fail instead of sending bytes the peer could
            // not resolve.
            throw new RuntimeException("Illegal unregistered packet sent: " + msg.getClass().getName());
        }

        try {
            // write the packet and its id
            int before = out.writerIndex();
            out.writeShort(packetId);
            out.writeShort(msg.getPacketVersion());
            out.writeShort(msg.getQueryId());
            msg.encode(out);
            TrafficStats.handleTraffic(TrafficStats.TrafficDirection.TCP_OUT, out.writerIndex() - before);
        } catch (Throwable throwable) {
            // Encoding errors are printed and close the channel.
            throwable.printStackTrace();
            ctx.close().syncUninterruptibly();
        }
    }
}

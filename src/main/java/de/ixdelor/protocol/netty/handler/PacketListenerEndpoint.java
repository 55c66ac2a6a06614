/*
 * Acts as the last inbound handler. It forwards each decoded packet, together with the channel's
 * current listening state, to the listener registry. It also reports opened and closed connections
 * to the traffic stats, and closes the channel on non-packet messages or exceptions. The state
 * starts at AUTHENTICATING and changes only through setState, which also notifies the registry.
 * PacketDecoder and PacketEncoder read the state through getListeningState to choose packet ids.
 */
package de.ixdelor.protocol.netty.handler;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.TrafficStats;
import de.ixdelor.protocol.listener.PacketListenerRegistry;
import de.ixdelor.protocol.logger.InternalLogger;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.jetbrains.annotations.NotNull;

public class PacketListenerEndpoint extends ChannelInboundHandlerAdapter {

    private final InternalLogger logger;

    /**
     * The packet registry to call the received packets on.
     */
    private final PacketListenerRegistry listenerRegistry;

    /**
     * The current packet state.
     */
    private PacketListeningState state = PacketListeningState.AUTHENTICATING;

    /**
     * Constructs a new packet endpoint.
     *
     * @param listenerRegistry the packet listener registry.
     */
    public PacketListenerEndpoint(InternalLogger logger, PacketListenerRegistry listenerRegistry) {
        this.logger = logger;
        this.listenerRegistry = listenerRegistry;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Any message that is not a packet closes the channel, and the call blocks until the close
        // completes.
        if (!(msg instanceof PacketBase)) {
            ctx.channel().close().syncUninterruptibly();
            return;
        }

        // Call the read packet on the registry.
        this.listenerRegistry.callPacketReceive((PacketBase) msg, this.state, ctx.channel());
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Flushes writes queued by listeners during this read batch.
        ctx.flush();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        TrafficStats.handleTraffic(TrafficStats.TrafficDirection.CONNECTIONS_OPEN, 1);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.channel().close();
        this.logger.handleException(cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        this.listenerRegistry.callChannelInactive(ctx.channel());
        TrafficStats.handleTraffic(TrafficStats.TrafficDirection.CONNECTIONS_CLOSE, 1);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();

        // The channel is closed and the registry notified only when it is at once inactive,
        // unwritable and closed.
        if (!channel.isActive() && !channel.isWritable() && !channel.isOpen()) {
            channel.close().syncUninterruptibly();
            this.listenerRegistry.callChannelInactive(channel);
        }
    }

    @NotNull
    public PacketListeningState getListeningState() {
        return this.state;
    }

    public void setState(@NotNull Channel channel, @NotNull PacketListeningState state) {
        // The state is stored before listeners are notified, so getListeningState already returns
        // the new value while they run.
        this.state = state;
        this.listenerRegistry.callStateChange(channel, state);
    }
}

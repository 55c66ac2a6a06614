/*
 * Builds Netty transport pieces, preferring native epoll when it is available and NIO otherwise,
 * and assembles channel pipelines. initChannel installs the read timeout, the packet codec and the
 * listener endpoint. addLengthSerializers must run after it, because it inserts the length framing
 * by name before the packet decoder.
 */
package de.ixdelor.protocol.netty;

import de.ixdelor.protocol.listener.PacketListenerRegistry;
import de.ixdelor.protocol.logger.InternalLogger;
import de.ixdelor.protocol.netty.handler.PacketListenerEndpoint;
import de.ixdelor.protocol.netty.packet.PacketDecoder;
import de.ixdelor.protocol.netty.packet.PacketEncoder;
import de.ixdelor.protocol.registry.PacketRegistry;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.MultithreadEventExecutorGroup;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public final class NettyUtils {

    /**
     * Pipeline keys; handlers are added, found and positioned relative to each other by these
     * names.
     */
    public interface HandlerNames {
        String FRAME_DECODER = "frame-decoder";
        String FRAME_ENCODER = "frame-encoder";
        String CIPHER = "cipher";
        String DECIPHER = "decipher";
        String PACKET_ENCODER = "packet-encoder";
        String PACKET_DECODER = "packet-decoder";
        String COMPRESSOR = "compressor";
        String DECOMPRESSOR = "decompressor";
        String ENDPOINT = "endpoint";
        String READ_TIMEOUT = "read-timeout";
    }

    /**
     * LengthFieldPrepender is sharable, so one instance serves all channels; it writes a 4-byte
     * length that excludes the prefix itself.
     */
    private static final ChannelHandler LENGTH_ENCODER = new LengthFieldPrepender(4, 0, false);

    /**
     * Read each time initChannel runs, so a change affects only channels initialised afterwards.
     */
    public static int TIMEOUT_SECONDS = 30;

    private NettyUtils() {
        throw new UnsupportedOperationException();
    }

    @NotNull
    public static EventLoopGroup newEventLoopGroup(int threads) {
        // Threads are daemon threads at minimum priority.
        ThreadFactory factory = new DefaultThreadFactory(MultithreadEventExecutorGroup.class, true, Thread.MIN_PRIORITY);
        return Epoll.isAvailable() ? new EpollEventLoopGroup(threads, factory) : new NioEventLoopGroup(threads, factory);
    }

    @NotNull
    public static Class<? extends SocketChannel> socketChannelClass() {
        // Uses the same epoll check as newEventLoopGroup, so the channel class matches the group
        // type.
        return Epoll.isAvailable() ? EpollSocketChannel.class : NioSocketChannel.class;
    }

    @NotNull
    public static Class<? extends ServerSocketChannel> serverSocketChannelClass() {
        return Epoll.isAvailable() ? EpollServerSocketChannel.class : NioServerSocketChannel.class;
    }

    public static void initChannel(Channel channel, InternalLogger internalLogger, PacketRegistry packetRegistry, PacketListenerRegistry packetListenerRegistry) {
        // Resulting inbound order: timeout, packet decoder, endpoint; outbound writes from the
        // endpoint pass the packet encoder.
        channel.pipeline()
                .addLast(HandlerNames.READ_TIMEOUT, new ReadTimeoutHandler(TIMEOUT_SECONDS, TimeUnit.SECONDS))
                .addLast(HandlerNames.PACKET_DECODER, new PacketDecoder(packetRegistry))
                .addLast(HandlerNames.PACKET_ENCODER, new PacketEncoder(packetRegistry))
                .addLast(HandlerNames.ENDPOINT, new PacketListenerEndpoint(internalLogger, packetListenerRegistry));
    }

    public static void addLengthSerializers(Channel channel) {
        try {
            channel.pipeline()
                    .addBefore(HandlerNames.PACKET_DECODER, HandlerNames.FRAME_ENCODER, LENGTH_ENCODER)
                    .addBefore(HandlerNames.PACKET_DECODER, HandlerNames.FRAME_DECODER, new LengthFieldBasedFrameDecoder(1024 * 1024 * 20, 0, 4, 0, 4));
        } catch (IllegalArgumentException exception) {
            // A second call hits a duplicate handler name, which is printed here; the handlers
            // from the first call stay in place.
            exception.printStackTrace();
        }
    }
}

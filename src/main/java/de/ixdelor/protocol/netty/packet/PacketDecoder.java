/*
 * Turns each inbound buffer into one packet. It reads a six-byte header of three shorts (id,
 * version, query id) and resolves the packet for the listening state kept by the
 * PacketListenerEndpoint. It then decodes the body and requires that the whole buffer was
 * consumed. A successful server auth response switches on length framing and, if a key is stored
 * on the channel, encryption. Any failure closes the channel instead of emitting a packet.
 */
package de.ixdelor.protocol.netty.packet;

import com.velocitypowered.natives.util.Natives;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.TrafficStats;
import de.ixdelor.protocol.netty.NettyUtils;
import de.ixdelor.protocol.netty.cipher.PacketCipher;
import de.ixdelor.protocol.netty.cipher.PacketDecipher;
import de.ixdelor.protocol.netty.handler.PacketListenerEndpoint;
import de.ixdelor.protocol.packets.auth.server.PacketServerAuthResponse;
import de.ixdelor.protocol.registry.PacketRegistry;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.AttributeKey;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.jetbrains.annotations.Nullable;

public class PacketDecoder extends MessageToMessageDecoder<ByteBuf> {

    /**
     * The random suffix keeps this attribute name distinct from any other key built from the same
     * prefix. The key must be set on the channel before the auth response arrives, or enableCipher
     * does nothing.
     */
    public static final AttributeKey<SecretKey> CLIENT_AUTH_KEY = AttributeKey.valueOf("secret-key-" + UUID.randomUUID());

    private final PacketRegistry packetRegistry;

    public PacketDecoder(PacketRegistry packetRegistry) {
        this.packetRegistry = packetRegistry;
    }

    @Nullable
    protected static PacketListeningState getListeningState(ChannelHandlerContext context) {
        PacketListenerEndpoint packetListenerEndpoint = context.channel().pipeline().get(PacketListenerEndpoint.class);
        return packetListenerEndpoint == null ? null : packetListenerEndpoint.getListeningState();
    }

    @Override
    public void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        // Inactive channels are ignored; the base class still releases the buffer.
        if (!channelHandlerContext.channel().isActive()) {
            return;
        }

        PacketListeningState state = getListeningState(channelHandlerContext);
        if (state == null) {
            // no listener endpoint in the pipeline, drop the data; the base class releases it
            byteBuf.skipBytes(byteBuf.readableBytes());
            return;
        }

        // Counts the full buffer, header included, before anything is read.
        TrafficStats.handleTraffic(TrafficStats.TrafficDirection.TCP_IN, byteBuf.readableBytes());

        try {
            // A buffer shorter than six bytes throws here, and the catch below closes the channel.
            short packetId = byteBuf.readShort();
            short protocolVersion = byteBuf.readShort();
            short queryId = byteBuf.readShort();

            // read the packet by the id
            Optional<PacketBase> optionalPacket = this.packetRegistry.getPacket(state, packetId, protocolVersion);
            if (!optionalPacket.isPresent()) {
                // packet does not exist or is not registered for the listening state, close the channel
                channelHandlerContext.channel().close().syncUninterruptibly();
                return;
            }

            PacketBase packet = optionalPacket.get();
            packet.setQueryId(queryId);
            // decode the packet content
            packet.decode(byteBuf);

            // only enable length framing & encryption if the auth response was successful
            if (packet instanceof PacketServerAuthResponse && ((PacketServerAuthResponse) packet).isSuccess()) {
                NettyUtils.addLengthSerializers(channelHandlerContext.channel());
                enableCipher(channelHandlerContext.channel());
            }

            if (byteBuf.isReadable()) {
                // the packet did not use the whole buffer
                channelHandlerContext.channel().close().syncUninterruptibly();
                byteBuf.skipBytes(byteBuf.readableBytes());
                return;
            }

            // handle the packet decode success
            list.add(packet);
        } catch (Throwable throwable) {
            // Any decode error is printed and closes the channel; nothing is added to the list.
            throwable.printStackTrace();
            channelHandlerContext.channel().close().syncUninterruptibly();
        }
    }

    /**
     * Does nothing without a key. Otherwise each direction gets its own native cipher from the
     * same key. Placing them nearer the head means inbound bytes are decrypted before frame
     * decoding and outbound bytes are encrypted after framing.
     */
    public static void enableCipher(Channel channel) throws GeneralSecurityException {
        SecretKey key = channel.attr(CLIENT_AUTH_KEY).get();
        if (key != null) {
            PacketCipher cipher = new PacketCipher(Natives.cipher.get().forEncryption(key));
            PacketDecipher decipher = new PacketDecipher(Natives.cipher.get().forDecryption(key));

            channel.pipeline().addBefore(NettyUtils.HandlerNames.FRAME_ENCODER, NettyUtils.HandlerNames.CIPHER, cipher)
                    .addBefore(NettyUtils.HandlerNames.FRAME_DECODER, NettyUtils.HandlerNames.DECIPHER, decipher);
        }
    }
}

/*
 * Runs packets through the real channel pipeline between two ends, each an EmbeddedChannel whose
 * registered listener collects decoded packets. One end's outbound bytes are gathered into a
 * single buffer and written inbound to the other end. A round trip passes when class, packet
 * version, query id and re-encoded body all match. Further tests show that malformed or
 * out-of-state input closes the channel, and that framing and the cipher, once switched on, change
 * the bytes on the wire but not the decoded packets.
 */
package de.ixdelor.protocol.netty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixdelor.fabric.ClientLogger;
import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.client.NetworkClient;
import de.ixdelor.protocol.listener.PacketListener;
import de.ixdelor.protocol.listener.defaults.DefaultPacketListenerRegistry;
import de.ixdelor.protocol.netty.handler.PacketListenerEndpoint;
import de.ixdelor.protocol.netty.packet.PacketDecoder;
import de.ixdelor.protocol.packets.IxdeLorPacketRegistrar;
import de.ixdelor.protocol.packets.auth.client.PacketClientEncryptResponse;
import de.ixdelor.protocol.packets.auth.client.PacketClientLoginBegin;
import de.ixdelor.protocol.packets.auth.server.PacketServerAuthResponse;
import de.ixdelor.protocol.packets.auth.server.PacketServerEncryptRequest;
import de.ixdelor.protocol.packets.core.ban.PacketServerBanInformation;
import de.ixdelor.protocol.packets.core.dashboard.PacketClientRequestDashboardUrl;
import de.ixdelor.protocol.packets.core.dashboard.PacketServerResponseDashboardUrl;
import de.ixdelor.protocol.packets.core.other.PacketServerDisplayChat;
import de.ixdelor.protocol.packets.core.report.PacketClientReportUser;
import de.ixdelor.protocol.packets.core.role.PacketServerRoleInformation;
import de.ixdelor.protocol.packets.core.slot.PacketSlotUpdate;
import de.ixdelor.protocol.packets.core.texture.PacketServerTextureResponse;
import de.ixdelor.protocol.packets.core.texture.PacketServerUpdateTexture;
import de.ixdelor.protocol.packets.core.view.PacketClientViewEnter;
import de.ixdelor.protocol.packets.core.view.PacketClientViewLeave;
import de.ixdelor.protocol.packets.general.PacketDisconnect;
import de.ixdelor.protocol.packets.texture.Texture;
import de.ixdelor.protocol.packets.texture.TextureType;
import de.ixdelor.protocol.packets.texture.meta.SkinTextureMeta;
import de.ixdelor.protocol.registry.PacketRegistry;
import de.ixdelor.protocol.registry.defaults.DefaultPacketRegistry;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

/**
 * Packets through the pipeline that NettyUtils.initChannel sets up, between two embedded ends.
 */
public class CodecTest {

    /**
     * One random UUID is shared by every packet that needs one, and no test depends on its value.
     */
    private static final UUID UUID_1 = UUID.randomUUID();

    /**
     * One end of a connection, with the login packets and the mod's packets registered.
     */
    public static class End {
        public final List<PacketBase> received = new ArrayList<>();
        public final EmbeddedChannel channel = new EmbeddedChannel();

        public End(PacketListeningState state) {
            PacketRegistry registry = new DefaultPacketRegistry();
            // Login and mod packets go into one registry, so an end can decode both kinds; the
            // listening state decides which of them are accepted.
            NetworkClient.LOGIN_PACKETS.register(registry);
            new IxdeLorPacketRegistrar().register(registry);
            // Registering this object makes receive get every packet the pipeline decodes.
            NettyUtils.initChannel(this.channel, new ClientLogger(), registry, new DefaultPacketListenerRegistry().registerListeners(this));
            // The state must be set before anything is written, since input that does not match
            // the state closes the channel.
            this.channel.pipeline().get(PacketListenerEndpoint.class).setState(this.channel, state);
        }

        @PacketListener
        public void receive(PacketBase packet) {
            this.received.add(packet);
        }

        public ByteBuf send(PacketBase packet) {
            this.channel.writeOutbound(packet);
            return this.drain();
        }

        public ByteBuf drain() {
            ByteBuf wire = Unpooled.buffer();
            // Each outbound buffer is copied into one wire buffer and then released, until the
            // channel has nothing left to give.
            for (ByteBuf part; (part = this.channel.readOutbound()) != null; part.release()) {
                wire.writeBytes(part);
            }
            return wire;
        }
    }

    /**
     * Comparing encoded bodies checks every field a packet writes, without relying on equals.
     */
    private static byte[] body(PacketBase packet) {
        ByteBuf buf = Unpooled.buffer();
        packet.encode(buf);
        return ByteBufUtil.getBytes(buf);
    }

    private static void assertRoundTrip(End from, End to, PacketBase packet) {
        to.channel.writeInbound(from.send(packet));
        // If nothing was decoded, remove(0) throws and the test fails there.
        PacketBase decoded = to.received.remove(0);
        assertEquals(packet.getClass(), decoded.getClass());
        assertEquals(packet.getPacketVersion(), decoded.getPacketVersion());
        assertEquals(packet.getQueryId(), decoded.getQueryId());
        assertArrayEquals(body(packet), body(decoded), packet.getClass().getSimpleName());
    }

    @Test
    void everyRegisteredPacketRoundTrips() {
        End client = new End(PacketListeningState.AUTHENTICATING);
        End server = new End(PacketListeningState.AUTHENTICATING);
        // Login packets are accepted only while authenticating, so this batch runs between
        // AUTHENTICATING ends.
        for (PacketBase packet : List.of(new PacketClientLoginBegin("Steve", "token"), new PacketClientLoginBegin("Steve"),
                new PacketServerEncryptRequest("server-id", new byte[]{1, 2}, new byte[]{3}), new PacketServerEncryptRequest(new byte[]{1}, new byte[]{2}),
                new PacketClientEncryptResponse(new byte[]{4}, new byte[]{5}), new PacketServerAuthResponse(false),
                new PacketDisconnect(false, "title", "reason"))) {
            assertRoundTrip(client, server, packet);
        }

        client = new End(PacketListeningState.READING);
        server = new End(PacketListeningState.READING);
        // A new pair of ends in READING state carries the mod's packets, including null and zero
        // values, a negative texture id and a preset query id.
        for (PacketBase packet : List.of(new PacketClientRequestDashboardUrl(), new PacketServerResponseDashboardUrl("https://dashboard"),
                new PacketServerRoleInformation("Staff", true, false, 200), new PacketServerBanInformation(null, PacketServerBanInformation.BAN_PERMANENT),
                new PacketSlotUpdate(130), new PacketClientViewEnter(UUID_1).setQueryId((short) 77), new PacketClientViewLeave(UUID_1),
                new PacketServerUpdateTexture(UUID_1, TextureType.SKIN, new SkinTextureMeta(true), 12345),
                new PacketServerUpdateTexture(UUID_1, TextureType.SKIN, null, 0),
                new PacketServerTextureResponse(Map.of(TextureType.SKIN, new Texture(TextureType.SKIN, -5, new SkinTextureMeta(false)))),
                new PacketClientReportUser(UUID_1, TextureType.CAPE), new PacketServerDisplayChat("§ahello"), new PacketDisconnect(true, "t", "r"))) {
            assertRoundTrip(client, server, packet);
        }
    }

    @Test
    void badInputClosesTheChannel() {
        End unknownId = new End(PacketListeningState.READING);
        // Three shorts form a six-byte header whose packet id 999 is not registered.
        unknownId.channel.writeInbound(Unpooled.buffer().writeShort(999).writeShort(1).writeShort(0));
        assertFalse(unknownId.channel.isOpen());

        End otherState = new End(PacketListeningState.AUTHENTICATING);
        // A packet that is valid only while reading arrives at an end that is still
        // authenticating: the channel closes and nothing is delivered.
        otherState.channel.writeInbound(new End(PacketListeningState.READING).send(new PacketClientViewLeave(UUID_1)));
        assertFalse(otherState.channel.isOpen());
        assertTrue(otherState.received.isEmpty());

        End leftover = new End(PacketListeningState.READING);
        // One extra byte after an otherwise valid packet is enough to close the channel, so each
        // packet must use up its input exactly.
        leftover.channel.writeInbound(new End(PacketListeningState.READING).send(new PacketClientViewLeave(UUID_1)).writeByte(0));
        assertFalse(leftover.channel.isOpen());
        assertTrue(leftover.received.isEmpty());
    }

    @Test
    void successfulAuthResponseTurnsOnFramingAndCipher() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        End client = new End(PacketListeningState.AUTHENTICATING);
        End server = new End(PacketListeningState.AUTHENTICATING);
        // The client holds the key before the response arrives, so it can switch on its side when
        // it decodes a successful response.
        client.channel.attr(PacketDecoder.CLIENT_AUTH_KEY).set(key);
        // The response itself still travels unframed and in plain bytes, because neither side has
        // switched yet.
        assertRoundTrip(server, client, new PacketServerAuthResponse(true));
        // the server side turns its own on once the response is written, as the stand-in server does
        server.channel.attr(PacketDecoder.CLIENT_AUTH_KEY).set(key);
        NettyUtils.addLengthSerializers(server.channel);
        PacketDecoder.enableCipher(server.channel);
        // Both ends are moved to READING by hand, so they accept the mod's packets.
        client.channel.pipeline().get(PacketListenerEndpoint.class).setState(client.channel, PacketListeningState.READING);
        server.channel.pipeline().get(PacketListenerEndpoint.class).setState(server.channel, PacketListeningState.READING);

        PacketBase packet = new PacketServerDisplayChat("secret message");
        ByteBuf wire = server.send(packet);
        byte[] plain = body(packet);
        // The wire is a 4-byte length prefix, a 6-byte header and the body, so the cipher adds no
        // bytes of its own.
        assertEquals(4 + 6 + plain.length, wire.readableBytes());
        assertFalse(new String(ByteBufUtil.getBytes(wire)).contains("secret message"));
        // Five bytes are not a whole frame, so nothing may be decoded yet; the retained slice
        // moves the read position, so the next write carries only the rest.
        client.channel.writeInbound(wire.readRetainedSlice(5));
        assertTrue(client.received.isEmpty());
        client.channel.writeInbound(wire);
        assertNotEquals(List.of(), client.received);
        assertArrayEquals(plain, body(client.received.remove(0)));

        // After the switch, packets still round-trip in both directions, query ids included.
        assertRoundTrip(client, server, new PacketClientViewEnter(UUID_1).setQueryId((short) 3));
        assertRoundTrip(server, client, new PacketServerDisplayChat("again"));
    }
}

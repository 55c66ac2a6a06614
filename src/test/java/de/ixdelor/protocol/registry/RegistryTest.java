/*
 * Checks the default packet registry and listener registry against small annotated packet classes.
 * The first test registers packets, some of them broken on purpose, and checks lookups by state,
 * id and version. The second test sends packets, state changes and a channel close to one
 * Listeners object and compares the calls it recorded, in order. The third test shows that a
 * listener exception closes the channel and sends the peer a disconnect that carries the
 * exception's text.
 */
package de.ixdelor.protocol.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.listener.ChannelInactiveListener;
import de.ixdelor.protocol.listener.PacketListener;
import de.ixdelor.protocol.listener.PacketListenerRegistry;
import de.ixdelor.protocol.listener.StateChangeListener;
import de.ixdelor.protocol.listener.defaults.DefaultPacketListenerRegistry;
import de.ixdelor.protocol.netty.CodecTest;
import de.ixdelor.protocol.packets.auth.client.PacketClientLoginBegin;
import de.ixdelor.protocol.packets.core.slot.PacketSlotUpdate;
import de.ixdelor.protocol.packets.core.view.PacketClientViewEnter;
import de.ixdelor.protocol.packets.core.view.PacketClientViewLeave;
import de.ixdelor.protocol.packets.general.PacketDisconnect;
import de.ixdelor.protocol.registry.defaults.DefaultPacketRegistry;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

class RegistryTest {

    /**
     * A packet with an empty body whose id 900 is also claimed by SecondPacket. Its
     * listeningStates list is empty, yet the first test finds it in every PacketListeningState
     * value.
     */
    @PacketId(id = 900, listeningStates = {})
    public static class FirstPacket extends PacketBase {
        // Registered classes need this public (short) constructor. NoVersionConstructorPacket,
        // which lacks one, gets no entry in the registry.
        public FirstPacket(short version) {
            super(version);
        }

        @Override
        public void encode(@NotNull ByteBuf byteBuf) {
        }

        @Override
        public void decode(@NotNull ByteBuf byteBuf) {
        }
    }

    /**
     * Reuses id 900, so the registry has two classes for one id. The first test shows that the
     * earlier FirstPacket is the one kept.
     */
    @PacketId(id = 900, listeningStates = {})
    public static class SecondPacket extends FirstPacket {
        public SecondPacket(short version) {
            super(version);
        }
    }

    public static class UnannotatedPacket extends FirstPacket {
        public UnannotatedPacket(short version) {
            super(version);
        }
    }

    /**
     * Has a fresh id but only a no-argument constructor. Registering it does not throw, yet the
     * registry neither finds id 901 nor gives its instances an id.
     */
    @PacketId(id = 901, listeningStates = {})
    public static class NoVersionConstructorPacket extends FirstPacket {
        public NoVersionConstructorPacket() {
            super((short) 1);
        }
    }

    @Test
    void packetRegistryMatchesStatesAndKeepsTheFirstRegistration() {
        // Each registerPacket returns the registry, so the calls chain. None of the broken classes
        // in the chain makes registration throw.
        PacketRegistry registry = new DefaultPacketRegistry().registerPacket(PacketDisconnect.class).registerPacket(PacketClientViewEnter.class)
                .registerPacket(FirstPacket.class).registerPacket(SecondPacket.class)
                .registerPacket(UnannotatedPacket.class).registerPacket(NoVersionConstructorPacket.class);

        for (PacketListeningState state : PacketListeningState.values()) {
            // Id 0xc9 (201) with version 3 yields a PacketDisconnect in every state. FirstPacket,
            // with its empty state list, is likewise found in every state.
            assertInstanceOf(PacketDisconnect.class, registry.getPacket(state, (short) 0xc9, (short) 3).orElseThrow());
            // Compares with getClass rather than assertInstanceOf, because a SecondPacket would
            // also pass an instanceof FirstPacket check. This proves the second registration of
            // 900 did not replace the first.
            assertEquals(FirstPacket.class, registry.getPacket(state, (short) 900, (short) 1).orElseThrow().getClass());
        }
        // Among the classes registered here, id 451 can only belong to PacketClientViewEnter. The
        // version given to getPacket, 7 in this call, becomes the new instance's packet version.
        assertEquals(7, registry.getPacket(PacketListeningState.READING, (short) 451, (short) 7).orElseThrow().getPacketVersion());
        // The same id gives nothing in AUTHENTICATING, so that packet's states leave that state
        // out.
        assertFalse(registry.getPacket(PacketListeningState.AUTHENTICATING, (short) 451, (short) 1).isPresent());
        assertFalse(registry.getPacket(PacketListeningState.READING, (short) 901, (short) 1).isPresent());
        assertNull(registry.getPacketId(PacketListeningState.READING, new UnannotatedPacket((short) 1)));
        assertNull(registry.getPacketId(PacketListeningState.READING, new NoVersionConstructorPacket()));
    }

    /**
     * Records which of its listeners ran; not public, as a listener class need not be.
     */
    static class Listeners {
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Set after registerListeners returns, which is before any dispatch. The any method reads
         * it only for a PacketClientViewLeave, so the third test leaves it null.
         */
        PacketListenerRegistry registry;

        /**
         * With no filters it ran in both READING and AUTHENTICATING and for both login versions in
         * the second test.
         */
        @PacketListener
        public void any(PacketBase packet) {
            this.calls.add("any");
            if (packet instanceof PacketClientViewLeave) {
                // Interrupting stops the rest of this packet's dispatch. That is why leave never
                // records anything for the PacketClientViewLeave.
                this.registry.interruptHandling();
            }
        }

        @PacketListener
        public void enter(PacketClientViewEnter packet, Channel channel) {
            this.calls.add("enter");
        }

        @PacketListener
        public void leave(PacketClientViewLeave packet) {
            this.calls.add("leave");
        }

        /**
         * Runs only for version 2 in AUTHENTICATING. Of the three login packets sent, only the
         * last matches both filters.
         */
        @PacketListener(packetVersions = 2, listeningStates = PacketListeningState.AUTHENTICATING)
        public void loginV2(PacketClientLoginBegin packet) {
            this.calls.add("login v" + packet.getPacketVersion());
        }

        @PacketListener
        public void slot(PacketSlotUpdate packet) {
            // The third test relies on this exception, because its toString becomes the disconnect
            // reason.
            throw new IllegalStateException("slot refused");
        }

        @ChannelInactiveListener
        public void inactive(Channel channel) {
            this.calls.add("inactive");
        }

        /**
         * Filtered to READING, so the change to AUTHENTICATING in the second test records nothing.
         */
        @StateChangeListener(PacketListeningState.READING)
        public void reading(Channel channel) {
            this.calls.add("reading");
        }
    }

    @Test
    void listenerRegistryDispatchesInOrderWithFiltersAndInterrupts() {
        Listeners listeners = new Listeners();
        listeners.registry = new DefaultPacketListenerRegistry().registerListeners(listeners);
        Channel channel = new EmbeddedChannel();

        listeners.registry.callPacketReceive(new PacketClientViewEnter(UUID.randomUUID()), PacketListeningState.READING, channel);
        listeners.registry.callPacketReceive(new PacketClientViewLeave(UUID.randomUUID()), PacketListeningState.READING, channel);
        listeners.registry.callPacketReceive(new PacketClientLoginBegin((short) 1), PacketListeningState.AUTHENTICATING, channel);
        listeners.registry.callPacketReceive(new PacketClientLoginBegin((short) 2), PacketListeningState.READING, channel);
        listeners.registry.callPacketReceive(new PacketClientLoginBegin((short) 2), PacketListeningState.AUTHENTICATING, channel);
        // The enter packet gives any, then enter. The leave packet gives only any, because
        // interruptHandling cuts it off. Login v1 in AUTHENTICATING and login v2 in READING each
        // give only any. Login v2 in AUTHENTICATING gives any, then login v2.
        assertEquals(List.of("any", "enter", "any", "any", "any", "any", "login v2"), listeners.calls);

        listeners.calls.clear();
        listeners.registry.callStateChange(channel, PacketListeningState.AUTHENTICATING);
        listeners.registry.callStateChange(channel, PacketListeningState.READING);
        listeners.registry.callChannelInactive(channel);
        // The AUTHENTICATING change matched no listener, so only the READING change and the close
        // recorded anything.
        assertEquals(List.of("reading", "inactive"), listeners.calls);
    }

    @Test
    void throwingListenerDisconnectsWithTheReason() {
        // Two codec ends, both in READING. The channel of end goes to the registry, and peer later
        // receives what end wrote.
        CodecTest.End end = new CodecTest.End(PacketListeningState.READING);
        CodecTest.End peer = new CodecTest.End(PacketListeningState.READING);
        Listeners listeners = new Listeners();
        // This registry is not kept. The exception thrown inside callPacketReceive does not reach
        // the test, since the next line still runs.
        new DefaultPacketListenerRegistry().registerListeners(listeners)
                .callPacketReceive(new PacketSlotUpdate(1), PacketListeningState.READING, end.channel);

        // The failing listener closed the channel it was given.
        assertFalse(end.channel.isOpen());
        // What end wrote before closing is fed into peer. Its first received packet must be the
        // disconnect, or the cast fails.
        peer.channel.writeInbound(end.drain());
        PacketDisconnect disconnect = (PacketDisconnect) peer.received.get(0);
        // The reason is the exception's toString: the class name, a colon, then the message.
        assertEquals("java.lang.IllegalStateException: slot refused", disconnect.getReason());
        // The throwing listener does not stop any from recording.
        assertTrue(listeners.calls.contains("any"));
    }
}

/*
 * Defines the endpoint's listener hub. Objects hand in their annotated methods once through
 * registerListeners. The pipeline then fans received packets, inactive channels and state changes
 * out to them through the three call methods.
 */
package de.ixdelor.protocol.listener;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.channel.Channel;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the listeners of a connection's endpoint and calls them.
 */
public interface PacketListenerRegistry {

    /**
     * Registers every {@link PacketListener}, {@link ChannelInactiveListener} and
     * {@link StateChangeListener} method of the given object.
     *
     * @return this registry
     */
    @NotNull PacketListenerRegistry registerListeners(@NotNull Object classInstance);

    <T extends PacketBase> void callPacketReceive(@NotNull T packet, @NotNull PacketListeningState listeningState, @NotNull Channel channel);

    /**
     * Invokes the ChannelInactiveListener methods, for example NetworkClient.handleInactive, with
     * the channel that went inactive.
     */
    void callChannelInactive(@NotNull Channel channel);

    /**
     * Invokes the StateChangeListener methods whose value is the given state.
     */
    void callStateChange(@NotNull Channel channel, @NotNull PacketListeningState listeningState);

    /**
     * Called from within a packet listener, stops the remaining listeners for the current packet.
     */
    void interruptHandling();
}

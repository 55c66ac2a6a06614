/*
 * Contract for turning a packet id into a new packet instance and a packet back into its id, per
 * listening state; registration returns the registry so calls can be chained.
 */
package de.ixdelor.protocol.registry;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.InvalidPacketClassException;
import de.ixdelor.protocol.state.PacketListeningState;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Range;

public interface PacketRegistry {

    /**
     * packetVersion is handed to the created packet, and an empty Optional means no registered
     * packet matched.
     */
    @NotNull Optional<PacketBase> getPacket(@NotNull PacketListeningState state, @Range(from = 0, to = Short.MAX_VALUE) short packetId, short packetVersion);

    /**
     * Signals an unknown packet with null rather than an empty Optional.
     */
    @Nullable @Range(from = 0, to = Short.MAX_VALUE) Short getPacketId(@NotNull PacketListeningState state, @NotNull PacketBase packet);

    @NotNull <T extends PacketBase> PacketRegistry registerPacket(@NotNull Class<T> packetClass) throws InvalidPacketClassException;

}

/*
 * Keeps registered packet classes in a copy-on-write list of entries, each holding the class's
 * short-argument constructor, its annotated id and its listening states. registerPacket reads the
 * PacketId annotation and appends an entry. getPacket scans the entries in registration order and
 * builds a fresh packet from the first match by reflection. getPacketId scans for the entry whose
 * constructor belongs to the packet's exact class. Reads may run while another thread registers,
 * because iteration over a CopyOnWriteArrayList works on a snapshot.
 */
package de.ixdelor.protocol.registry.defaults;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.exception.InvalidPacketClassException;
import de.ixdelor.protocol.registry.PacketId;
import de.ixdelor.protocol.registry.PacketRegistry;
import de.ixdelor.protocol.state.PacketListeningState;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Range;

public class DefaultPacketRegistry implements PacketRegistry {

    private final Collection<RegistryEntry> registryEntries = new CopyOnWriteArrayList<>();

    @Override
    public @NotNull Optional<PacketBase> getPacket(@NotNull PacketListeningState state, @Range(from = 0, to = Short.MAX_VALUE) short packetId, short packetVersion) {
        for (RegistryEntry registryEntry : this.registryEntries) {
            // An entry with no listening states matches any state; otherwise the requested state
            // must be one of those listed.
            if (!registryEntry.listeningStates.isEmpty() && !registryEntry.listeningStates.contains(state)) {
                continue;
            }

            if (registryEntry.id != packetId) {
                continue;
            }

            // The first match wins, so a later entry with the same id and an overlapping state is
            // never returned.
            return Optional.of(registryEntry.newInstance(packetVersion));
        }

        return Optional.empty();
    }

    @Override
    public @Nullable @Range(from = 0, to = Short.MAX_VALUE) Short getPacketId(@NotNull PacketListeningState state, @NotNull PacketBase packet) {
        for (RegistryEntry registryEntry : this.registryEntries) {
            // Compares exact classes, so an instance of a subclass of a registered packet yields
            // null; the state argument plays no part here.
            if (registryEntry.constructor.getDeclaringClass().equals(packet.getClass())) {
                return registryEntry.id;
            }
        }

        return null;
    }

    @Override
    public @NotNull <T extends PacketBase> PacketRegistry registerPacket(@NotNull Class<T> packetClass) throws InvalidPacketClassException {
        PacketId packetId = packetClass.getAnnotation(PacketId.class);
        if (packetId == null) {
            // packet doesn't provide any information about his id, stop now
            return this;
        }

        try {
            // Only a public constructor taking a single short, the packet version, is accepted;
            // classes without one are skipped silently.
            Constructor<T> constructor = packetClass.getConstructor(short.class);
            this.registryEntries.add(new RegistryEntry(constructor, packetId.id(), packetId.listeningStates()));

            return this;
        } catch (NoSuchMethodException exception) {
            // a packet must always define its version in its constructor
            return this;
        }
    }

    private static final class RegistryEntry {

        private final Constructor<? extends PacketBase> constructor;
        private final short id;

        private final Collection<PacketListeningState> listeningStates;

        public RegistryEntry(Constructor<? extends PacketBase> constructor, short id, PacketListeningState[] listeningStates) {
            this.constructor = constructor;
            this.id = id;
            this.listeningStates = Arrays.asList(listeningStates);
        }

        private PacketBase newInstance(short packetVersion) {
            try {
                return this.constructor.newInstance(packetVersion);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException exception) {
                // Reflection failures, including exceptions thrown inside the packet constructor,
                // reach getPacket's caller as an unchecked RuntimeException.
                throw new RuntimeException(exception);
            }
        }

    }

}

/*
 * Keeps reflective listener registrations and dispatches channel events to them. registerListeners
 * scans an object's public methods and files each annotated one into one of three concurrent
 * stores: packet listeners keyed by their packet parameter type, channel-inactive listeners, and
 * state-change listeners keyed by state. callPacketReceive, callChannelInactive and
 * callStateChange then invoke the stored methods through reflection. Packet dispatch runs
 * listeners registered for PacketBase before those for the packet's exact class, and a listener
 * that calls interruptHandling or throws stops the remaining listeners for that packet.
 */
package de.ixdelor.protocol.listener.defaults;

import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.listener.ChannelInactiveListener;
import de.ixdelor.protocol.listener.PacketListener;
import de.ixdelor.protocol.listener.PacketListenerRegistry;
import de.ixdelor.protocol.listener.StateChangeListener;
import de.ixdelor.protocol.netty.ByteBufUtil;
import de.ixdelor.protocol.state.PacketListeningState;

import io.netty.channel.Channel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultPacketListenerRegistry implements PacketListenerRegistry {

    /**
     * Lookup uses the packet's exact runtime class, so only listeners whose first parameter is
     * that class or PacketBase itself are reached.
     */
    private final Map<Class<?>, Collection<PacketRegistryEntry>> registryEntries = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets dispatch iterate while registration adds entries, without a
     * ConcurrentModificationException.
     */
    private final Collection<InactiveListenerRegistryEntry> inactiveListeners = new CopyOnWriteArrayList<>();
    private final Map<PacketListeningState, Collection<StateChangeListenerRegistryEntry>> stateChangeListeners = new ConcurrentHashMap<>();

    @Override
    @NotNull
    public PacketListenerRegistry registerListeners(@NotNull Object classInstance) {
        // getMethods yields public methods only, inherited ones included, so non-public annotated
        // methods are never registered.
        for (Method method : classInstance.getClass().getMethods()) {
            PacketListener packetListener = method.getAnnotation(PacketListener.class);
            if (packetListener != null) {
                Class<?>[] parameters = method.getParameterTypes();
                // Accepted signatures are (PacketBase subtype) or (PacketBase subtype, Channel);
                // any other shape is skipped without a message.
                if (parameters.length == 0 || parameters.length > 2 || !PacketBase.class.isAssignableFrom(parameters[0])) {
                    continue;
                }

                boolean hasChannel = parameters.length == 2;
                // One-parameter methods pass straight through; two-parameter methods need a second
                // parameter that accepts a Channel.
                if (!hasChannel || Channel.class.isAssignableFrom(parameters[1])) {
                    // Lets the later reflective invoke succeed even when the declaring class
                    // itself is not public.
                    method.setAccessible(true);
                    Collection<PacketRegistryEntry> entries = registryEntries.computeIfAbsent(parameters[0], i -> new CopyOnWriteArrayList<>());
                    entries.add(new PacketRegistryEntry(classInstance, method, hasChannel, packetListener.listeningStates(), packetListener.packetVersions()));
                }
            } else {
                // Only reached for methods without PacketListener; such a method may still
                // register both as an inactive and as a state-change listener.
                if (method.isAnnotationPresent(ChannelInactiveListener.class)) {
                    Class<?>[] parameters = method.getParameterTypes();
                    // Inactive listeners must take exactly one Channel; the continue also bypasses
                    // the state-change check below for this method.
                    if (parameters.length != 1 || !Channel.class.isAssignableFrom(parameters[0])) {
                        continue;
                    }

                    method.setAccessible(true);
                    this.inactiveListeners.add(new InactiveListenerRegistryEntry(classInstance, method));
                }

                if (method.isAnnotationPresent(StateChangeListener.class)) {
                    // No parameter check is done here; invoke later passes the channel as the only
                    // argument.
                    PacketListeningState state = method.getAnnotation(StateChangeListener.class).value();
                    method.setAccessible(true);
                    this.stateChangeListeners.computeIfAbsent(state, s -> ConcurrentHashMap.newKeySet())
                            .add(new StateChangeListenerRegistryEntry(classInstance, method));
                }
            }
        }
        // Returns the registry so several listener objects can be registered in one chained
        // expression.
        return this;
    }

    @Override
    public <T extends PacketBase> void callPacketReceive(@NotNull T packet, @NotNull PacketListeningState listeningState, @NotNull Channel channel) {
        // PacketBase listeners see every packet first and act as a gate: if one interrupts or
        // fails, type-specific listeners are not called.
        if (!this.invokeEntries(this.registryEntries.get(PacketBase.class), packet, listeningState, channel)) {
            return;
        }
        // get returns null when nothing is registered for this class, which invokeEntries treats
        // as nothing to do.
        this.invokeEntries(this.registryEntries.get(packet.getClass()), packet, listeningState, channel);
    }

    @Override
    public void callChannelInactive(@NotNull Channel channel) {
        // Each failure is printed and the loop moves on, so one broken listener does not hide the
        // others.
        for (InactiveListenerRegistryEntry entry : this.inactiveListeners) {
            try {
                entry.invoke(channel);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void callStateChange(@NotNull Channel channel, @NotNull PacketListeningState listeningState) {
        // Null means no listener was registered for this state.
        Collection<StateChangeListenerRegistryEntry> entries = this.stateChangeListeners.get(listeningState);
        if (entries == null) {
            return;
        }

        for (StateChangeListenerRegistryEntry entry : entries) {
            try {
                entry.invoke(channel);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void interruptHandling() {
        // Meant to be called from inside a listener: reflection wraps the singleton in an
        // InvocationTargetException, which invokeEntries recognises by its cause.
        throw PacketListenerInterrupt.INSTANCE;
    }

    private <T extends PacketBase> boolean invokeEntries(@Nullable Collection<PacketRegistryEntry> entries, @NotNull T packetBase, @NotNull PacketListeningState state, @NotNull Channel channel) {
        // Returning true lets dispatch go on to the next listener group.
        if (entries == null) {
            return true;
        }

        for (PacketRegistryEntry entry : entries) {
            // Empty filters match everything; for example an entry with no states and versions
            // {47} runs in any state, but only for packets whose version is 47.
            if ((entry.state.isEmpty() || entry.state.contains(state)) && (entry.handledPacketVersions.isEmpty() || entry.handledPacketVersions.contains(packetBase.getPacketVersion()))) {
                try {
                    entry.invoke(packetBase, channel);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    // An IllegalAccessException is printed and the next entry is tried; an
                    // InvocationTargetException carries whatever the listener threw.
                    if (exception instanceof InvocationTargetException) {
                        if (exception.getCause() instanceof PacketListenerInterrupt) {
                            // An interrupt stops dispatch quietly, with no log and no disconnect.
                            return false;
                        } else {
                            // closeWithReason waits until the disconnect packet is written, so the
                            // calling thread blocks here before returning false.
                            System.err.println("Error while handling incoming packet " + packetBase.getClass().getName() + " | " + entry.method.getDeclaringClass().getName() + '.' + entry.method.getName() + " in channel " + channel.remoteAddress());
                            exception.printStackTrace();
                            // Any other listener exception disconnects the peer, using the
                            // listener's exception text as reason.
                            ByteBufUtil.closeWithReason(channel, exception.getCause().getClass().getName() + ": " + exception.getCause().getMessage());
                            return false;
                        }
                    } else {
                        exception.printStackTrace();
                    }
                }
            }
        }

        // True means every matching entry ran without an interrupt or listener failure.
        return true;
    }

    private static final class PacketRegistryEntry {
        private final Object classInstance;
        private final Method method;
        /**
         * Chooses between the one-argument and two-argument call so the argument count matches the
         * registered signature.
         */
        private final boolean takesChannel;
        private final Collection<PacketListeningState> state;
        private final Collection<Short> handledPacketVersions;

        public PacketRegistryEntry(Object classInstance, Method method, boolean takesChannel, PacketListeningState[] state, short[] handledPacketVersions) {
            this.classInstance = classInstance;
            this.method = method;
            this.takesChannel = takesChannel;
            // Arrays.asList wraps the annotation array; an empty array gives an empty list, which
            // matches every state.
            this.state = Arrays.asList(state);
            // Boxes each short into a List<Short> so contains can compare against the packet's
            // version.
            this.handledPacketVersions = IntStream.range(0, handledPacketVersions.length).mapToObj(s -> handledPacketVersions[s]).collect(Collectors.toList());
        }

        private <T extends PacketBase> void invoke(@NotNull T packetBase, @NotNull Channel channel) throws IllegalAccessException, InvocationTargetException {
            if (this.takesChannel) {
                this.method.invoke(this.classInstance, packetBase, channel);
            } else {
                this.method.invoke(this.classInstance, packetBase);
            }
        }
    }

    private static final class InactiveListenerRegistryEntry {
        private final Object classInstance;
        private final Method method;

        private InactiveListenerRegistryEntry(Object classInstance, Method method) {
            this.classInstance = classInstance;
            this.method = method;
        }

        private void invoke(@NotNull Channel channel) throws IllegalAccessException, InvocationTargetException {
            this.method.invoke(this.classInstance, channel);
        }
    }

    private static final class StateChangeListenerRegistryEntry {
        private final Object classInstance;
        private final Method method;

        private StateChangeListenerRegistryEntry(Object classInstance, Method method) {
            this.classInstance = classInstance;
            this.method = method;
        }

        private void invoke(@NotNull Channel channel) throws IllegalAccessException, InvocationTargetException {
            this.method.invoke(this.classInstance, channel);
        }
    }
}

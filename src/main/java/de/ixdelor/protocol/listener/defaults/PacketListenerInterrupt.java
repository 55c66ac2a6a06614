/*
 * Serves as a control-flow signal that ends the listener chain for one packet. It is thrown from
 * within a listener and is meant to be caught by the registry rather than reported as an error.
 */
package de.ixdelor.protocol.listener.defaults;

/**
 * Thrown by {@link DefaultPacketListenerRegistry#interruptHandling()} to stop the listeners of the
 * current packet; one shared instance without a stack trace.
 */
public final class PacketListenerInterrupt extends RuntimeException {

    public static final PacketListenerInterrupt INSTANCE = new PacketListenerInterrupt();

    private PacketListenerInterrupt() {
        // Suppression and stack trace are both turned off, so the shared instance is cheap to
        // throw and holds no trace from an earlier throw.
        super(null, null, false, false);
    }
}

/*
 * Static registry of byte-count handlers per traffic direction: handleTraffic passes the count to
 * each handler registered for that direction, in registration order.
 */
package de.ixdelor.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class TrafficStats {

    private static final Map<TrafficDirection, Collection<Consumer<Integer>>> TRAFFIC_HANDLERS = new HashMap<>();

    public static void registerHandler(TrafficDirection direction, Consumer<Integer> consumer) {
        TRAFFIC_HANDLERS.computeIfAbsent(direction, d -> new ArrayList<>()).add(consumer);
    }

    public static void handleTraffic(TrafficDirection direction, int bytes) {
        var handlers = TRAFFIC_HANDLERS.get(direction);
        // A direction with no registered handler is ignored.
        if (handlers == null) {
            return;
        }

        for (var handler : handlers) {
            handler.accept(bytes);
        }
    }

    /**
     * Handlers are keyed by these values, so each direction has its own list.
     */
    public enum TrafficDirection {
        TCP_OUT,
        TCP_IN,

        CONNECTIONS_OPEN,
        CONNECTIONS_CLOSE,

        UDP_IN,
        UDP_OUT,
    }
}

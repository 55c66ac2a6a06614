// Stand-in for Fabric API (not served here): makes array-backed events, whose invoker calls every listener.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class EventFactory {

    private EventFactory() {
    }

    /**
     * Unlike in Fabric API, these events have no listener phases; listeners run in registration
     * order.
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>() {
            @SuppressWarnings("unchecked")
            private T[] listeners = (T[]) Array.newInstance(type, 0);

            {
                this.invoker = invokerFactory.apply(this.listeners);
            }

            @Override
            public synchronized void register(T listener) {
                this.listeners = Arrays.copyOf(this.listeners, this.listeners.length + 1);
                this.listeners[this.listeners.length - 1] = listener;
                this.invoker = invokerFactory.apply(this.listeners);
            }
        };
    }
}

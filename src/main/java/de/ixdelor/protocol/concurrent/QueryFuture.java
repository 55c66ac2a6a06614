/*
 * Holds one query outcome that is set at most once and handed to listeners. end records the
 * outcome under the object's lock and then notifies the listeners registered so far. addListener
 * either queues a listener or, once the future has ended, notifies it directly on the calling
 * thread.
 */
package de.ixdelor.protocol.concurrent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The pending result of a query. It ends once, by {@link #complete} or {@link #cancel}; a
 * listener added after the end is called at once.
 */
public class QueryFuture<T> {

    /**
     * Guarded by this until done is set; afterwards addListener never adds to it, so end can walk
     * it without the lock.
     */
    private final List<FutureListener<T>> listeners = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    private T result;

    @NotNull
    public QueryFuture<T> addListener(@NotNull FutureListener<T> listener) {
        // The check and the add happen under the same lock that end uses, so a listener is either
        // queued before the end or notified directly, never lost.
        synchronized (this) {
            if (!this.done) {
                this.listeners.add(listener);
                return this;
            }
        }
        this.notify(listener);
        return this;
    }

    /**
     * @return false if the future had already ended
     */
    public boolean complete(@Nullable T result) {
        return this.end(result, false);
    }

    public boolean cancel() {
        return this.end(null, true);
    }

    /**
     * Returns false for every call after the first, so a reply arriving after a cancel (or the
     * reverse) has no effect.
     */
    private boolean end(T result, boolean cancelled) {
        synchronized (this) {
            if (this.done) {
                return false;
            }
            this.done = true;
            this.result = result;
            this.cancelled = cancelled;
        }
        // Listeners run outside the lock, on the thread that ended the future, so a listener may
        // add further listeners without deadlocking.
        this.listeners.forEach(this::notify);
        this.listeners.clear();
        return true;
    }

    private void notify(FutureListener<T> listener) {
        // Cancellation wins over the result; complete(null) leads to nullResult, not cancelled.
        if (this.cancelled) {
            listener.cancelled();
        } else if (this.result == null) {
            listener.nullResult();
        } else {
            listener.nonNullResult(this.result);
        }
    }
}

/*
 * Receives the outcome of a QueryFuture split three ways, so implementations need no null or
 * cancellation checks of their own.
 */
package de.ixdelor.protocol.concurrent;

import org.jetbrains.annotations.NotNull;

/**
 * Told how a {@link QueryFuture} ended; exactly one of the three methods is called, once.
 */
public interface FutureListener<T> {

    void nullResult();

    void nonNullResult(@NotNull T result);

    void cancelled();
}

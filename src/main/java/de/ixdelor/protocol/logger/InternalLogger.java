/*
 * Declares the logging sink the protocol code reports to: exception handling plus debug, info,
 * warn and error messages, the last with an optional throwable.
 */
package de.ixdelor.protocol.logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalLogger {

    void handleException(@NotNull Throwable exception);

    void debug(@NotNull String message);

    void info(@NotNull String message);

    void warn(@NotNull String message);

    void error(@NotNull String message, @Nullable Throwable throwable);
}

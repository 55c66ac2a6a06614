/*
 * Prints the protocol's log lines with a level tag. Debug, info and warn go to standard output;
 * errors and unhandled exceptions go to standard error, followed by the stack trace when there is
 * one.
 */
package de.ixdelor.fabric;

import de.ixdelor.protocol.logger.InternalLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the protocol's log to the console, each line with its level and the mod's name.
 */
public class ClientLogger implements InternalLogger {

    @Override
    public void handleException(@NotNull Throwable exception) {
        // Routes unhandled exceptions through error, so they share its tag and their stack trace
        // is printed.
        this.error("Unhandled exception", exception);
    }

    @Override
    public void debug(@NotNull String message) {
        System.out.println("[IxdeLor/DEBUG] " + message);
    }

    @Override
    public void info(@NotNull String message) {
        System.out.println("[IxdeLor/INFO] " + message);
    }

    @Override
    public void warn(@NotNull String message) {
        System.out.println("[IxdeLor/WARN] " + message);
    }

    @Override
    public void error(@NotNull String message, @Nullable Throwable throwable) {
        // With a null throwable only the message line is printed.
        System.err.println("[IxdeLor/ERROR] " + message);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}

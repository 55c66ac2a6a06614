/*
 * Root of the protocol's exceptions; being unchecked, it need not be declared, though methods may
 * still list subclasses.
 */
package de.ixdelor.protocol.exception;

import org.jetbrains.annotations.NotNull;

/**
 * Unchecked base of the protocol's exceptions.
 */
public class ProtocolExceptionBase extends RuntimeException {

    public ProtocolExceptionBase(@NotNull String message) {
        super(message);
    }
}

/*
 * Exception raised when a packet class cannot be registered; its message names the class and the
 * given reason.
 */
package de.ixdelor.protocol.exception;

import org.jetbrains.annotations.NotNull;

public class InvalidPacketClassException extends ProtocolExceptionBase {

    public InvalidPacketClassException(@NotNull Class<?> triedToRegister, @NotNull String reason) {
        super("Error injecting packet class " + triedToRegister.getName() + " : " + reason);
    }
}

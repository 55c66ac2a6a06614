/*
 * Signals data this side cannot interpret, such as an unknown texture meta or tag, through the
 * unchecked protocol base.
 */
package de.ixdelor.protocol.exception;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a packet or one of its parts is met in a version or form this side does not know.
 */
public class UnknownPacketVersionException extends ProtocolExceptionBase {

    public UnknownPacketVersionException(@NotNull String message) {
        super(message);
    }
}

/*
 * The two phases of an endpoint; listeners and packet registrations name the phase in which they
 * apply.
 */
package de.ixdelor.protocol.state;

/**
 * The state of a connection: every endpoint starts in AUTHENTICATING and moves to READING once the
 * login succeeded.
 */
public enum PacketListeningState {

    AUTHENTICATING,
    READING
}

package de.ixdelor.protocol.client.handler.auth;

import org.jetbrains.annotations.Nullable;

/**
 * Consulted by the network client at each login for a custom login by token.
 */
public interface ClientCustomAuthHandler {

    /**
     * @return the access token, or {@code null} to log in the MOJANG way
     */
    @Nullable String getAccessToken();
}

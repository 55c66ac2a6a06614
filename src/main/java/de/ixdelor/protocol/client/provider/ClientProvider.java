/*
 * Owns the retry loop around a NetworkClient. connect starts an attempt and remembers its channel.
 * reconnect closes the old connection before starting a new one. tick, called once per client
 * tick, starts a new attempt after RETRY_TICKS ticks without an open channel. All three are
 * synchronized, so ticks and reconnects from different threads never interleave.
 */
package de.ixdelor.protocol.client.provider;

import de.ixdelor.protocol.client.NetworkClient;

import io.netty.channel.Channel;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the network client connected: connects, reconnects for a new account, and on each client
 * tick connects again when the connection is down.
 */
public class ClientProvider {

    /**
     * At most one new attempt every five seconds of ticks.
     */
    private static final int RETRY_TICKS = 100;

    private final NetworkClient client;
    private final String clientVersion;
    private final String gameVersion;
    private final int addonVersion;
    /**
     * The channel returned by the last connect; it stays open during the attempt and while
     * connected.
     */
    private Channel channel;
    /**
     * Counts only ticks spent without an open channel; reset by every connect.
     */
    private int ticksSinceAttempt;

    public ClientProvider(@NotNull NetworkClient client, @NotNull String clientVersion, @NotNull String gameVersion, int addonVersion) {
        this.client = client;
        this.clientVersion = clientVersion;
        this.gameVersion = gameVersion;
        this.addonVersion = addonVersion;
    }

    @NotNull
    public NetworkClient getClient() {
        return this.client;
    }

    /**
     * Starts a connection; the network work runs on the client's own threads.
     */
    public synchronized void connect() {
        // Resetting here restarts the wait whenever any attempt begins, including one from
        // reconnect.
        this.ticksSinceAttempt = 0;
        this.channel = this.client.connect();
        System.out.println("[IxdeLor] Connecting: " + this.clientVersion + " v" + this.addonVersion + " on mc " + this.gameVersion);
    }

    /**
     * Closes the current connection and connects again, so that the current account logs in.
     */
    public synchronized void reconnect() {
        // The old channel is no longer the client's current one once connect has replaced it, so
        // its late inactive event leaves the new connection alone.
        this.client.disconnect();
        this.connect();
    }

    /**
     * Connects again when the connection is down and no attempt is under way, at most once every
     * {@link #RETRY_TICKS} ticks.
     */
    public synchronized void tick() {
        // A null channel also counts as down, so ticks before the first connect also lead to an
        // attempt.
        if (this.channel != null && this.channel.isOpen()) {
            return;
        }

        // Pre-increment: after the channel closes, the 100th tick connects, and the count starts
        // again from 0.
        if (++this.ticksSinceAttempt >= RETRY_TICKS) {
            this.connect();
        }
    }
}

/*
 * Checks how NetworkClient ties query replies to their requests, against a SkinServer on a free
 * local port that serves the listed skins. The outcome helper turns the listener callbacks into a
 * string: the reply's skin texture id, "null" or "cancelled". It waits at most ten seconds, so a
 * query that never completes fails the test instead of hanging it.
 */
package de.ixdelor.protocol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixdelor.fabric.ClientLogger;
import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.concurrent.FutureListener;
import de.ixdelor.protocol.concurrent.QueryFuture;
import de.ixdelor.protocol.packets.IxdeLorPacketRegistrar;
import de.ixdelor.protocol.packets.core.dashboard.PacketClientRequestDashboardUrl;
import de.ixdelor.protocol.packets.core.texture.PacketServerTextureResponse;
import de.ixdelor.protocol.packets.core.view.PacketClientViewEnter;
import de.ixdelor.protocol.packets.texture.TextureType;

import io.netty.channel.Channel;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import standin.server.SkinServer;

class NetworkClientQueryTest {

    private static String outcome(QueryFuture<PacketBase> query) throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        query.addListener(new FutureListener<>() {
            @Override
            public void nullResult() {
                outcome.complete("null");
            }

            @Override
            public void nonNullResult(@NotNull PacketBase result) {
                // The cast holds only for texture responses, which are the only replies these
                // tests read here.
                outcome.complete(String.valueOf(((PacketServerTextureResponse) result).getTextures().get(TextureType.SKIN).getTextureId()));
            }

            @Override
            public void cancelled() {
                outcome.complete("cancelled");
            }
        });
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    void repliesCompleteTheirOwnQueryAndAClosedChannelCancelsTheRest() throws Exception {
        // The basedir property locates the skin list when the build sets it, and the line logger
        // discards server output.
        SkinServer server = new SkinServer("token", Path.of(System.getProperty("basedir", "."), "stubs/data/skins.txt"), line -> { });
        NetworkClient client = NetworkClient.create("127.0.0.1", server.start(0), new ClientLogger(), () -> "Steve", id -> true);
        client.registerPackets(new IxdeLorPacketRegistrar());
        // A query sent before any connection must be cancelled, not left waiting.
        assertEquals("cancelled", outcome(client.sendQuery(new PacketClientViewEnter(UUID.randomUUID()))));

        Channel channel = client.connect();
        // Polls up to five seconds for the login to finish before queries are sent.
        for (int i = 0; i < 250 && !client.isConnected(); i++) {
            Thread.sleep(20);
        }
        QueryFuture<PacketBase> alice = client.sendQuery(new PacketClientViewEnter(UUID.fromString("00000000-0000-0000-0000-00000000a11c")));
        QueryFuture<PacketBase> bob = client.sendQuery(new PacketClientViewEnter(UUID.fromString("00000000-0000-0000-0000-000000000b0b")));
        // Bob is awaited first although Alice asked first, so each reply must complete its own
        // query and not simply the oldest one.
        assertEquals("42", outcome(bob));
        assertEquals("12345", outcome(alice));

        // The server never answers this request, so only closing the channel can end it, and it
        // must end as cancelled.
        QueryFuture<PacketBase> unanswered = client.sendQuery(new PacketClientRequestDashboardUrl());
        channel.close();
        assertEquals("cancelled", outcome(unanswered));
    }
}

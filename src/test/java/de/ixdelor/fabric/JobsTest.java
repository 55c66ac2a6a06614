/*
 * Runs whole login and skin scenarios end to end: each test builds a GameWorld in its own run
 * directory, starts it as a user, then drives it with typed commands and server commands. The
 * checks wait for lines that the server side or the game side logs, call into the loaded mod by
 * reflection, or look for files under the run directory. Every world is closed by
 * try-with-resources, so no test leaves a running instance behind for the next one.
 */
package de.ixdelor.fabric;

import static de.ixdelor.fabric.GameWorld.ALICE;
import static de.ixdelor.fabric.GameWorld.BOB;
import static de.ixdelor.fabric.GameWorld.CARL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import de.ixdelor.protocol.netty.NettyUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, through the mod as the game stand-in loads it, against the stand-in servers.
 */
class JobsTest {

    /**
     * JUnit makes a new directory for each test, so cached skin files never carry over between
     * tests; only the two worlds inside one test share it.
     */
    @TempDir
    Path runDir;

    @Test
    void mojangLoginJoinsTheSessionWithTheServerHash() throws Exception {
        try (GameWorld world = new GameWorld(this.runDir).start("Steve", "00000000-0000-0000-0000-000000000001")) {
            // The trailing space in the prefix makes the substring below yield exactly the rest of
            // the logged line, the hash the server sent.
            String login = world.awaitServer("login Steve MOJANG ");
            // The client is given a moment to finish its login before its connection state is
            // read.
            Thread.sleep(300);
            assertEquals(true, world.call("de.ixdelor.fabric.IxdeLorMod", "getInstance", "getClientProvider", "getClient", "isConnected"));
            Object sessionService = world.call("net.minecraft.class_310", "method_1551", "method_1495");
            // Exactly one session join is expected, with the same hash the server logged; a second
            // join or a different hash fails the list comparison.
            assertEquals(List.of(login.substring("login Steve MOJANG ".length())), sessionService.getClass().getField("joinedServerIds").get(sessionService));
        }
    }

    @Test
    void tokenFileInLabyModFolderComesFirstAndAWrongTokenIsRefused() throws Exception {
        try (GameWorld world = new GameWorld(this.runDir)) {
            // The leading space and trailing newline must be trimmed away, because the login below
            // succeeds as IXDELOR even though the other token file holds a different token; this
            // shows the LabyMod folder is read first.
            GameWorld.writeToken("LabyMod/.ixdelor-auth.txt", " " + GameWorld.TOKEN + "\n");
            GameWorld.writeToken(".ixdelor-auth.txt", "other-token");
            world.start("Steve", "00000000-0000-0000-0000-000000000001");
            world.awaitServer("login Steve IXDELOR");

            // The session switch below forces a fresh login, which reads the file again and now
            // sends a token the server refuses.
            GameWorld.writeToken("LabyMod/.ixdelor-auth.txt", "wrong-token");
            world.type("session Sam 00000000-0000-0000-0000-000000000002");
            world.awaitServer("login refused Sam");
            Thread.sleep(300);
            // After the refused login the client must stay disconnected rather than keep the
            // earlier session.
            assertEquals(false, world.call("de.ixdelor.fabric.IxdeLorMod", "getInstance", "getClientProvider", "getClient", "isConnected"));
        }
    }

    @Test
    void joinedPlayerAndSkullShowTheServerSkin() throws Exception {
        try (GameWorld world = new GameWorld(this.runDir).start("Steve", "00000000-0000-0000-0000-000000000001")) {
            world.awaitServer("login Steve");
            // The server maps this texture URL to texture 12345 with the slim model, as the
            // expected line shows.
            world.type("join Alice " + ALICE + " http://textures.example/texture/alice");
            world.awaitGame("player Alice " + ALICE + " ixdelor:textures/12345 slim");
            // Bob never joined, yet his skull is still resolved through the server, to texture 42.
            world.type("skull Bob " + BOB);
            world.awaitGame("skull Bob " + BOB + " ixdelor:textures/42");
            world.type("skull Alice " + ALICE);
            world.awaitGame("skull Alice " + ALICE + " ixdelor:textures/12345");
            // Downloaded textures are cached under a folder named by two leading digits: 12345
            // goes to "12", while 42 goes to "00".
            assertTrue(new File(this.runDir.toFile(), "skins/ixdelor/12/12345").isFile());
            assertTrue(new File(this.runDir.toFile(), "skins/ixdelor/00/42").isFile());
        }
    }

    @Test
    void vanillaSkinIsKeptWithoutAServerSkinOrConnection() throws Exception {
        try (GameWorld world = new GameWorld(this.runDir).start("Steve", "00000000-0000-0000-0000-000000000001")) {
            world.awaitServer("login Steve");
            world.type("join Carl " + CARL + " http://textures.example/texture/carl");
            // Carl has no server skin, so the server answers "none" and the game keeps the vanilla
            // skin.
            world.awaitServer("view-enter " + CARL + " -> none");
            world.awaitGame("player Carl " + CARL + " minecraft:skins/");
        }
        // This world never waits for a server login, and every player and skull must keep a
        // vanilla texture.
        try (GameWorld world = new GameWorld(this.runDir).start("Steve", "00000000-0000-0000-0000-000000000001", 1)) {
            world.type("join Alice " + ALICE + " http://textures.example/texture/alice");
            world.awaitGame("player Alice " + ALICE + " minecraft:skins/");
            world.type("skull Bob " + BOB);
            world.awaitGame("skull Bob " + BOB);
            world.type("join Bob " + BOB + " http://textures.example/texture/bob");
            world.awaitGame("player Bob " + BOB + " minecraft:skins/");
            // Late responses get time to arrive before the check that no game line ever named an
            // ixdelor texture.
            Thread.sleep(500);
            assertFalse(world.gameLines.toString().contains("ixdelor:"));
        }
    }

    @Test
    void droppedDownloadFallsBackToVanillaAndIsFetchedAgain() throws Exception {
        byte[] png = Files.readAllBytes(GameWorld.DATA.resolve("textures/12345.png"));
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // texture URL.
        HttpServer dropping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dropping.createContext("/", exchange -> {
            // The full length is announced but only half the bytes are written before the exchange
            // is closed, so every download from here is cut short.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png, 0, png.length / 2);
            exchange.close();
        });
        dropping.start();
        try (GameWorld world = new GameWorld(this.runDir)) {
            String textures = System.getProperty("ixdelor.textures.url");
            // The property is set before the world starts and restored before the second join, so
            // only the first download goes to the dropping server.
            System.setProperty("ixdelor.textures.url", "http://127.0.0.1:" + dropping.getAddress().getPort() + "/textures/");
            world.start("Steve", "00000000-0000-0000-0000-000000000001");
            world.awaitServer("login Steve");
            world.type("join Alice " + ALICE + " http://textures.example/texture/alice");
            world.awaitServer("view-enter " + ALICE);
            // A cut download must leave the vanilla skin in place instead of a broken texture.
            world.awaitGame("player Alice " + ALICE + " minecraft:skins/");
            System.setProperty("ixdelor.textures.url", textures);
            // Leaving and joining again makes the mod fetch the texture anew, and this time the
            // download completes.
            world.type("leave Alice");
            world.type("join Alice " + ALICE + " http://textures.example/texture/alice");
            world.awaitGame("player Alice " + ALICE + " ixdelor:textures/12345");
        } finally {
            dropping.stop(0);
        }
    }

    @Test
    void pushedUpdateSwitchesTheSkinAndZeroBringsVanillaBack() throws Exception {
        try (GameWorld world = new GameWorld(this.runDir).start("Steve", "00000000-0000-0000-0000-000000000001")) {
            world.awaitServer("login Steve");
            world.type("join Alice " + ALICE + " http://textures.example/texture/alice");
            world.awaitGame("ixdelor:textures/12345");
            // A pushed update switches Alice to texture 42, which also carries the default model
            // instead of slim.
            world.server.command("set " + ALICE + " 42");
            world.awaitGame("player Alice " + ALICE + " ixdelor:textures/42 default");
            world.type("skull Bob " + BOB);
            world.awaitGame("skull Bob " + BOB + " ixdelor:textures/42");
            // Pushes reach skulls as well as joined players.
            world.server.command("set " + BOB + " 12345");
            world.awaitGame("skull Bob " + BOB + " ixdelor:textures/12345");
            // Texture id 0 removes the server skin, and the vanilla skin comes back.
            world.server.command("set " + ALICE + " 0");
            world.awaitGame("player Alice " + ALICE + " minecraft:skins/");
        }
    }

    @Test
    void sessionSwitchLogsInAgainAsTheNewUser() throws Exception {
        try (GameWorld world = new GameWorld(this.runDir).start("Steve", "00000000-0000-0000-0000-000000000001")) {
            world.awaitServer("login Steve MOJANG");
            world.type("session Sam 00000000-0000-0000-0000-000000000002");
            // Switching the session must end in a new MOJANG login under the new name.
            world.awaitServer("login Sam MOJANG");
        }
    }

    @Test
    void playerNoLongerDrawnIsReportedAsLeft() throws Exception {
        try (GameWorld world = new GameWorld(this.runDir)) {
            // no packet keeps an idle connection alive past the read timeout, so both ends wait longer here
            NettyUtils.TIMEOUT_SECONDS = 120;
            world.loader.loadClass(NettyUtils.class.getName()).getField("TIMEOUT_SECONDS").set(null, 120);
            world.start("Steve", "00000000-0000-0000-0000-000000000001");
            world.awaitServer("login Steve");
            world.type("join Alice " + ALICE);
            world.type("join Carl " + CARL);
            world.awaitServer("view-enter " + ALICE);
            world.type("leave Alice");
            // Within 25 seconds of the leave nothing may be reported, and a view-leave for Alice
            // must then follow within 15 more seconds.
            Thread.sleep(25_000);
            assertFalse(world.serverLines.toString().contains("view-leave"));
            GameWorld.await(world.serverLines, "view-leave " + ALICE, 15);
            // Carl is still drawn, so he must never be reported as left.
            assertFalse(world.serverLines.toString().contains("view-leave " + CARL));
        } finally {
            // Only the test's own copy is reset in finally.
            NettyUtils.TIMEOUT_SECONDS = 30;
        }
    }

    @Test
    void invalidatedSkinsAreAskedForAgain() throws Exception {
        try (GameWorld world = new GameWorld(this.runDir).start("Steve", "00000000-0000-0000-0000-000000000001")) {
            world.awaitServer("login Steve");
            world.type("skull Bob " + BOB);
            world.awaitGame("skull Bob " + BOB + " ixdelor:textures/42");
            // The instance is created through the world's loader, so the call acts on the classes
            // the running game uses.
            Object provider = world.loader.loadClass("de.ixdelor.fabric.CustomSkinProvider").getConstructor().newInstance();
            provider.getClass().getMethod("invalidateSkins").invoke(provider);
            // Waits up to 250 × 20 ms, five seconds, for a second view-enter for Bob, the new
            // request that invalidation must cause.
            for (int i = 0; i < 250 && world.serverLines.stream().filter(line -> line.startsWith("view-enter " + BOB)).count() < 2; i++) {
                Thread.sleep(20);
            }
            assertEquals(2, world.serverLines.stream().filter(line -> line.startsWith("view-enter " + BOB)).count());
        }
    }
}

/*
 * Builds the setup for one integration test. It starts a skin server and a texture host on ports
 * picked by the system and points the mod at them through system properties. It creates one class
 * loader through Launcher, which every start then uses to launch the game. Output of the server
 * and the game is collected into thread-safe lists, which await polls for expected lines. call
 * reaches into the mod's objects by reflection, and close quits the game and removes the token
 * files.
 */
package de.ixdelor.fabric;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import standin.loader.Launcher;
import standin.server.SkinServer;
import standin.server.TextureHost;

/**
 * The stand-in skin server and texture host on free loopback ports, and the game stand-in with the
 * mod, its mixins applied by the host's Mixin loader; their printed lines are collected.
 */
final class GameWorld implements AutoCloseable {

    static final String TOKEN = "test-token";
    static final String ALICE = "00000000-0000-0000-0000-00000000a11c";
    static final String BOB = "00000000-0000-0000-0000-000000000b0b";
    static final String CARL = "00000000-0000-0000-0000-00000000ca21";
    /**
     * Resolved against the basedir property when set, otherwise against the working directory.
     */
    static final Path DATA = Path.of(System.getProperty("basedir", "."), "stubs", "data");

    /**
     * Copy-on-write, so await can iterate while the server and game threads append lines.
     */
    final List<String> serverLines = new CopyOnWriteArrayList<>();
    final List<String> gameLines = new CopyOnWriteArrayList<>();
    final SkinServer server;
    final int serverPort;
    final File runDir;
    ClassLoader loader;
    Consumer<String> game;

    GameWorld(Path runDir) throws Exception {
        this.runDir = runDir.toFile();
        this.server = new SkinServer(TOKEN, DATA.resolve("skins.txt"), this.serverLines::add);
        // Port 0 lets the system pick a free port; start returns the one actually bound.
        this.serverPort = this.server.start(0);
        int texturePort = TextureHost.start(0, DATA.resolve("textures").toFile()).getAddress().getPort();
        // Set before the loader is created and the game started, so the mod sees these values when
        // it reads them.
        System.setProperty("ixdelor.server.host", "127.0.0.1");
        System.setProperty("ixdelor.textures.url", "http://127.0.0.1:" + texturePort + "/textures/");
        // Created once and reused by every start, so successive starts share the same loaded
        // classes.
        this.loader = Launcher.newLoader();
    }

    /**
     * Starts the game as the given player, the mod pointed at the given port.
     */
    GameWorld start(String name, String uuid, int port) throws Exception {
        // Set on every start, so a test can point the mod at another port, e.g. one nobody listens
        // on, before the game reads it.
        System.setProperty("ixdelor.server.port", String.valueOf(port));
        this.game = Launcher.start(this.loader, name, uuid, this.runDir, this.gameLines::add);
        return this;
    }

    GameWorld start(String name, String uuid) throws Exception {
        return this.start(name, uuid, this.serverPort);
    }

    /**
     * Feeds one input line to the running game; only valid after start.
     */
    void type(String line) {
        this.game.accept(line);
    }

    static String await(List<String> lines, String part, int seconds) throws InterruptedException {
        // Rescans the whole list every 20 ms until the deadline, returning the first line that
        // contains part; a 10-second wait gives up after about 500 rounds.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String line : lines) {
                if (line.contains(part)) {
                    return line;
                }
            }
        }
        // fail always throws; its generic return type only lets the method compile.
        return fail("no line with '" + part + "' in " + lines);
    }

    String awaitGame(String part) throws InterruptedException {
        return await(this.gameLines, part, 10);
    }

    String awaitServer(String part) throws InterruptedException {
        return await(this.serverLines, part, 10);
    }

    /**
     * Calls a no-argument method chain on the mod's objects, starting at a static method.
     */
    Object call(String className, String... methods) throws Exception {
        // The first method is invoked with a null target, so it must be static. Each later one is
        // looked up as a public method on the previous method's declared return type, not on the
        // runtime class.
        Object target = null;
        Class<?> type = this.loader.loadClass(className);
        for (String name : methods) {
            Method method = type.getMethod(name);
            target = method.invoke(target);
            type = method.getReturnType();
        }
        return target;
    }

    /**
     * Parent directories are created first, so a nested path such as a subfolder token file can be
     * written into a fresh directory.
     */
    static void writeToken(String file, String token) throws Exception {
        Path path = Path.of(file).toAbsolutePath();
        Files.createDirectories(path.getParent());
        Files.writeString(path, token);
    }

    @Override
    public void close() throws Exception {
        // Sends quit only if a game was started.
        if (this.game != null) {
            this.type("quit");
        }
        // Both token file locations are removed relative to the working directory, so a token
        // written by one test does not leak into the next.
        Files.deleteIfExists(Path.of("LabyMod/.ixdelor-auth.txt"));
        Files.deleteIfExists(Path.of(".ixdelor-auth.txt"));
    }
}

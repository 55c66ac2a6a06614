// Stand-in for Minecraft's MinecraftClient (the game is not served here): the one instance, its session, skin
// provider, texture manager, session service, player list and the queue of tasks run on the game's thread.
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {

    private static class_310 instance;

    private final MinecraftSessionService sessionService = new MinecraftSessionService();
    private final class_1060 textureManager = new class_1060();
    private final class_1071 skinProvider;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile class_320 session;
    private volatile class_634 networkHandler;

    public class_310(class_320 session, File skinCacheDir) {
        instance = this;
        this.session = session;
        this.skinProvider = new class_1071(this.textureManager, skinCacheDir, this.sessionService);
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_320 method_1548() {
        return this.session;
    }

    public void setSession(class_320 session) {
        this.session = session;
    }

    public MinecraftSessionService method_1495() {
        return this.sessionService;
    }

    public class_634 method_1562() {
        return this.networkHandler;
    }

    public void setNetworkHandler(class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    public class_1060 method_1531() {
        return this.textureManager;
    }

    public class_1071 method_1582() {
        return this.skinProvider;
    }

    /**
     * Always queues here; the game's execute runs the task at once when it is called on the game's
     * own thread.
     */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    /**
     * Runs the queued tasks on the calling thread, the game's, as the game does each tick.
     */
    public void runTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }
}

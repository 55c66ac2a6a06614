// Stand-in for Minecraft's Util (the game is not served here): the main worker executor.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class class_156 {

    /**
     * Two fixed threads here, unlike the game's pool, which is sized by processor count.
     */
    private static final ExecutorService MAIN_WORKER = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService method_18349() {
        return MAIN_WORKER;
    }
}

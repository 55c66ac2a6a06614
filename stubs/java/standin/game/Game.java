// Stand-in for the game's client loop (Minecraft is not served here): 20 ticks a second, each firing the client
// tick event, running the queued tasks and "drawing" the player list and the placed skulls, printing a line
// whenever a shown skin changes. No renderer. Typed commands change the world.
package standin.game;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_634;
import net.minecraft.class_640;

public class Game implements Runnable, Consumer<String> {

    private static final String USAGE = "expected: join <name> <uuid> [skinUrl [capeUrl]] | leave <name> | skull <name> <uuid> | session <name> <uuid> | quit";

    private final class_310 client;
    private final class_634 playerList = new class_634();
    private final Map<String, GameProfile> skulls = new ConcurrentHashMap<>();
    private final Map<String, String> shown = new ConcurrentHashMap<>();
    private final Consumer<String> output;
    private volatile boolean running = true;

    public Game(String name, String uuid, File runDir, Consumer<String> output) {
        this.client = new class_310(new class_320(name, uuid, "placeholder-access-token"), new File(runDir, "skins"));
        this.client.setNetworkHandler(this.playerList);
        this.output = output;
    }

    @Override
    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            try {
                ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this.client);
                // Queued tasks run only once per 50 ms pass here, right after the tick event; the
                // game runs them every rendered frame, so more often than 20 times a second.
                this.client.runTasks();
                for (class_640 entry : this.playerList.method_2880()) {
                    this.show("player", entry.method_2966(), entry.method_2968() + " " + entry.method_2977());
                }
                for (GameProfile profile : this.skulls.values()) {
                    this.show("skull", profile, this.client.method_1582().method_44705(profile).toString());
                }
                // A pass that takes longer than 50 ms is not made up for, and the next pass simply
                // starts at once; the game's tick counter instead runs several ticks in one frame
                // to catch up.
                Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException exception) {
                return;
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    private void show(String kind, GameProfile profile, String skin) {
        String key = kind + " " + profile.getName() + " " + profile.getId();
        if (!skin.equals(this.shown.put(key, skin))) {
            this.output.accept(key + " " + skin);
        }
    }

    /**
     * Takes a typed command; it is carried out on the game's thread.
     */
    @Override
    public void accept(String line) {
        this.client.execute(() -> this.command(line.trim().split("\\s+")));
    }

    private void command(String[] words) {
        try {
            switch (words[0]) {
                case "join" -> {
                    GameProfile profile = new GameProfile(UUID.fromString(words[2]), words[1]);
                    if (words.length > 3) {
                        // The property is made without a signature, whereas the session service
                        // signs it when asked to.
                        profile.getProperties().put("textures", new Property("textures", texturesProperty(profile, words)));
                    }
                    this.playerList.putEntry(profile.getId(), new class_640(profile));
                }
                case "leave" -> {
                    class_640 entry = this.playerList.method_2874(words[1]);
                    if (entry == null) {
                        this.output.accept("no player " + words[1]);
                        return;
                    }
                    this.playerList.putEntry(entry.method_2966().getId(), null);
                    this.shown.keySet().removeIf(key -> key.startsWith("player " + words[1] + " "));
                }
                case "skull" -> this.skulls.put(words[1], new GameProfile(UUID.fromString(words[2]), words[1]));
                case "session" -> {
                    this.client.setSession(new class_320(words[1], UUID.fromString(words[2]).toString(), "placeholder-access-token"));
                    this.output.accept("session " + words[1] + " " + words[2]);
                }
                case "quit" -> this.running = false;
                default -> this.output.accept(USAGE);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            this.output.accept(USAGE);
        }
    }

    /**
     * The Base64 "textures" property as the game's servers send it.
     */
    private static String texturesProperty(GameProfile profile, String[] words) {
        JsonObject textures = new JsonObject();
        String[] types = {"SKIN", "CAPE"};
        for (int i = 3; i < Math.min(words.length, 5); i++) {
            // No metadata object is written, so a slim model can't be given here; the session
            // service adds metadata with model "slim" for slim skins.
            JsonObject texture = new JsonObject();
            texture.addProperty("url", words[i]);
            textures.add(types[i - 3], texture);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("timestamp", System.currentTimeMillis());
        payload.addProperty("profileId", profile.getId().toString().replace("-", ""));
        payload.addProperty("profileName", profile.getName());
        payload.add("textures", textures);
        return Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    }
}

// Stand-in for Fabric Loader (not served here): reads the mod's fabric.mod.json, applies its mixins with the real
// Mixin library as classes load, builds the game stand-in, calls the mod's main entrypoints and runs the game.
package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {

    private static JsonObject modJson;
    private static IMixinTransformer transformer;

    private Launcher() {
    }

    /**
     * Usage: Launcher &lt;name&gt; &lt;uuid&gt; [runDir]; then typed commands, see standin.game.Game.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: Launcher <name> <uuid> [runDir]");
            return;
        }
        Consumer<String> game = start(newLoader(), args[0], args[1], new File(args.length > 2 ? args[2] : "run"), System.out::println);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            game.accept(line);
            if (line.trim().equals("quit")) {
                break;
            }
        }
        Thread.sleep(200);
    }

    /**
     * A new class loader for one game; Mixin is set up with the mod's configs the first time.
     */
    public static synchronized ClassLoader newLoader() throws IOException {
        if (modJson == null) {
            try (Reader reader = new InputStreamReader(Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
                modJson = JsonParser.parseReader(reader).getAsJsonObject();
            }
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (JsonElement config : modJson.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
            transformer = HostMixinService.transformerFactory.createTransformer();
        }
        return new ModClassLoader(Launcher.class.getClassLoader(), transformer);
    }

    /**
     * Builds the game, calls each main entrypoint's onInitialize and starts the game loop.
     *
     * @return where typed commands go
     */
    @SuppressWarnings("unchecked")
    public static Consumer<String> start(ClassLoader loader, String name, String uuid, File runDir, Consumer<String> output) throws ReflectiveOperationException {
        Object game = loader.loadClass("standin.game.Game").getConstructor(String.class, String.class, File.class, Consumer.class)
                .newInstance(name, uuid, runDir, output);
        // Only "main" entrypoints are run, and each must be a plain class name. On a client,
        // Fabric Loader also runs "client" entrypoints after these, and it accepts object entries
        // and Class::member references, which would fail here.
        for (JsonElement entrypoint : modJson.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            Object initializer = loader.loadClass(entrypoint.getAsString()).getConstructor().newInstance();
            loader.loadClass("net.fabricmc.api.ModInitializer").getMethod("onInitialize").invoke(initializer);
        }
        Thread thread = new Thread((Runnable) game, "Render thread");
        thread.setDaemon(true);
        thread.start();
        return (Consumer<String>) game;
    }
}

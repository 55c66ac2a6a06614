/*
 * Mod entry point that owns the single ClientProvider and wires it into the game. The provider
 * wraps a NetworkClient built from system properties and session callbacks. onInitialize publishes
 * the instance, picks the auth file, registers packets and connects. It then drives the client
 * from the start of every client tick, reconnecting when the session UUID changes. One
 * SkinListener is registered for both skin events and for incoming packets, so skin loading and
 * server traffic share a single object.
 */
package de.ixdelor.fabric;

import com.mojang.authlib.exceptions.AuthenticationException;

import de.ixdelor.fabric.skin.SkinListener;
import de.ixdelor.fabric.skin.SkinLoadEvent;
import de.ixdelor.fabric.skin.SkinUsedEvent;
import de.ixdelor.protocol.client.NetworkClient;
import de.ixdelor.protocol.client.handler.auth.FileClientCustomAuthHandler;
import de.ixdelor.protocol.client.provider.ClientProvider;
import de.ixdelor.protocol.packets.IxdeLorPacketRegistrar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_155;
import net.minecraft.class_310;

public class IxdeLorMod implements ModInitializer {

    private static IxdeLorMod instance;

    /**
     * Host and port come from the system properties ixdelor.server.host and ixdelor.server.port,
     * with fallbacks of "skinserver.example" and 7008. The first lambda reads a value from the
     * current session on each call. The second joins the given id through authlib's session
     * service.
     */
    private final ClientProvider clientProvider = new ClientProvider(
            NetworkClient.create(
                    System.getProperty("ixdelor.server.host", "skinserver.example"),
                    Integer.getInteger("ixdelor.server.port", 7008),
                    new ClientLogger(),
                    () -> class_310.method_1551().method_1548().method_1676(),
                    id -> {
                        // The callback reports success as true; an AuthenticationException is
                        // printed and reported as false instead of being thrown into the network
                        // client.
                        try {
                            class_310.method_1551().method_1495().joinServer(
                                    class_310.method_1551().method_1548().method_1677(),
                                    class_310.method_1551().method_1548().method_1674(),
                                    id
                            );
                            return true;
                        } catch (AuthenticationException exception) {
                            exception.printStackTrace();
                            return false;
                        }
                    }
            ),
            Constants.CLIENT_VERSION,
            class_155.method_16673().method_48019(),
            Constants.ADDON_VERSION
    );

    @Override
    public void onInitialize() {
        instance = this;

        //Prefer the auth file in the LabyMod folder, fall back to the game directory
        Path authFilePath = Paths.get("LabyMod/.ixdelor-auth.txt");
        if(Files.notExists(authFilePath)) {
            authFilePath = Paths.get(".ixdelor-auth.txt");
        }

        this.clientProvider.getClient().setCustomAuthHandler(new FileClientCustomAuthHandler(authFilePath));

        this.clientProvider.getClient().registerPackets(new IxdeLorPacketRegistrar());
        this.clientProvider.connect();

        //Reconnect when the session's uuid changes, otherwise tick the client
        AtomicReference<String> uuid = new AtomicReference<>();
        // The first tick only records the session UUID and does not tick the client. A changed
        // UUID reconnects instead of ticking on that tick. If the session UUID is null from the
        // start, lastUuid stays null, so the client is never ticked.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            String lastUuid = uuid.get();
            String currentUuid = class_310.method_1551().method_1548().method_1673();
            if(lastUuid == null) {
                uuid.set(currentUuid);
            } else if(!lastUuid.equals(currentUuid)) {
                uuid.set(currentUuid);
                this.clientProvider.reconnect();
            } else {
                this.clientProvider.tick();
            }
        });

        // The same listener instance receives SkinLoadEvent, SkinUsedEvent and the packets routed
        // by the client's listener registry.
        SkinListener skinListener = new SkinListener(this.clientProvider);
        SkinLoadEvent.EVENT.register(skinListener);
        SkinUsedEvent.EVENT.register(skinListener);
        this.clientProvider.getClient().getPacketListenerRegistry().registerListeners(skinListener);
    }

    /**
     * Returns null until onInitialize has run.
     */
    public static IxdeLorMod getInstance() {
        return instance;
    }

    public ClientProvider getClientProvider() {
        return this.clientProvider;
    }
}

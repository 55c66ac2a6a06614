/*
 * Connects skin loading to the protocol client: when a profile's skin is about to load and the
 * client is connected, it resolves a UUID for the profile, caches the profile and sends a
 * view-enter query whose texture response decides the skin. A skin texture is downloaded once into
 * a local file cache, processed, registered under its own identifier on the
 * class_310.method_1551() executor, and handed back through the event's future. Update packets for
 * a still-cached UUID reload that player's skin through CustomSkinProvider. Entries expire 30
 * seconds after last access, onSkinUsed keeps drawn players alive, and each expiry sends a
 * view-leave packet.
 */
package de.ixdelor.fabric.skin;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.authlib.yggdrasil.response.MinecraftTexturesPayload;
import com.mojang.util.UUIDTypeAdapter;

import de.ixdelor.fabric.Constants;
import de.ixdelor.fabric.CustomSkinProvider;
import de.ixdelor.fabric.NativeImageUtils;
import de.ixdelor.protocol.PacketBase;
import de.ixdelor.protocol.client.provider.ClientProvider;
import de.ixdelor.protocol.concurrent.FutureListener;
import de.ixdelor.protocol.listener.PacketListener;
import de.ixdelor.protocol.packets.core.texture.PacketServerTextureResponse;
import de.ixdelor.protocol.packets.core.texture.PacketServerUpdateTexture;
import de.ixdelor.protocol.packets.core.view.PacketClientViewEnter;
import de.ixdelor.protocol.packets.core.view.PacketClientViewLeave;
import de.ixdelor.protocol.packets.texture.Texture;
import de.ixdelor.protocol.packets.texture.TextureMeta;
import de.ixdelor.protocol.packets.texture.TextureType;
import de.ixdelor.protocol.packets.texture.meta.SkinTextureMeta;

import io.netty.channel.Channel;

import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.NotNull;

public class SkinListener implements SkinLoadEvent.Executor, SkinUsedEvent {

    /**
     * Parses the Base64-decoded textures payload, whose profile id is a UUID string, hence the
     * registered UUID adapter.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(UUID.class, new UUIDTypeAdapter()).create();
    private final ClientProvider clientProvider;
    private final CustomSkinProvider customSkinProvider = new CustomSkinProvider();
    /**
     * Keys are the UUIDs resolved by getUniqueId, not necessarily the profile id. Only evictions,
     * such as expiry, notify the server; an explicit removal or a put that replaces an entry on a
     * later load sends no view-leave.
     */
    private final Cache<UUID, GameProfile> loadedPlayers = CacheBuilder.newBuilder()
            .expireAfterAccess(30L, TimeUnit.SECONDS)
            .removalListener((RemovalNotification<UUID, GameProfile> notification) -> {
                if (notification.wasEvicted()) {
                    this.removed(notification.getKey());
                }
            })
            .build();

    public SkinListener(ClientProvider clientProvider) {
        this.clientProvider = clientProvider;
    }

    private void removed(UUID uniqueId) {
        // After a disconnect an expiry is dropped silently rather than queued.
        if (this.clientProvider.getClient().isConnected()) {
            this.clientProvider.getClient().sendPacket(new PacketClientViewLeave(uniqueId));
        }
    }

    @Override
    public void onSkinLoad(SkinLoadEvent event) {
        // Returning without setting a future leaves the event's default future, so the game loads
        // the skin its usual way.
        if (!this.clientProvider.getClient().isConnected()) {
            return;
        }

        UUID uniqueId = this.getUniqueId(event.getProfile());
        // A null UUID comes from an empty hdTextures value and likewise leaves the usual skin
        // loading in place.
        if (uniqueId == null) {
            return;
        }

        // The profile is cached before the query goes out, so an update packet for this UUID is
        // accepted from the moment the server knows the player is in view.
        this.loadedPlayers.put(uniqueId, event.getProfile());
        CompletableFuture<SkinLoadEvent.Skin> future = new CompletableFuture<>();
        // Installed before the query so the caller waits on it. Every listener branch completes
        // it, with null whenever no custom skin results.
        event.setLoadFuture(future);
        this.clientProvider.getClient().sendQuery(new PacketClientViewEnter(uniqueId)).addListener(new FutureListener<PacketBase>() {
            @Override
            public void nullResult() {
                future.complete(null);
            }

            @Override
            public void nonNullResult(@NotNull PacketBase packet) {
                // The query's reply is taken to be a texture response; only its SKIN entry is
                // used.
                PacketServerTextureResponse response = (PacketServerTextureResponse) packet;
                Texture texture = response.getTextures().get(TextureType.SKIN);
                if (texture == null) {
                    future.complete(null);
                    return;
                }

                // The future completes from uploadTexture's consumer, possibly on another thread.
                uploadTexture(texture.getTextureId(), texture.getTextureMeta(), future::complete);
            }

            @Override
            public void cancelled() {
                future.complete(null);
            }
        });
    }

    @PacketListener
    public void updateSkin(PacketServerUpdateTexture packet, Channel channel) {
        // Updates for players not in the cache, never loaded or already expired, are ignored.
        GameProfile profile = this.loadedPlayers.getIfPresent(packet.getUniqueId());
        if (profile == null) {
            return;
        }

        // Texture id 0 clears the custom skin by reloading with a null skin.
        if (packet.getTextureId() == 0) {
            this.customSkinProvider.reloadSkin(profile, null);
            return;
        }

        uploadTexture(
                packet.getTextureId(),
                packet.getTextureMeta(),
                skin -> this.customSkinProvider.reloadSkin(profile, skin));
    }

    /**
     * Loads texture textureId under the identifier ixdelor:textures/<id> and passes a Skin to
     * consumer, or null when the texture cannot be downloaded or read.
     */
    private void uploadTexture(int textureId, TextureMeta meta, Consumer<SkinLoadEvent.Skin> consumer) {
        // One identifier per texture id, so players sharing a texture share one registered
        // texture.
        class_2960 identifier = new class_2960("ixdelor", "textures/" + textureId);
        // The base URL can be overridden with the ixdelor.textures.url system property; the id is
        // appended as decimal digits, so id 12345 becomes base + "12345".
        String url = System.getProperty("ixdelor.textures.url", "https://textures.skinhost.example/textures/") + textureId;
        // Any other meta type, or a null meta, yields a non-slim skin.
        boolean slim = meta instanceof SkinTextureMeta && ((SkinTextureMeta) meta).isSlim();

        // A texture already registered under this identifier is reused with no disk or network
        // access, and the consumer then runs at once on the calling thread.
        if (class_310.method_1551().method_1531().method_34590(identifier, null) != null) {
            consumer.accept(new SkinLoadEvent.Skin(url, identifier, slim));
            return;
        }

        // Download, file reading and image processing run on the class_156.method_18349()
        // executor, off the caller's thread.
        class_156.method_18349().execute(() -> {
            try {
                // Files are bucketed by mapTextureId, e.g. id 12345 is stored at ixdelor/12/12345
                // under the field_5305 directory.
                File file = new File(class_310.method_1551().method_1582().field_5305, "ixdelor/" + mapTextureId(textureId));
                // An existing file counts as a complete download; the delete below keeps partial
                // files from surviving.
                if (!file.exists()) {
                    // The mkdirs result is not checked; a directory that cannot be made shows up
                    // as an IOException when the file is opened.
                    file.getParentFile().mkdirs();

                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestProperty("User-Agent", Constants.USER_AGENT);

                    try (InputStream inputStream = con.getInputStream(); OutputStream outputStream = new FileOutputStream(file)) {
                        // A stream that ends before its announced length is a dropped connection.
                        if (inputStream.transferTo(outputStream) < con.getContentLengthLong()) {
                            throw new EOFException("Download of texture " + textureId + " cut short");
                        }
                    } catch (IOException exception) {
                        // A partial file is not kept, so the next load downloads the texture again.
                        file.delete();
                        throw exception;
                    }
                }

                // Both a fresh download and a cached file are read back from disk the same way.
                try (InputStream inputStream = new FileInputStream(file)) {
                    BufferedImage image = ImageIO.read(inputStream);
                    BufferedImage processed = SkinLoadImageProcessor.process(image);

                    class_1011 nativeImage = NativeImageUtils.convert(processed);
                    // Registering the texture and calling the consumer run on the
                    // class_310.method_1551() executor, so on this path callers are completed on
                    // that thread.
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().method_1531().method_4616(identifier, new class_1043(nativeImage));
                        consumer.accept(new SkinLoadEvent.Skin(url, identifier, slim));
                    });
                }
            } catch (IOException exception) {
                // Only IOExceptions reach this handler.
                exception.printStackTrace();
                // No skin, so the load future completes and the vanilla skin is used.
                class_310.method_1551().execute(() -> consumer.accept(null));
            }
        });
    }

    /**
     * Buckets by the first two digits of the decimal id: 7 maps to 00/7, 42 to 00/42, 123 to
     * 12/123 and 12345 to 12/12345.
     */
    private String mapTextureId(int textureId) {
        String string = String.valueOf(textureId);

        if (string.length() < 3) {
            return "00/" + string;
        }

        return string.substring(0, 2) + "/" + string;
    }

    /**
     * Resolution order: an hdTextures value parsed as a UUID with all-zero upper 64 bits;
     * otherwise the profile id inside the Base64 textures JSON; otherwise profile.getId(). An
     * empty hdTextures value returns null, and parse failures fall through to the next source.
     */
    private UUID getUniqueId(GameProfile profile) {
        // prefer uuid linked meta-data
        PropertyMap map = profile.getProperties();
        if (map.containsKey("hdTextures")) {
            Collection<Property> properties = map.get("hdTextures");
            if (!properties.isEmpty()) {
                Property property = Iterables.getFirst(properties, null);
                if (property != null) {
                    if (property.getValue().isEmpty()) {
                        return null;
                    }

                    // try to parse the unique id
                    try {
                        UUID uniqueId = UUID.fromString(property.getValue());
                        // A parsed UUID with non-zero upper bits is not returned and falls through
                        // to the textures property.
                        if (uniqueId.getMostSignificantBits() == 0) {
                            return uniqueId;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // use id linked to textures
        Collection<Property> properties = map.get("textures");
        if (!properties.isEmpty()) {
            Property textureProperty = Iterables.getFirst(properties, null);
            if (textureProperty != null) {
                // try to parse the unique id
                try {
                    String json = new String(Base64.getDecoder().decode(textureProperty.getValue()), StandardCharsets.UTF_8);
                    // try to get the uuid from the profile json
                    MinecraftTexturesPayload result = GSON.fromJson(json, MinecraftTexturesPayload.class);
                    // A payload without a profile id falls back to the profile's own id; a decode
                    // or JSON failure reaches the same fallback after the catch.
                    return result == null || result.getProfileId() == null ? profile.getId() : result.getProfileId();
                } catch (Throwable exception) {
                }
            }
        }

        return profile.getId();
    }

    // refreshes the access expiry of the cached profile, and evicts the expired ones: the cache
    // only expires entries while it is maintained, so a player no longer drawn is reported here
    @Override
    public void onSkinUsed(UUID uuid) {
        // getIfPresent only touches an existing entry and never inserts one, so unknown UUIDs
        // change nothing.
        this.loadedPlayers.getIfPresent(uuid);
        this.loadedPlayers.cleanUp();
    }
}

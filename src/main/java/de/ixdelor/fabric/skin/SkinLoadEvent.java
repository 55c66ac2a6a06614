/*
 * Event raised before a profile's skin is loaded; listeners on EVENT run in registration order and
 * may install a future that supplies a Skin. The load future has three states compared by
 * reference: the shared DEFAULT, meaning the game loads the skin itself, a listener's own future,
 * or null, meaning cancelled.
 */
package de.ixdelor.fabric.skin;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;

public class SkinLoadEvent {

    public static final Event<Executor> EVENT = EventFactory.createArrayBacked(Executor.class, listeners -> (event) -> {
        for (Executor executor : listeners) {
            executor.onSkinLoad(event);
        }
    });
    /**
     * Serves only as an identity marker shared by all events; it is never completed here.
     */
    private static final CompletableFuture<Skin> DEFAULT = new CompletableFuture<>();
    private final GameProfile profile;
    private CompletableFuture<Skin> loadFuture = DEFAULT;

    public SkinLoadEvent(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return this.profile;
    }

    public CompletableFuture<Skin> getLoadFuture() {
        return this.loadFuture;
    }

    public void setLoadFuture(CompletableFuture<Skin> loadFuture) {
        // Passing null restores the default instead of cancelling; only setCancelled(true) stores
        // null.
        this.loadFuture = loadFuture != null ? loadFuture : DEFAULT;
    }

    public boolean isMinecraftFuture() {
        return this.loadFuture == DEFAULT;
    }

    public boolean isCancelled() {
        return this.loadFuture == null;
    }

    public void setCancelled(boolean cancelled) {
        // Setting false also discards any future a listener installed.
        this.loadFuture = cancelled ? null : DEFAULT;
    }

    public interface Executor {

        void onSkinLoad(SkinLoadEvent event);
    }

    /**
     * Result of a custom skin load: the download URL, the identifier the image is registered
     * under, and the slim flag taken from the texture meta.
     */
    public static class Skin {

        private final String url;
        private final class_2960 identifier;
        private final boolean slim;

        public Skin(@NotNull String url, @NotNull class_2960 identifier, boolean slim) {
            this.url = url;
            this.identifier = identifier;
            this.slim = slim;
        }

        @NotNull
        public String getUrl() {
            return this.url;
        }

        @NotNull
        public class_2960 getIdentifier() {
            return this.identifier;
        }

        public boolean isSlim() {
            return this.slim;
        }
    }
}

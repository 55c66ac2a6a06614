/*
 * Mixin into class_1071 that swaps vanilla player skins for skins supplied through SkinLoadEvent.
 * customSkinCache decides each profile's path: absent means fire the event, NONE means keep
 * vanilla, and any other value means serve that skin. getTextures is intercepted to return a
 * texture map carrying the custom skin. The method_4653 path stashes its texture map
 * thread-locally and then redirects its execute call, so the custom skin goes to the caller's
 * callback. linkTexture ties each skin to a MinecraftProfileTexture in two 15-second caches.
 * loadSkin uses those caches to answer with the custom identifier instead of downloading.
 */
package de.ixdelor.fabric.mixin;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;

import de.ixdelor.fabric.access.skin.ReloadableSkinProvider;
import de.ixdelor.fabric.skin.SkinLoadEvent;
import de.ixdelor.fabric.skin.SkinUsedEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1071;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1071.class)
public abstract class MixinPlayerSkinProvider implements ReloadableSkinProvider {

    //Marker for profiles that use the vanilla skin
    private static final SkinLoadEvent.Skin NONE = new SkinLoadEvent.Skin("", new class_2960(""), false);

    /**
     * Maps a created texture back to its skin for loadSkin; each entry is dropped 15 seconds after
     * its last access.
     */
    private final Cache<MinecraftProfileTexture, SkinLoadEvent.Skin> textureCache = CacheBuilder.newBuilder().expireAfterAccess(15, TimeUnit.SECONDS).build();
    /**
     * Reverse of textureCache, read by modifyTextureMap to find the texture for a cached skin; it
     * expires on the same 15-second access rule.
     */
    private final Cache<SkinLoadEvent.Skin, MinecraftProfileTexture> skinTextureCache = CacheBuilder.newBuilder().expireAfterAccess(15, TimeUnit.SECONDS).build();
    /**
     * Carries the map captured by preventVanillaSkinLoading to fireSkinLoadEvent within the same
     * thread's run of method_4653. It is reset to null as soon as it is read.
     */
    private final ThreadLocal<Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>> textureStorage = new ThreadLocal<>();

    @Shadow
    @Final
    private LoadingCache<String, Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>> field_5306;

    /**
     * Holds a UUID's custom skin, or NONE for vanilla or a load still pending. Only UUIDs missing
     * here trigger SkinLoadEvent. getSkinCache hands out this map itself, not a copy.
     */
    private final Map<UUID, SkinLoadEvent.Skin> customSkinCache = new HashMap<>();

    /**
     * Setting a return value cancels the original method, so a texture made by linkTexture
     * resolves to the custom identifier. After 15 seconds without access the entry is gone and the
     * original loading runs.
     */
    @Inject(at = @At("HEAD"), method = "loadSkin(Lcom/mojang/authlib/minecraft/MinecraftProfileTexture;Lcom/mojang/authlib/minecraft/MinecraftProfileTexture$Type;Lnet/minecraft/client/texture/PlayerSkinProvider$SkinTextureAvailableCallback;)Lnet/minecraft/util/Identifier;", cancellable = true)
    protected void loadSkin(MinecraftProfileTexture profileTexture, MinecraftProfileTexture.Type type, class_1071.class_1072 callback, CallbackInfoReturnable<class_2960> cir) {
        //A texture can still be loaded when we modify the texture map in #modifyTextureMap
        //So if we already have the corresponding skin of this texture cached we just use it
        SkinLoadEvent.Skin cached = this.textureCache.getIfPresent(profileTexture);
        if(cached != null) {
            cir.setReturnValue(cached.getIdentifier());
        }
    }

    @Inject(at = @At("HEAD"), method = "getTextures", cancellable = true)
    protected void modifyTextureMap(GameProfile profile, CallbackInfoReturnable<Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>> cir) {
        UUID uniqueId = profile.getId();
        if (uniqueId != null) {
            SkinLoadEvent.Skin cached = this.customSkinCache.get(uniqueId);
            if (cached != null) {
                if(cached == NONE) {
                    return;
                }

                // If the linked texture has expired, nothing is returned, so the original
                // getTextures runs and the vanilla skin is used.
                MinecraftProfileTexture texture = this.skinTextureCache.getIfPresent(cached);
                if(texture != null) {
                    Property property = Iterables.getFirst(profile.getProperties().get("textures"), null);
                    // Starts from the textures decoded by field_5306 for the profile's first
                    // "textures" property, or from an empty map. Other texture types are kept and
                    // only SKIN is overwritten.
                    Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures = new HashMap<>(property == null ? ImmutableMap.of() : this.field_5306.getUnchecked(property.getValue()));
                    textures.put(MinecraftProfileTexture.Type.SKIN, texture);
                    cir.setReturnValue(textures);
                }
                return;
            }

            SkinLoadEvent event = new SkinLoadEvent(profile);
            SkinLoadEvent.EVENT.invoker().onSkinLoad(event);

            // NONE is stored so that later calls return early without firing the event again.
            if(event.isMinecraftFuture()) {
                this.customSkinCache.put(uniqueId, NONE);
                return;
            }

            // While the load is pending, this call gets an empty texture map and the UUID is
            // marked NONE. If the future completes with null, NONE stays, so later calls fall
            // through to the vanilla textures.
            cir.setReturnValue(ImmutableMap.of());
            this.customSkinCache.put(uniqueId, NONE);
            event.getLoadFuture().thenAccept(skin -> {
                if(skin == null) {
                    return;
                }

                this.linkTexture(skin);
                this.customSkinCache.put(profile.getId(), skin);
            });
        }
    }

    /**
     * Captures the first Map local of method_4653 when it is stored and keeps it for
     * fireSkinLoadEvent. It returns the map unchanged.
     */
    @ModifyVariable(ordinal = 0, method = "method_4653", at = @At("STORE"))
    public Map preventVanillaSkinLoading(Map map, GameProfile profile, boolean requireSecure, class_1071.class_1072 callback) {
        this.textureStorage.set(map);
        return map;
    }

    /**
     * Replaces the execute call inside method_4653 and gets that method's profile, requireSecure
     * and callback arguments. Without a stashed map, the original loader is not scheduled at all.
     */
    @Redirect(method = "method_4653", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/MinecraftClient;execute(Ljava/lang/Runnable;)V"))
    public void fireSkinLoadEvent(class_310 minecraft, Runnable skinLoader, GameProfile profile, boolean requireSecure, class_1071.class_1072 callback) {
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures = this.textureStorage.get();
        this.textureStorage.set(null);
        if(textures == null) {
            return;
        }

        // A cached custom skin is loaded and reported as used. NONE runs the original loader, and
        // a UUID absent from the cache falls through to the event below.
        if(this.customSkinCache.containsKey(profile.getId())) {
            SkinLoadEvent.Skin skin = this.customSkinCache.get(profile.getId());
            if(skin != NONE) {
                this.vanillaLoad(minecraft, textures, skinLoader, skin, callback);
                SkinUsedEvent.EVENT.invoker().onSkinUsed(profile.getId());
            } else {
                // The marker keeps the vanilla skin, so the original loader runs unchanged.
                minecraft.execute(skinLoader);
            }
            return;
        }

        SkinLoadEvent event = new SkinLoadEvent(profile);
        SkinLoadEvent.EVENT.invoker().onSkinLoad(event);

        if(event.isMinecraftFuture()) {
            minecraft.execute(skinLoader);
            return;
        }

        // On completion, null keeps the vanilla loader; any other skin is cached before it is
        // loaded, so the next call takes the cached branch.
        event.getLoadFuture().thenAccept(skin -> {
            if(skin == null) {
                minecraft.execute(skinLoader);
                return;
            }

            this.customSkinCache.put(profile.getId(), skin);
            this.vanillaLoad(minecraft, textures, skinLoader, skin, callback);
        });
    }

    /**
     * Runs on the client's executor. SKIN is removed from the stashed map, and the original loader
     * runs only if other entries remain. The custom skin's identifier and new texture are then
     * passed to the callback.
     */
    private void vanillaLoad(class_310 minecraft, Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures, Runnable skinLoader, SkinLoadEvent.Skin skin, class_1071.class_1072 callback) {
        minecraft.execute(() -> {
            textures.remove(MinecraftProfileTexture.Type.SKIN);
            if(!textures.isEmpty()) {
                skinLoader.run();
            }

            MinecraftProfileTexture texture = this.linkTexture(skin);
            callback.onSkinTextureAvailable(MinecraftProfileTexture.Type.SKIN, skin.getIdentifier(), texture);
        });
    }

    /**
     * Creates the skin's texture and links the two in both short-lived caches.
     */
    private MinecraftProfileTexture linkTexture(SkinLoadEvent.Skin skin) {
        // Each call creates a new texture object. A skin therefore maps to its latest texture,
        // while older textures stay in textureCache until they expire.
        MinecraftProfileTexture texture = this.createTexture(skin);

        //We cache the texture for a skin so we can quickly return it in #modifyTextureMap
        this.skinTextureCache.put(skin, texture);

        //Lets #loadSkin return the identifier of the skin for this texture
        this.textureCache.put(texture, skin);
        return texture;
    }

    /**
     * A slim skin gets the metadata {"model": "slim"}; any other skin gets empty metadata.
     */
    private MinecraftProfileTexture createTexture(SkinLoadEvent.Skin skin) {
        Map<String, String> metadata = new HashMap<>();
        if(skin.isSlim()) {
            metadata.put("model", "slim");
        }
        return new MinecraftProfileTexture(skin.getUrl(), metadata);
    }

    /**
     * Links a non-null skin even when the UUID is absent, but replace changes only UUIDs already
     * cached, NONE included. An absent UUID therefore still goes through SkinLoadEvent.
     */
    @Override
    public void updateSkin(@NotNull UUID uniqueId, @Nullable SkinLoadEvent.Skin skin) {
        if(skin != null) {
            this.linkTexture(skin);
            this.customSkinCache.replace(uniqueId, skin);
        } else {
            this.customSkinCache.remove(uniqueId);
        }
    }

    /**
     * Clearing the returned map makes every UUID fire SkinLoadEvent again on its next lookup.
     */
    @Override
    public Map<UUID, SkinLoadEvent.Skin> getSkinCache() {
        return this.customSkinCache;
    }

}

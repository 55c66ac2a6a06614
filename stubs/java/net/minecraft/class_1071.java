// Stand-in for Minecraft's PlayerSkinProvider (the game is not served here): the real loading chain, method_4652 on
// the worker, method_4653 handing class_310.execute a loader that goes through method_4651, with no downloads:
// a vanilla texture gets an empty placeholder under an identifier made from its hash.
package net.minecraft;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.hash.Hashing;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class class_1071 {

    private final class_1060 field_5304;
    public final File field_5305;
    private final MinecraftSessionService field_5307;
    private final LoadingCache<String, Map<MinecraftProfileTexture.Type, MinecraftProfileTexture>> field_5306;

    public class_1071(class_1060 textureManager, File skinCacheDir, MinecraftSessionService sessionService) {
        this.field_5304 = textureManager;
        this.field_5305 = skinCacheDir;
        this.field_5307 = sessionService;
        this.field_5306 = CacheBuilder.newBuilder().expireAfterAccess(15, TimeUnit.SECONDS).build(new CacheLoader<>() {
            @Override
            public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> load(String value) {
                GameProfile profile = new GameProfile(null, "");
                profile.getProperties().put("textures", new Property("textures", value));
                return sessionService.getTextures(profile, false);
            }
        });
    }

    static class_2960 defaultSkin(UUID uuid) {
        return new class_2960((uuid.hashCode() & 1) == 1 ? "textures/entity/alex.png" : "textures/entity/steve.png");
    }

    public class_2960 method_4656(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
        return this.method_4651(texture, type, null);
    }

    public class_2960 method_4651(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type, class_1071.class_1072 callback) {
        String folder = type == MinecraftProfileTexture.Type.SKIN ? "skins/" : type.name().toLowerCase() + "/";
        class_2960 id = new class_2960(folder + Hashing.sha1().hashUnencodedChars(texture.getHash()));
        if (this.field_5304.method_34590(id, null) == null) {
            this.field_5304.method_4616(id, new class_1044() {
            });
        }
        // Called at once here, even for a new texture; for a new texture the game calls it only
        // after its download finishes.
        if (callback != null) {
            callback.onSkinTextureAvailable(type, id, texture);
        }
        return id;
    }

    public void method_4652(GameProfile profile, class_1071.class_1072 callback, boolean requireSecure) {
        class_156.method_18349().execute(() -> this.method_4653(profile, requireSecure, callback));
    }

    private void method_4653(GameProfile profile, boolean requireSecure, class_1071.class_1072 callback) {
        Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> map = new HashMap<>();
        // Unlike the game, an empty map is not refilled from the signed-in account or the session
        // service, so a profile without textures gets no callback.
        map.putAll(this.field_5307.getTextures(profile, requireSecure));
        class_310.method_1551().execute(() -> {
            for (MinecraftProfileTexture.Type type : List.of(MinecraftProfileTexture.Type.SKIN, MinecraftProfileTexture.Type.CAPE)) {
                if (map.containsKey(type)) {
                    this.method_4651(map.get(type), type, callback);
                }
            }
        });
    }

    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> method_4654(GameProfile profile) {
        Property property = Iterables.getFirst(profile.getProperties().get("textures"), null);
        return property == null ? ImmutableMap.of() : this.field_5306.getUnchecked(property.getValue());
    }

    public class_2960 method_44705(GameProfile profile) {
        MinecraftProfileTexture texture = this.method_4654(profile).get(MinecraftProfileTexture.Type.SKIN);
        return texture != null ? this.method_4656(texture, MinecraftProfileTexture.Type.SKIN) : defaultSkin(profile.getId());
    }

    public interface class_1072 {

        void onSkinTextureAvailable(MinecraftProfileTexture.Type type, class_2960 id, MinecraftProfileTexture texture);
    }
}

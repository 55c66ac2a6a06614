// Stand-in for Minecraft's PlayerListEntry (the game is not served here): loads its textures through the skin
// provider the first time its skin is asked for, as the game does.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_640 {

    private final GameProfile field_3741;
    private final Map<MinecraftProfileTexture.Type, class_2960> textures = new ConcurrentHashMap<>();
    private boolean field_3740;
    private String model;

    public class_640(GameProfile profile) {
        this.field_3741 = profile;
    }

    public GameProfile method_2966() {
        return this.field_3741;
    }

    public class_2960 method_2968() {
        this.method_2969();
        return this.textures.getOrDefault(MinecraftProfileTexture.Type.SKIN, class_1071.defaultSkin(this.field_3741.getId()));
    }

    public String method_2977() {
        // When no model was recorded this always gives "default"; the game's PlayerListEntry falls
        // back to the default model for the profile's UUID instead, which is "slim" for some
        // UUIDs.
        return this.model == null ? "default" : this.model;
    }

    private void method_2969() {
        synchronized (this) {
            if (!this.field_3740) {
                this.field_3740 = true;
                class_310.method_1551().method_1582().method_4652(this.field_3741, (type, id, texture) -> {
                    this.textures.put(type, id);
                    if (type == MinecraftProfileTexture.Type.SKIN) {
                        this.model = texture.getMetadata("model");
                    }
                }, true);
            }
        }
    }
}

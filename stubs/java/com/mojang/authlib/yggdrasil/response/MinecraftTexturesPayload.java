// Stand-in for Mojang's authlib (not served here): the JSON inside a profile's "textures" property, read by Gson.
package com.mojang.authlib.yggdrasil.response;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.Map;
import java.util.UUID;

public class MinecraftTexturesPayload {

    private long timestamp;
    private UUID profileId;
    private String profileName;
    private Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures;

    public UUID getProfileId() {
        return this.profileId;
    }

    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures() {
        return this.textures;
    }
}

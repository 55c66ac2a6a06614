// Stand-in for Mojang's authlib (not served here): the session service. A sign-in service is not rebuilt:
// joinServer only records the join on this machine, nothing is sent anywhere.
package com.mojang.authlib.minecraft;

import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.response.MinecraftTexturesPayload;
import com.mojang.util.UUIDTypeAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MinecraftSessionService {

    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(UUID.class, new UUIDTypeAdapter()).create();

    /**
     * The server ids joined so far, in order.
     */
    public final List<String> joinedServerIds = Collections.synchronizedList(new ArrayList<>());

    public void joinServer(GameProfile profile, String authenticationToken, String serverId) throws AuthenticationException {
        this.joinedServerIds.add(serverId);
    }

    /**
     * The textures of the profile's Base64 "textures" property; empty when it has none.
     */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure) {
        // requireSecure is ignored and no signature is checked, unlike authlib, which rejects an
        // unsigned or badly signed property when requireSecure is set.
        Property property = Iterables.getFirst(profile.getProperties().get("textures"), null);
        if (property == null) {
            return new HashMap<>();
        }
        String json = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
        // Malformed JSON throws here, whereas authlib logs it and returns an empty map.
        MinecraftTexturesPayload payload = GSON.fromJson(json, MinecraftTexturesPayload.class);
        return payload == null || payload.getTextures() == null ? new HashMap<>() : new HashMap<>(payload.getTextures());
    }
}

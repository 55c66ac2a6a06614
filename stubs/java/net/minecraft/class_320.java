// Stand-in for Minecraft's Session (the game is not served here): the signed-in account.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class class_320 {

    private final String username;
    private final String uuid;
    private final String accessToken;

    public class_320(String username, String uuid, String accessToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String method_1676() {
        return this.username;
    }

    public String method_1673() {
        return this.uuid;
    }

    public String method_1674() {
        return this.accessToken;
    }

    public GameProfile method_1677() {
        // Dashless or bad uuids throw here; the game's class reads dashless ones and turns bad
        // ones into a null id.
        return new GameProfile(UUID.fromString(this.uuid), this.username);
    }
}

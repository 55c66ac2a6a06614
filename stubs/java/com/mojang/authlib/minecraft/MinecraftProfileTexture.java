// Stand-in for Mojang's authlib (not served here): one texture of a profile, its url and metadata.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {

    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getUrl() {
        return this.url;
    }

    public String getMetadata(String key) {
        return this.metadata == null ? null : this.metadata.get(key);
    }

    /**
     * The last part of the url's path, without an extension.
     */
    public String getHash() {
        String name = this.url.substring(this.url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public enum Type {
        SKIN, CAPE, ELYTRA
    }
}

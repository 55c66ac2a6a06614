/*
 * Immutable value pairing a TextureType with an int id and an optional meta; only its constructor
 * sets the fields.
 */
package de.ixdelor.protocol.packets.texture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A texture of the skin server: its type, its id on the texture host and its meta.
 */
public class Texture {

    private final TextureType type;
    private final int textureId;
    /**
     * May be null, for example for a texture without extra data such as a cape.
     */
    private final TextureMeta textureMeta;

    public Texture(@NotNull TextureType type, int textureId, @Nullable TextureMeta textureMeta) {
        this.type = type;
        this.textureId = textureId;
        this.textureMeta = textureMeta;
    }

    @NotNull
    public TextureType getType() {
        return this.type;
    }

    public int getTextureId() {
        return this.textureId;
    }

    @Nullable
    public TextureMeta getTextureMeta() {
        return this.textureMeta;
    }
}

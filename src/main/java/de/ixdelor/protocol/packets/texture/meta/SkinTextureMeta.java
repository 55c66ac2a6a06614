/*
 * Immutable meta holding only the slim-arm flag, which TextureMetaFactory writes as one boolean
 * after its tag.
 */
package de.ixdelor.protocol.packets.texture.meta;

import de.ixdelor.protocol.packets.texture.TextureMeta;

/**
 * The meta of a skin: whether it has the slim arm model.
 */
public class SkinTextureMeta implements TextureMeta {

    private final boolean slim;

    public SkinTextureMeta(boolean slim) {
        this.slim = slim;
    }

    public boolean isSlim() {
        return this.slim;
    }
}

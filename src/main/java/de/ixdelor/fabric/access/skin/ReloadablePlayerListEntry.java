package de.ixdelor.fabric.access.skin;

/**
 * CustomSkinProvider casts class_640 instances to this, so every class_640 must implement it.
 */
public interface ReloadablePlayerListEntry {

    /**
     * Marks the textures of this player as not loaded,
     * so they are requested again from the skin provider.
     */
    void invalidateTextures();
}

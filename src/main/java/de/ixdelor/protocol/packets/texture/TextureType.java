/*
 * Lists the kinds of texture; since they travel by ordinal (SKIN 0, CAPE 1), inserting or
 * reordering constants changes what a received number means.
 */
package de.ixdelor.protocol.packets.texture;

/**
 * The kinds of texture the game shows; sent on the wire by ordinal.
 */
public enum TextureType {

    SKIN,
    CAPE
}

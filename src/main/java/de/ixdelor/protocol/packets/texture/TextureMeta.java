package de.ixdelor.protocol.packets.texture;

/**
 * What every texture meta is; written and read by {@link TextureMetaFactory}.
 */
public interface TextureMeta {
}

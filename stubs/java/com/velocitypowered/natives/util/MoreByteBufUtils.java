// Stand-in for Velocity's natives (not served here): hands back a buffer the cipher can work on.
package com.velocitypowered.natives.util;

import com.velocitypowered.natives.encryption.VelocityCipher;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public final class MoreByteBufUtils {

    private MoreByteBufUtils() {
    }

    /**
     * The Java cipher works on any buffer, so the given one is returned, retained: the caller owns
     * the result.
     */
    public static ByteBuf ensureCompatible(ByteBufAllocator allocator, VelocityCipher cipher, ByteBuf buf) {
        return buf.retain();
    }
}

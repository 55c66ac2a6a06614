// Stand-in for Velocity's natives (not served here): a stream cipher that works on a buffer's readable bytes in place.
package com.velocitypowered.natives.encryption;

import io.netty.buffer.ByteBuf;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES/CFB8 with the shared key as key and IV; one object per direction, keeping its state across calls.
 */
public class VelocityCipher {

    private final Cipher cipher;

    public VelocityCipher(SecretKey key, int mode) throws GeneralSecurityException {
        this.cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        this.cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
    }

    public void process(ByteBuf source) {
        byte[] bytes = new byte[source.readableBytes()];
        source.getBytes(source.readerIndex(), bytes);
        source.setBytes(source.readerIndex(), this.cipher.update(bytes));
    }

    /**
     * Empty here, so the cipher still works after close, unlike Velocity's, which disposes it.
     */
    public void close() {
    }
}

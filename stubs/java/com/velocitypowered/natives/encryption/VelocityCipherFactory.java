// Stand-in for Velocity's natives (not served here): makes the cipher of each direction.
package com.velocitypowered.natives.encryption;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class VelocityCipherFactory {

    public VelocityCipher forEncryption(SecretKey key) throws GeneralSecurityException {
        return new VelocityCipher(key, Cipher.ENCRYPT_MODE);
    }

    public VelocityCipher forDecryption(SecretKey key) throws GeneralSecurityException {
        return new VelocityCipher(key, Cipher.DECRYPT_MODE);
    }
}

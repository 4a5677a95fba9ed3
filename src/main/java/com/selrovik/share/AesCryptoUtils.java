package com.selrovik.share;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the account data exchanged with the maker's other apps: the key is the first 128 bits of
 * the SHA-256 of the seed both sides share, so only the seed needs to be known to read the data.
 */
public class AesCryptoUtils {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String ENCODING = "UTF-8";

    private AesCryptoUtils() {
    }

    public static byte[] encrypt(String seed, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(seed));
        return cipher.doFinal(text.getBytes(ENCODING));
    }

    public static String decrypt(String seed, byte[] encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(seed));
        return new String(cipher.doFinal(encrypted), ENCODING);
    }

    private static SecretKeySpec getKey(String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(ENCODING));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}

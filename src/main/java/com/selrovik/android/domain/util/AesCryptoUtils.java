package com.selrovik.android.domain.util;

import android.text.TextUtils;
import android.util.Base64;

import com.selrovik.wd2go.util.CryptoUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the credentials kept in preferences and in the device table. A value is the Base64 of
 * a random IV followed by the cipher text. Null or empty text passes through unchanged, and a
 * value that does not decrypt gives null. com.selrovik.wd2go.util.AesCryptoUtils extends this
 * class, so both layers read each other's values. The key comes from the install's own random key
 * that CryptoUtils.initialize (run by WdFilesApplication at start) keeps in the app's files.
 */
public class AesCryptoUtils {
    private static final String TAG = Log.getTag(AesCryptoUtils.class);

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ENCODING = "UTF-8";
    private static final int IV_LENGTH = 16;

    private static final SecureRandom sRandom = new SecureRandom();
    private static SecretKeySpec sKey;

    protected AesCryptoUtils() {
    }

    public static String encrypt(String text) {
        if (TextUtils.isEmpty(text)) return text;

        try {
            byte[] iv = new byte[IV_LENGTH];
            sRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(ENCODING));

            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static String decrypt(String value) {
        if (TextUtils.isEmpty(value)) return value;

        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), ENCODING);
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed: " + e.getMessage());
        }
        return null;
    }

    private static synchronized SecretKeySpec getKey() throws Exception {
        if (sKey == null) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(CryptoUtils.getSecretKey().getEncoded());
            sKey = new SecretKeySpec(digest, 0, 16, "AES");
        }
        return sKey;
    }
}

/*
 * Encrypts and decrypts strings and byte arrays with Triple DES (DESede) using one key kept in a
 * password-protected KeyStore file in the app's files directory. initialize must run first: it
 * loads that file or generates and writes a new key, then builds one encrypt and one decrypt
 * Cipher held in static fields that later calls reuse. The string methods wrap the byte methods,
 * converting text with UTF-8 and ciphertext to and from hex through StringUtils.
 * getSHADigestString does not use the key and returns a hex SHA-256 digest.
 */
package com.selrovik.wd2go.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * This class is used for encryption.
 */
public class CryptoUtils {
    /**
     * Only the algorithm is named, so cipher mode and padding come from the provider's defaults.
     */
    private static final String TRANSFORMATION = "DESede";
    private static final String KEY_ALIAS = "wdphotos";
    /**
     * Protects both the KeyStore file and the key entry inside it; generateKey and loadKeyFromFile
     * must use the same value and KEY_ALIAS or loading fails.
     */
    private static final String PASSWORD = "1 L0VE JAVA!";
    private static final String KEY_FILE_NAME = "wdphotos01.cache";
    /**
     * Static state set only inside initialize and shared by every caller; encryption and
     * decryption use these Cipher objects without locking.
     */
    private static SecretKey secretKey;     
    private static Cipher encryptCipher;                        
    private static Cipher decryptCipher;
    
    private static final String TAG = Log.getTag(CryptoUtils.class);

    /**
     *  Encryption of the given string using the DESede algorithm.
     *  
     *  @param inStr input string
     *  @return String the encryption string as hex
     *  */
    public static String encryption(String inStr) {
        // Null and empty input are returned as is before the initialization check, so they work
        // even before initialize.
        if (TextUtils.isEmpty(inStr)) return inStr;

        try {
            byte[] inBytes = inStr.getBytes(ENCODING);
            byte[] outBytes = encryption(inBytes);
            return StringUtils.toHex(outBytes);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
       
        return null;
    }

    /**
     *  Encryption of the given bytes using the DESede algorithm.
     *  
     *  @param inBytes input data
     *  @return byte[]  the encryption data
     *  */
    public static byte[] encryption(byte[] inBytes) {
        if (secretKey == null) {
            throw new RuntimeException("Uninitialize!");
        }

        if (inBytes == null) return null;

        byte[] encrypted = null;

        try {
            // encryptCipher stays null if cipher setup failed in initialize; then, as when doFinal
            // throws, the result is null rather than an exception.
            if (encryptCipher != null) {
                encrypted = encryptCipher.doFinal(inBytes);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return encrypted;
    }
    
    /**
     *  Decryption of the given hex string using the DESede algorithm.
     *  
     *  @param inStr input string
     *  @return String the decrypted string
     *  */
    public static String decryption(String inStr) {
        // Unlike encryption(String), the key check comes before the empty check, so even an empty
        // string throws before initialize.
        if (secretKey == null) {
            throw new RuntimeException("Uninitialize!");
        }

        if (TextUtils.isEmpty(inStr)) return inStr;

        try {
            // The input must be hex, as produced by encryption(String).
            byte[] inBytes = StringUtils.toBytes(inStr);
            byte[] outBytes = decryption(inBytes);
            return outBytes == null? null : new String(outBytes, ENCODING);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
       
        return null;
    }

    /**
     *  Decryption of the given bytes using the DESede algorithm.
     *  
     *  @param inBytes input data
     *  @return byte[]  the decrypted data
     *  */
    public static byte[] decryption (byte[] inBytes) {
        // No key check here; a missing decryptCipher simply yields null.
        if (inBytes == null) return null;

        byte[] decrypted = null;

        try {
            if (decryptCipher != null) {
                decrypted = decryptCipher.doFinal(inBytes);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return decrypted;
    }

    /**
     * Load or generate the secret key and initialize the ciphers.
     * 
     * @param context activity
     */
    public static synchronized void initialize(Context context) {
        // Does work only while no key is held: if loading or generation returned null, a later
        // call tries again.
        if (secretKey == null) {
            File cacheDir = context.getFilesDir();
            File keyFile = new File(cacheDir, KEY_FILE_NAME);

            if (keyFile.exists()) {
                secretKey = loadKeyFromFile(keyFile);
            } else {
                secretKey = generateKey(keyFile);
            }

            // If this fails the key is set but the ciphers may stay null, so later encryption and
            // decryption return null instead of throwing.
            try {
                encryptCipher = Cipher.getInstance(TRANSFORMATION);
                encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);

                decryptCipher = Cipher.getInstance(TRANSFORMATION);
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * @return the key initialize() loaded or generated, or null before it ran
     */
    public static SecretKey getSecretKey() {
        return secretKey;
    }

    /**
     * 
     * Generate secret key and store it in the given file.
     * 
     * @param keyFile
     * @return secretkey
     */
    private static SecretKey generateKey(File keyFile) {
        SecretKey secretKey = null;
        FileOutputStream fos = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = PASSWORD.toCharArray();
            // Loading from a null stream creates an empty KeyStore to hold the new entry.
            keyStore.load(null, password);
            
            KeyGenerator kgen = KeyGenerator.getInstance(TRANSFORMATION);
            secretKey = kgen.generateKey();

            keyStore.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(secretKey), new KeyStore.PasswordProtection(password));
            fos = new FileOutputStream(keyFile);
            keyStore.store(fos, password);
        } catch (Exception e) {
            // A key generated before a failure here is still returned, so this process can use it
            // even if the file was not written.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        
        return secretKey;
    }

    /**
     * Load the secret key from the given file.
     * 
     * @param keyFile file key
     * @return secret key
     */
    private static SecretKey loadKeyFromFile(File keyFile) {
        SecretKey secretKey = null;
        FileInputStream fis = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = PASSWORD.toCharArray();
            fis = new FileInputStream(keyFile);
            keyStore.load(fis, password);
            KeyStore.PasswordProtection keyPassword = new KeyStore.PasswordProtection(password);
            // getEntry returns null for an unknown alias, and the resulting NullPointerException
            // is caught below, giving a null key.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(KEY_ALIAS, keyPassword);
            secretKey = secretKeyEntry.getSecretKey();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        
        return secretKey;
    }

    public static String getSHADigestString(String input) {
        if (TextUtils.isEmpty(input)) return input;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            InputStream inputStream = new ByteArrayInputStream(input.getBytes(ENCODING));

            byte[] buffer = new byte[1024];
            int nRead = 0;
            // Feeding the bytes in 1024-byte chunks gives the same digest as hashing them at once.
            while ((nRead = inputStream.read(buffer)) != -1){
                digest.update(buffer, 0, nRead);
            }

            byte[] encryptData = digest.digest();
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < encryptData.length; i++){
                // Adding 0x100 and dropping the first character forces two digits per byte: 0x0a
                // becomes "10a", then "0a", so a digest gives 64 lowercase hex characters.
                sb.append(Integer.toString((encryptData[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Null signals a missing algorithm or a stream error.
        return null;
    }

    /**
     * A compile-time constant, so declaring it after the methods that use it is fine.
     */
    private static final String ENCODING = "UTF-8";
}

package com.selrovik.wd2go.util;

/**
 * The wd2go layer's name for com.selrovik.android.domain.util.AesCryptoUtils: one cipher and key
 * serve both layers, so each reads the values the other stored.
 */
public class AesCryptoUtils extends com.selrovik.android.domain.util.AesCryptoUtils {

    private AesCryptoUtils() {
    }
}

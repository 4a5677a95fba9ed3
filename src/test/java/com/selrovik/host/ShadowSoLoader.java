package com.selrovik.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shim (registered in robolectric.properties): the JVM host has no native library folder for Fresco's
 * SoLoader to scan, so its start-up scan is skipped; Fresco's Java image pipeline works without it.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, int flags) {
    }
}

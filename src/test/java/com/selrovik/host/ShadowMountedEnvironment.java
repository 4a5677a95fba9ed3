package com.selrovik.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host shim (registered in robolectric.properties): the host's shared storage is mounted, as on a phone, where
 * Robolectric reports it removed by default. A test may still change the state through setExternalStorageState.
 */
@Implements(Environment.class)
public class ShadowMountedEnvironment extends ShadowEnvironment {
    private static String sState = Environment.MEDIA_MOUNTED;

    @Implementation
    protected static String getExternalStorageState() {
        return sState;
    }

    public static void setExternalStorageState(String state) {
        sState = state;
    }

    @Resetter
    public static void reset() {
        ShadowEnvironment.reset();
        sState = Environment.MEDIA_MOUNTED;
    }
}

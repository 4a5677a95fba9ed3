/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play services, which no
 * registry here serves. The stand-ins of Play services are built into the app, so they are there
 * on every device.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

/*
 * Stand-in for com.google.android.gms.cast.CastDevice of Google Play services' cast library, which
 * no registry here serves: a receiver device as found on the network, carried in a route's extras.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;
import java.net.InetAddress;

public class CastDevice implements Serializable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mDeviceId;
    private final String mFriendlyName;
    private final InetAddress mIpAddress;

    public CastDevice(String deviceId, String friendlyName, InetAddress ipAddress) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
        mIpAddress = ipAddress;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public InetAddress getIpAddress() {
        return mIpAddress;
    }
}

/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which no
 * registry here serves: why a client could not connect.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }
}

/*
 * Stand-in for com.google.android.gms.common.api.ResultCallback of Google Play services, which no
 * registry here serves.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

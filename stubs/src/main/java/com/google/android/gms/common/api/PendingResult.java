/*
 * Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services, which no
 * registry here serves. The stand-in calls finish at once, so the result is known here; as in the
 * library, the callback gets it later on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}

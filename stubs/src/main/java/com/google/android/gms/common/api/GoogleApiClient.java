/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services, which no
 * registry here serves. The only API this app adds is Cast, so connecting means reaching the
 * stand-in receiver (com.selrovik.stub.cast.CastReceiver) of the Cast options' device; as in the
 * library, the outcome is reported later on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;
import com.selrovik.stub.cast.CastReceiver;

/**
 * Connects by finding the receiver of the Cast options' device and reports the outcome on the main
 * thread; any failure, whatever its cause, arrives as NETWORK_ERROR, where the library gives a
 * code for the actual cause.
 */
public class GoogleApiClient {
    private Cast.CastOptions mCastOptions;
    private ConnectionCallbacks mConnectionCallbacks;
    private OnConnectionFailedListener mFailedListener;
    private CastReceiver mReceiver;

    private GoogleApiClient() {
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mReceiver != null) {
                    return;
                }
                CastReceiver receiver = mCastOptions == null ? null
                        : CastReceiver.find(mCastOptions.getCastDevice());
                if (receiver != null && receiver.connect(mCastOptions.getListener())) {
                    mReceiver = receiver;
                    if (mConnectionCallbacks != null) {
                        mConnectionCallbacks.onConnected(null);
                    }
                } else if (mFailedListener != null) {
                    mFailedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                }
            }
        });
    }

    public void disconnect() {
        if (mReceiver != null) {
            mReceiver.disconnect(mCastOptions.getListener());
            mReceiver = null;
        }
    }

    public boolean isConnected() {
        return mReceiver != null;
    }

    /** Stand-in only: the receiver this client is connected to, for the Cast calls. */
    public CastReceiver getCastReceiver() {
        if (mReceiver == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return mReceiver;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            if (api == Cast.API) {
                mClient.mCastOptions = (Cast.CastOptions) options;
            }
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            // Each call returns the same client, unlike the library, which builds a new one every
            // time.
            return mClient;
        }
    }
}

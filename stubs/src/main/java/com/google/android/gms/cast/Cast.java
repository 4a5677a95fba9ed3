/*
 * Stand-in for com.google.android.gms.cast.Cast of Google Play services' cast library, which no
 * registry here serves. The calls go to the stand-in receiver (com.selrovik.stub.cast.CastReceiver)
 * the client is connected to; they throw IllegalStateException while it is not connected.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class Cast {
    public static final Api<CastOptions> API = new Api<CastOptions>();
    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public static class CastApi {
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId) {
            final Status status = client.getCastReceiver().launchApplication(applicationId);
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            return new PendingResult<Status>(client.getCastReceiver().stopApplication());
        }

        /** The stand-in receiver reports no receiver status, so this only checks the connection. */
        public void requestStatus(GoogleApiClient client) {
            client.getCastReceiver();
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) {
            client.getCastReceiver().setMessageReceivedCallbacks(namespace, callbacks);
        }

        /**
         * Here the receiver handles the message at once, inside this call, unlike Play services,
         * which sends it asynchronously.
         */
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace,
                String message) {
            return new PendingResult<Status>(client.getCastReceiver().onMessage(namespace, message));
        }

        public void setVolume(GoogleApiClient client, double volume) {
            client.getCastReceiver().setVolume(volume);
        }

        public double getVolume(GoogleApiClient client) {
            return client.getCastReceiver().getVolume();
        }
    }

    public static final class CastOptions {
        private final CastDevice mCastDevice;
        private final Listener mListener;

        private CastOptions(CastDevice castDevice, Listener listener) {
            mCastDevice = castDevice;
            mListener = listener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        /** Stand-in only: the device the client connects to. */
        public CastDevice getCastDevice() {
            return mCastDevice;
        }

        /** Stand-in only: told when the receiver application goes away. */
        public Listener getListener() {
            return mListener;
        }

        public static final class Builder {
            private final CastDevice mCastDevice;
            private final Listener mListener;

            private Builder(CastDevice castDevice, Listener listener) {
                mCastDevice = castDevice;
                mListener = listener;
            }

            public CastOptions build() {
                return new CastOptions(mCastDevice, mListener);
            }
        }
    }

    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface ApplicationConnectionResult extends Result {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}

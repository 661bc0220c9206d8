// Stand-in for Google Play services' GoogleApiClient (a sign-in service, not served by any
// registry here): connect() connects and answers on the main looper, as the real client answers
// later, unless a test has set the next failure.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Set by a test: the next connect() fails with this result instead of connecting. */
    public static ConnectionResult nextConnectionFailure;

    private ConnectionCallbacks connectionCallbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connecting;
    private boolean connected;

    public void connect() {
        if (connecting || connected)
            return;
        connecting = true;
        final ConnectionResult failure = nextConnectionFailure;
        nextConnectionFailure = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                connected = failure == null;
                if (failure != null)
                    failedListener.onConnectionFailed(failure);
                else
                    connectionCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        /**
         * Only the last callbacks given are kept, unlike the real builder, which registers each
         * one.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        /**
         * The API, scope and popup view are ignored here; the real builder requires at least one
         * added API and requests the scopes.
         */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder setViewForPopups(View view) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}

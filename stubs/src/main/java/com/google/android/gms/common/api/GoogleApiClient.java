// Stand-in for Google Play services' GoogleApiClient with the Play Games sign-in service behind it:
// connect succeeds only when a test (or host) has signed a player in with Games.signIn; otherwise
// it fails with SIGN_IN_REQUIRED and a resolution that opens the sign-in screen. Answers are posted
// on the client's handler (the main looper when none is set).
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    /** Action of the sign-in screen that a SIGN_IN_REQUIRED resolution starts. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private Handler mHandler;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setHandler(Handler handler) {
            mHandler = handler;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mHandler != null ? mHandler : new Handler(Looper.getMainLooper()),
                    mCallbacks, mFailedListeners);
        }
    }

    private final Handler mHandler;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private volatile boolean mConnecting;
    private volatile boolean mConnected;

    private GoogleApiClient(Handler handler, List<ConnectionCallbacks> callbacks,
            List<OnConnectionFailedListener> failedListeners) {
        mHandler = handler;
        mCallbacks = callbacks;
        mFailedListeners = failedListeners;
    }

    /** Connecting until the posted answer runs; a disconnect before then drops the answer. */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(() -> {
            if (!mConnecting) {
                return;
            }
            mConnecting = false;
            if (Games.signedInPlayer() != null) {
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            } else {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        new Intent(ACTION_SIGN_IN));
                for (OnConnectionFailedListener listener : mFailedListeners) {
                    listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}

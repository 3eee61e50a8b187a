// Stand-in for Google Play services' GoogleApiClient (the Play services app is a host program):
// a client that connects while the game is started and disconnects when it stops. Sign-in takes
// the device's Google account; without one the connection fails with SIGN_IN_REQUIRED, resolved
// by the account chooser. Callbacks come at once, on the caller's thread.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final String ACCOUNT_TYPE = "com.google";
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.add(listener);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    public void connect() {
        if (connected)
            return;
        if (AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0) {
            connected = true;
            for (ConnectionCallbacks listener : new ArrayList<>(callbacks))
                listener.onConnected(null);
            return;
        }
        Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, null, null, null, null);
        ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE));
        for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners))
            listener.onConnectionFailed(result);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}

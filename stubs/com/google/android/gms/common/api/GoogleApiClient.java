/*
 * Stand-in for Play Services' GoogleApiClient (it runs inside Play Services on a device). connect()
 * connects, on the main thread, when the device's AccountManager has a Google account: the default
 * one (else the first), unless the default account was cleared, in which case the user must choose
 * again (a failure whose resolution is AccountChooserActivity, which sets the chosen account as the
 * default). With no Google account it fails without resolution.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    /** Preferences (of the stand-in): the default account is cleared; the default account's name. */
    static final String PREFS = "gms_stand_in";
    static final String KEY_CLEARED = "default_account_cleared";
    static final String KEY_DEFAULT = "default_account";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private String accountName;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = builder.callbacks;
        this.failedListeners = builder.failedListeners;
    }

    public void connect() {
        connecting = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                ConnectionResult failure = null;
                if (accounts.length == 0) {
                    failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
                } else if (prefs.getBoolean(KEY_CLEARED, false)) {
                    failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(context, AccountChooserActivity.class));
                }
                if (failure != null) {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(failure);
                    }
                    return;
                }
                accountName = accounts[0].name;
                for (Account account : accounts) {
                    if (account.name.equals(prefs.getString(KEY_DEFAULT, null))) {
                        accountName = account.name;
                    }
                }
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        accountName = null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    String getAccountName() {
        return accountName;
    }

    Context getContext() {
        return context;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    /** What Plus's account API does to the client's state. */
    public static final class Accounts {
        private Accounts() {
        }

        public static String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        public static void setDefaultAccountCleared(GoogleApiClient client, boolean cleared) {
            client.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CLEARED, cleared).apply();
        }

        /** The account chosen on the device becomes the default: the next connect uses it. */
        static void setDefaultAccount(Context context, String name) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_DEFAULT, name).putBoolean(KEY_CLEARED, false).apply();
        }
    }
}

// Stand-in for Google+ sign-in (com.google.android.gms.plus.PlusClient), which no registry serves.
// connect() reports, on the main thread, a failure when Play services are unavailable
// (ConnectionResult code from GooglePlayServicesUtil) or when the device has no Google account
// (SIGN_IN_REQUIRED, no resolution); otherwise it connects with the first Google account.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Connecting here asks the user nothing and gets no authorization, so being connected only means a
 * Google account exists on the device, unlike the Play services client, which signs the user in
 * and may need a resolution to do so.
 */
public final class PlusClient {
    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accountName;

    private PlusClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public void connect() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Account[] accounts = null;
        if (status == ConnectionResult.SUCCESS) {
            accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length == 0) {
                status = ConnectionResult.SIGN_IN_REQUIRED;
            }
        }
        final int result = status;
        final String name = result == ConnectionResult.SUCCESS ? accounts[0].name : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result == ConnectionResult.SUCCESS) {
                    accountName = name;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(result));
                }
            }
        });
    }

    public void disconnect() {
        accountName = null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public String getAccountName() {
        return accountName;
    }

    public static class Builder {
        private final Context context;
        private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder setScopes(String... scopes) {
            // The scopes matter only to the token request, which the app makes itself.
            return this;
        }

        public PlusClient build() {
            return new PlusClient(this);
        }
    }
}

/*
 * Base login screen that supports username and password login, registration, and sign-in through
 * Facebook, Twitter and Google+. Each path produces credentials or a token and passes them to an
 * API call object, together with the Intents from getLaunchIntents(). Google+ connects through
 * PlusClient, and onConnected then fetches an OAuth token on a worker thread. Twitter returns its
 * result through onActivityResult under request code 9001 (Twitter app) or 8999 (in-app login).
 * Request codes not handled here are forwarded to the active Facebook Session.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.quavilin.R;
import com.quavilin.api.BasicRegisterCall;
import com.quavilin.api.FacebookRegisterCall;
import com.quavilin.api.GooglePlusRegisterCall;
import com.quavilin.api.LoginCall;
import com.quavilin.api.TwitterRegisterCall;
import com.quavilin.utils.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import twitter4j.auth.AccessToken;

public abstract class AbsLoginActivity extends QuavilinActivity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = AbsLoginActivity.class.getSimpleName();
    /**
     * These scopes serve twice: they configure PlusClient and they build the "oauth2:" token scope
     * string in onConnected.
     */
    protected static final String[] SCOPES =
            { "profile", "https://www.googleapis.com/auth/userinfo.email", "https://www.googleapis.com/auth/userinfo.profile" };

    protected PlusClient mPlusClient;

    // Gives an email RegEx pattern
    protected final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + //1-256 word, point, underscore, percent, hyphen or plus chars
                    "\\@" + //@ char
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + //first character: word or number char, then 0-64 word, number or hyphen(-)
                    "(" +
                    "\\." + //.
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"); //previous clause can occur one or more times


    /**
     * Returning false stops the system search from launching on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity acts as both the connection callback and the failure listener, so connect()
        // leads to onConnected or onConnectionFailed.
        mPlusClient = new PlusClient.Builder(this, this, this).setScopes(SCOPES).build();
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        // The register call is created here on the UI thread, before the worker thread starts, and
        // is run later through runOnUiThread.
        final GooglePlusRegisterCall registerCall = new GooglePlusRegisterCall(this, getLaunchIntents());
        final AbsLoginActivity activity = this;
        // GoogleAuthUtil.getToken blocks and must not run on the main thread, so the token fetch
        // happens in a new thread. mPlusClient is accessed from that thread.
        new Thread(new Runnable(){
            public final void run() {
                String accountName = mPlusClient.getAccountName();
                try {
                    final String token = GoogleAuthUtil.getToken(AbsLoginActivity.this,
                            accountName,
                            "oauth2:" + TextUtils.join(" ", SCOPES));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            registerCall.executeInParallel("token", token);
                        }
                    });
                    // Disconnecting after success as well means onGooglePlus reconnects, and
                    // fetches a fresh token, on the next tap.
                    mPlusClient.disconnect();
                } catch(final IOException | GoogleAuthException e) {
                    Log.w(TAG, "G+ problem happened", e);
                    // Disconnecting after a failure lets a later Google+ tap try again.
                    mPlusClient.disconnect();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } }).start();
    }

    @Override
    public final void onDisconnected() {
        // Nothing to do
    }

    /**
     * When there is no resolution, nothing happens and the user stays on the login screen.
     */
    public final void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                // The resolution result returns with code 9000, and onActivityResult reconnects
                // only on RESULT_OK. If the resolution Intent cannot be sent, the code reconnects
                // at once instead.
                result.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                mPlusClient.connect();
            }
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Cases 9000 and 9001 return early. Case 8999 uses break, so its result is also passed to
        // the Facebook session below, as are all codes not listed here.
        switch(requestCode) {
            case 9000:
                if(responseCode == RESULT_OK) {
                    mPlusClient.connect();
                }
                return;
            case 8999:
                if(responseCode == RESULT_OK) {
                    // On RESULT_OK this relies on TwitterLoginActivity returning an AccessToken
                    // under the TOKEN key.
                    AccessToken twitterToken = (AccessToken) intent.
                            getSerializableExtra("com.quavilin.twitter_login.TOKEN");
                    doTwitterAuth(twitterToken.getToken(), twitterToken.getTokenSecret());
                } else if(responseCode == TwitterLoginActivity.RESULT_ERROR) {
                    Crashlytics.log(android.util.Log.WARN, TAG, "Unable to login. Error: " + intent.getStringExtra("com.quavilin.twitter_login.ERROR"));
                } else {
                    Crashlytics.log(android.util.Log.DEBUG, TAG, "Twitter login was canceled");
                }
                break;
            case 9001:
                // A null Intent from the Twitter app is treated as a cancel. Without the "tk" and
                // "ts" extras the code cannot build the token and secret, so it shows a generic
                // error.
                if(intent != null) {
                    Crashlytics.log(android.util.Log.DEBUG, TAG, "Got result from twitter " + intent);
                    if (intent.hasExtra("tk") && intent.hasExtra("ts")) {
                        doTwitterAuth(intent.getStringExtra("tk"), intent.getStringExtra("ts"));
                    } else {
                        Crashlytics.log(android.util.Log.WARN, TAG, "Missing token or secret for twitter oauth " + intent.getExtras());
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Crashlytics.log(android.util.Log.DEBUG, TAG, "Twitter auth was cancelled");
                }
                return;
        }
        // Facebook login results arrive here and must be handed to the active Session so the
        // session can finish opening.
        Session session = Session.getActiveSession();
        if(session != null) {
            session.onActivityResult(this, requestCode, responseCode, intent);
        }
    }

    protected final void doFBAuth(String fbToken) {
        new FacebookRegisterCall(this, getLaunchIntents()).executeInParallel("fbtoken", fbToken);
    }
    
    protected final void doRegister(String username, String password, String email) {
        new BasicRegisterCall(this, getLaunchIntents()).
                executeInParallel("username", username, "email", email, "password", password);
    }

    private void doTwitterAuth(String token, String secret) {
        new TwitterRegisterCall(this, getLaunchIntents())
                .executeInParallel("twtoken", token, "twsecret", secret);
    }

    protected final void doLogin(String username, String password) {
        // Reset errors.
        ((EditText) getView(R.id.auth_username)).setError(null);
        ((EditText) getView(R.id.password)).setError(null);
        new LoginCall(this, getLaunchIntents()).executeInParallel("username", username, "password", password);
    }

    public void onTwitter(View v) {
        try {
            // Uses the installed Twitter app's authorize screen, passing the consumer key and
            // secret. The reply comes back as code 9001 with "tk" and "ts" extras.
            if(isAppInstalled("com.twitter.android")) {
                startActivityForResult(
                        new Intent().setClassName("com.twitter.android", "com.twitter.android.AuthorizeAppActivity").
                                putExtra("ck", getString(R.string.tw_consumer_key)).
                                putExtra("cs", getString(R.string.tw_consumer_secret)),
                        9001);
                return;
            }
        } catch(Throwable e) {
            // A missing app, or any error thrown while launching it, falls through to the in-app
            // login screen with code 8999.
            Log.w(TAG, "Unable to open app-based authentication", e);
        }
        startActivityForResult(new Intent(this, TwitterLoginActivity.class), 8999);
    }

    public void onFb(final View v) {
        FacebookActivity.openActiveSession(this, new Session.OpenRequest(this).
                setPermissions(Arrays.asList(getResources().getStringArray(R.array.permissions))).
                setCallback(new Session.StatusCallback() {
                    public final void call(Session session, SessionState state, Exception e) {
                        if(session.isOpened()) {
                            doFBAuth(Session.getActiveSession().getAccessToken());
                        }
                    }
                }));
    }

    public void onGooglePlus(View v) {
        // A client that is already connected is not reconnected, so a tap during a pending
        // connection does nothing. The token flow restarts only after onConnected has disconnected
        // the client.
        if(!mPlusClient.isConnected()) {
            mPlusClient.connect();
        }
    }

    /**
     * Every login and register call receives these Intents.
     */
    protected abstract List<Intent> getLaunchIntents();

    public abstract void showProgress();
    public abstract void hideProgress();
}

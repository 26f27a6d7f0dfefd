/*
 * Signs in through Facebook, Twitter and Google+ by supplying each provider's token where the
 * provider would. SignInActivity then registers with the server, and the tests check UserUtil's
 * provider flag and a MainActivity intent with REGISTERED set. Facebook's token goes into an
 * active Session before the button is pressed. Twitter's comes back as the result of
 * TwitterLoginActivity, and Google's goes straight to GooglePlusRegisterCall. The failing Google
 * case instead installs Play packages and a Google account with no token service to bind, so each
 * tap ends in the unknown_error toast.
 */
package com.quavilin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.api.GooglePlusRegisterCall;
import com.quavilin.utils.UserUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import twitter4j.auth.AccessToken;

/**
 * Facebook, Twitter and Google+ sign-in from the provider's token on: the test hands the token in
 * where the provider would, and the app signs in with it at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Rule
    public final TestServer server = new TestServer();

    /** Facebook's own login has run and left its token, as the SDK keeps it; the screen's button then signs in. */
    static SignInActivity signInWithFacebook(String token) throws Exception {
        // Opens an active Session from an existing token with two permissions, so the Facebook
        // button has a token to send to the server. SessionTest reuses this helper too.
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                com.facebook.AccessToken.createFromExistingAccessToken(token, null, null,
                        AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("public_profile", "email")), null);
        final SignInActivity signIn = LoginTest.fromLogin(R.id.sign_in_button, SignInActivity.class);
        signIn.findViewById(R.id.facebook_button).performClick();
        // The screen finishes only once registration with the server has succeeded.
        TestServer.idleUntil(signIn::isFinishing);
        return signIn;
    }

    /** The new account's main screen, which offers the guided tour. */
    private static void assertRegistered(Activity signIn) {
        // The most recent start, which after a successful sign-in is Main.
        final Intent main = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("com.quavilin.main_activity.REGISTERED", false));
    }

    @Test
    public void facebookTokenSignsInAFacebookUser() throws Exception {
        final SignInActivity signIn = signInWithFacebook("facebook-token-1");

        assertTrue(UserUtil.isFbUser());
        assertRegistered(signIn);
    }

    @Test
    public void twitterLoginResultSignsInATwitterUser() throws Exception {
        final SignInActivity signIn = LoginTest.fromLogin(R.id.sign_in_button, SignInActivity.class);
        signIn.findViewById(R.id.twitter_button).performClick();
        // The Twitter button starts TwitterLoginActivity for a result, and the request is answered
        // below with the same intent.
        final ShadowActivity.IntentForResult login = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(TwitterLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // RESULT_OK with an AccessToken under the TOKEN extra is what the screen reads to carry on
        // signing in.
        shadowOf(signIn).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.quavilin.twitter_login.TOKEN", new AccessToken("1234-twitter-token", "twitter-secret")));
        TestServer.idleUntil(signIn::isFinishing);

        assertTrue(UserUtil.isTwitterUser());
        assertRegistered(signIn);
    }

    @Test
    public void aFailedGoogleTokenLetsTheButtonTryAgain() throws Exception {
        // Play services (signed as Google signs it) and a Google account, but no token service to bind to
        final Application app = RuntimeEnvironment.getApplication();
        // Reflection reads the first byte array from a static table in a Play services class. Both
        // installed packages below are signed with those bytes.
        final Field certs = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
        certs.setAccessible(true);
        final Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        final byte[] google = (byte[]) bytes.invoke(((Object[]) certs.get(null))[0]);
        // The store and Play services packages are installed as enabled apps.
        for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
            final PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 8487000;
            info.signatures = new Signature[]{new Signature(google)};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // A com.google account gives the Google button an account to ask a token for.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana@gmail.com", "com.google"));
        // Binding the GetToken component fails, so fetching the token fails.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken"));

        final SignInActivity signIn = LoginTest.fromLogin(R.id.sign_in_button, SignInActivity.class);
        // The second tap shows the button still works after a failure. Each tap waits until the
        // toast count equals its number, 1 then 2.
        for (int tap = 1; tap <= 2; tap++) {
            // An effectively final copy of the loop counter, for the lambda.
            final int taps = tap;
            signIn.findViewById(R.id.google_plus_button).performClick();
            TestServer.idleUntil(() -> ShadowToast.shownToastCount() == taps);
            assertEquals(signIn.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void googleTokenSignsInAGoogleUser() throws Exception {
        final SignInActivity signIn = LoginTest.fromLogin(R.id.sign_in_button, SignInActivity.class);
        // what onConnected does with the token GoogleAuthUtil hands it
        new GooglePlusRegisterCall(signIn, signIn.getLaunchIntents()).executeInParallel("token", "google-token-1");
        TestServer.idleUntil(signIn::isFinishing);

        assertTrue(UserUtil.getUser().isGoogleUser());
        assertRegistered(signIn);
    }
}

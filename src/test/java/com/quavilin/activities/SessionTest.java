/*
 * Covers the signed-in user across a process restart, MainActivity logging that user in again,
 * sign-out from the side menu, and a signed call made just before sign-out. Each test seeds a user
 * in one of three ways: TestServer.signIn, SocialSignInTest's Facebook flow, or UserUtil.setUser.
 * It then starts LandingActivity or MainActivity and waits with TestServer.idleUntil on the
 * outcome. That outcome is a new User object, the screen finishing or a log line. One test swaps
 * the StubServer's user/login.json handler through reflection to shape the server's answer.
 */
package com.quavilin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListFragment;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.User;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.UserUtil;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The signed-in user kept across a restart and refreshed by MainActivity, and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * dan is stored as the user, and the USER extra opens Main as a signed-in screen.
     */
    private static MainActivity signedInMain() throws Exception {
        TestServer.signIn("dan");
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("com.quavilin.main_activity.USER", true)).setup().get();
    }

    @Test
    public void theStoredUserSurvivesARestartAndMainLogsItInAgain() throws Exception {
        SocialSignInTest.signInWithFacebook("facebook-token-2");
        final User signedIn = UserUtil.getUser();

        // The user must come back from the stored preferences alone after the restart.
        TestServer.restartProcess();
        // read back from the preferences, as Quavilin.onCreate does at the start
        final User restored = UserUtil.getUser();
        assertEquals(signedIn, restored);

        final MainActivity main = TestServer.next(
                Robolectric.buildActivity(LandingActivity.class).setup().get(), MainActivity.class);
        // Main's fresh login leaves UserUtil with a new User object, so the wait compares
        // references. The asserts then check that the uuid and the Facebook flag are unchanged.
        TestServer.idleUntil(() -> UserUtil.getUser() != restored);
        assertEquals(signedIn.getUuid(), UserUtil.getUUID());
        assertTrue(UserUtil.isFbUser());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aStoredUserTheServerRefusesIsSignedOut() throws Exception {
        // A user the server never created, so Main's login with it is refused.
        UserUtil.setUser(new JSONObject().put("uuid", "3d0c5bd2-unknown").put("token", "5f0e7d0e9c1b4a2f8e6d3c2b1a0f9e8d")
                .put("username", "gone").put("password", "an old secret"));

        final MainActivity main = TestServer.next(
                Robolectric.buildActivity(LandingActivity.class).setup().get(), MainActivity.class);
        // A refused login finishes Main, shows login_failed, clears the user and starts Landing
        // again.
        TestServer.idleUntil(main::isFinishing);

        assertTrue(ShadowToast.showedToast(main.getString(R.string.login_failed)));
        assertFalse(UserUtil.isUserLoaded());
        TestServer.next(main, LandingActivity.class);
    }

    @Test
    public void aLoginAnswerWithoutItsUserKeepsMainAndTheStoredUser() throws Exception {
        TestServer.signIn("dan");
        final User stored = UserUtil.getUser();
        // Reads StubServer's private static route table and swaps the login handler for one that
        // answers code 0 with no user field.
        final Map<String, StubServer.Handler> routes = ReflectionHelpers.getStaticField(StubServer.class, "routes");
        routes.put("user/login.json",
                request -> new ObjectMapper().createObjectNode().put("code", 0).put("message", "Welcome back"));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the screen staying open, the "User object is null" log line is the only sign that
        // Main handled the answer.
        TestServer.idleUntil(() -> ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("User object is null")));

        assertFalse(main.isFinishing());
        assertEquals(stored, UserUtil.getUser());
    }

    @Test
    public void signingOutFromTheMenuReturnsToLogin() throws Exception {
        final MainActivity main = signedInMain();
        final ListFragment menu = (ListFragment) main.getFragmentManager().findFragmentByTag("menu");
        // Item 5 of the side menu list is the sign-out entry.
        menu.getListView().performItemClick(null, 5, 5);

        assertFalse(UserUtil.isUserLoaded());
        // Sign-out also removes the "user" preference, so a restart would not bring the user back.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("user"));
        // Main starts Landing, which in turn goes to LoginActivity.
        TestServer.next(TestServer.next(main, LandingActivity.class), LoginActivity.class);
    }

    @Test
    public void aCallMadeJustBeforeSignOutGoesOutSigned() throws Exception {
        final MainActivity main = signedInMain();
        // A one-element array lets the anonymous callback hand its result out.
        final Result[] answer = new Result[1];
        // GCMReceiver.unregister's call, made at sign-out before the user is cleared
        final SignedCall unregister = new SignedCall("android/unregister.json", "POST") {
            @Override
            protected void safeOnPostExecute(Result result) {
                answer[0] = result;
            }
        };
        // The call is created while signed in and executed only after logout. The assert expects
        // the server's code 0, meaning the call still went out signed.
        UserUtil.logout(main, null);
        unregister.executeInParallel("registration_id", "device-1");
        TestServer.idleUntil(() -> answer[0] != null);

        // The result's text is the failure message, so a refusal shows the server's answer.
        assertEquals(answer[0].toString(), 0, answer[0].optInt("code", -1));
    }
}

package com.quavilin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.quavilin.api.QuavilinApi;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.UserUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * The stand-in API server for one test, on a free port, with the app pointed at it; and the steps
 * that tests share: joining users, signing one in, following screens, waiting for background work.
 */
public class TestServer extends ExternalResource {

    @Override
    protected void before() throws Exception {
        // LocalBroadcastManager keeps one instance, with the receivers of earlier tests' screens, per JVM
        final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        restartProcess();
        System.setProperty("quavilin.api.url", "http://127.0.0.1:" + StubServer.start(0) + "/v1/");
    }

    @Override
    protected void after() {
        StubServer.stop();
        System.clearProperty("quavilin.api.url");
    }

    /** Forgets what the app's process holds in memory (the signed-in user, the Facebook session), as a new process would. */
    public static void restartProcess() throws Exception {
        final Field user = UserUtil.class.getDeclaredField("user");
        user.setAccessible(true);
        user.set(null, null);
        Session.setActiveSession(null);
    }

    /** Joins a user through user/join.json, password "pass-<username>"; returns the reply's user. */
    public static JSONObject join(String username) throws Exception {
        final Result joined = QuavilinApi.call("user/join.json", "POST", QuavilinApi.toNameValueList(0,
                "username", username, "email", username + "@example.com", "password", "pass-" + username), 0);
        assertEquals(joined.toString(), 0, joined.optInt("code", -1));
        return joined.getJSONObject("user");
    }

    /** Joins a user and stores it as the app's signed-in user, as RegisterCall does. */
    public static JSONObject signIn(String username) throws Exception {
        final JSONObject user = join(username);
        UserUtil.setUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds, letting background work (real HTTP) finish. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
            SystemClock.sleep(20);
        }
    }

    /** Starts the activity that the screen started last, as Android would. */
    public static <T extends Activity> T next(Activity screen, Class<T> expected) {
        final Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The texts shown on the screen, depth first. */
    public static List<String> texts(Activity screen) {
        final List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

package com.quavilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavilin.activities.LandingActivity;
import com.quavilin.activities.LoginActivity;
import com.quavilin.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the stand-in server runs, LandingActivity is launched as the launcher would,
 * and each screen it hands on to is started in turn. Prints the screen reached and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void startServer() throws Exception {
        System.setProperty("quavilin.api.url", "http://127.0.0.1:" + StubServer.start(0) + "/v1/");
    }

    @After
    public void stopServer() {
        StubServer.stop();
        System.clearProperty("quavilin.api.url");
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

    @Test
    public void withNoStoredUserTheAppReachesLogin() throws Exception {
        Activity screen = Robolectric.buildActivity(LandingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        final List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }

        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.sign_in)));
    }
}

/*
 * Launches LandingActivity with a launcher intent against the stub server, then follows each
 * activity a screen starts until one starts none. The last screen reached is printed with its
 * visible texts, and it must be LoginActivity showing the sign-in text.
 */
package com.quavilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quavilin.activities.LandingActivity;
import com.quavilin.activities.LoginActivity;

import java.util.List;

import org.junit.Rule;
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

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void withNoStoredUserTheAppReachesLogin() throws Exception {
        Activity screen = Robolectric.buildActivity(LandingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next;
        // Each pass starts the activity that the current screen requested; the loop ends when a
        // screen starts nothing.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
            // Running queued main-thread work lets the new screen request its own next activity
            // before the loop checks again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        final List<String> texts = TestServer.texts(screen);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }

        assertEquals(LoginActivity.class, screen.getClass());
        // The list of texts is the failure message, so a failed run shows what the screen did
        // display.
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.sign_in)));
    }
}

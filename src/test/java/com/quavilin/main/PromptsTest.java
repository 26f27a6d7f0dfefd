/*
 * Drives the about and feedback screens and the prompts shown on the main screen under
 * Robolectric, against the stub backend of the TestServer rule. The rate-prompt tests first call
 * appStart three times to replay the request of three earlier starts, then build MainActivity and
 * find the dialog fragment by its tag. The helper answer clicks a dialog button and drains the
 * main looper, so the click's effects land before the asserts. Two tests call
 * checkActivities(true), which makes Robolectric refuse intents that no installed activity
 * resolves; this models a device without a mail or store app.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.FeedbackActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.MyLoopActivity;
import com.quavilin.activities.StaticPages;
import com.quavilin.api.SignedCall;
import com.quavilin.migration.Result;
import com.quavilin.utils.UserUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * About, feedback, and the rate and guided-tour prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    @Rule
    public final TestServer server = new TestServer();

    /** What the app sends at each start with a signed-in user (Quavilin.onCreate). */
    private static void appStart() throws Exception {
        // The anonymous subclass only supplies an empty safeOnPostExecute, because the test reads
        // the result through get instead of a callback.
        final SignedCall call = new SignedCall("android/subscribed.json", "GET") {
            @Override
            protected void safeOnPostExecute(Result result) {
            }
        };
        // executeInParallel starts the call, and get blocks for up to ten seconds. appStart
        // therefore returns only after the request has finished, and it throws if the request
        // times out.
        call.executeInParallel();
        call.get(10, TimeUnit.SECONDS);
    }

    /**
     * The cast means this only works for dialog fragments that build a framework AlertDialog.
     * Idling the main looper after the click runs whatever the button handler posted.
     */
    private static void answer(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutShowsItsPageAndFeedbackWritesAMail() throws Exception {
        TestServer.signIn("ana");
        final StaticPages about = Robolectric.buildActivity(StaticPages.class).setup().get();
        // The content text must begin with the page's title, which shows that the about page, not
        // some other static page, was loaded.
        assertTrue(((TextView) about.findViewById(R.id.content)).getText().toString().startsWith("About"));

        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) feedback.findViewById(R.id.feedback)).setText("Love it & more");
        // Sends through the options-menu handler directly with a fake item, so no menu has to be
        // inflated.
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_feedback_send));
        final Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data URI must begin with the fixed recipient and subject, with the body coming last.
        assertTrue(mail.getDataString().startsWith("mailto:feedback@company.example?subject=Feedback&body="));
        // Takes everything after "&body=" (6 characters, hence the +6) and URL-decodes it. The
        // ampersand typed into the feedback then comes back literally instead of having split the
        // query.
        final String body = Uri.decode(mail.getDataString().substring(mail.getDataString().indexOf("&body=") + 6));
        assertTrue(body.startsWith("Love it & more"));
        // The mail body also carries the signed-in user's UUID after the typed text.
        assertTrue(body.contains("UUID: " + UserUtil.getUUID()));
        // The screen closes itself once the mail intent was started.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackStaysOpenWhenNoEmailAppIsInstalled() throws Exception {
        TestServer.signIn("ana");
        // From here on, starting an intent that no installed activity resolves fails. The test
        // expects the screen to stay open and keep the typed text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) feedback.findViewById(R.id.feedback)).setText("Love it");
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_feedback_send));

        assertFalse(feedback.isFinishing());
        assertEquals("Love it", ((TextView) feedback.findViewById(R.id.feedback)).getText().toString());
    }

    @Test
    public void theRatePromptOpensTheStore() throws Exception {
        TestServer.signIn("ana");
        // Three replayed starts come before the main screen is built, which is when the rate
        // prompt is expected.
        appStart();
        appStart();
        appStart();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.idleUntil(() -> main.getFragmentManager().findFragmentByTag("RateDialog") != null);
        // Discards the first started activity, which the inline note identifies as the invite
        // prompt, so the next read gets the intent from the rate answer.
        shadowOf(main).getNextStartedActivity(); // the invite prompt

        answer((DialogFragment) main.getFragmentManager().findFragmentByTag("RateDialog"), DialogInterface.BUTTON_POSITIVE);
        // A positive answer must open the store page for the app's own package.
        assertEquals("market://details?id=com.quavilin", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theRatePromptWithoutAStoreSendsTheAnswer() throws Exception {
        TestServer.signIn("ana");
        appStart();
        appStart();
        appStart();
        // With no store to open, the positive answer still has to be handled; the test waits for
        // the dialog fragment to go away.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.idleUntil(() -> main.getFragmentManager().findFragmentByTag("RateDialog") != null);

        answer((DialogFragment) main.getFragmentManager().findFragmentByTag("RateDialog"), DialogInterface.BUTTON_POSITIVE);
        TestServer.idleUntil(() -> main.getFragmentManager().findFragmentByTag("RateDialog") == null);
    }

    @Test
    public void aNewUserIsOfferedTheGuidedTour() throws Exception {
        TestServer.signIn("ana");
        // The REGISTERED extra is what makes the main screen offer the guided tour under the
        // fragment tag "guide".
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("com.quavilin.main_activity.REGISTERED", true)).setup().get();
        answer((DialogFragment) main.getFragmentManager().findFragmentByTag("guide"), DialogInterface.BUTTON_POSITIVE);
        final Intent tour = shadowOf(main).getNextStartedActivity();
        assertEquals(MyLoopActivity.class.getName(), tour.getComponent().getClassName());
        // The tour starts the loop screen in guide mode, marked by the GUIDE extra.
        assertTrue(tour.getBooleanExtra("com.quavilin.GUIDE", false));

        // A separate main screen built with GUIDE_FINISHED must show the end-of-guide note.
        final MainActivity finished = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("com.quavilin.main_activity.GUIDE_FINISHED", true)).setup().get();
        assertEquals(View.VISIBLE, finished.findViewById(R.id.guided_toast).getVisibility());
        finished.findViewById(R.id.guided_toast).performClick();
        // Clicking the note hides it; the wait allows for the hiding to happen after the click
        // rather than at once.
        TestServer.idleUntil(() -> finished.findViewById(R.id.guided_toast).getVisibility() == View.GONE);
    }
}

/*
 * Drives the login flows in Robolectric against the local server that the TestServer rule
 * provides. It covers landing and web-link routing, sign up, sign in with a right or a wrong
 * password, the password reminder and preview mode. The helpers start LoginActivity, tap one of
 * its buttons and take the screen it opens with TestServer.next, then fill fields by id and tap
 * the form's own button. Server replies arrive later, so each step waits with TestServer.idleUntil
 * on something visible before asserting. That can be the screen finishing, a field error or a
 * toast. The asserts then check UserUtil's stored user or the intents the screen started.
 */
package com.quavilin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Launch routing, sign up, sign in and preview, from the login screen on against the stand-in
 * server; and the server's answers the forms act on (username taken, wrong password).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final TestServer server = new TestServer();

    /** Every activity the screen started, in the order they were started. */
    static List<Intent> started(Activity screen) {
        // Draining the shadow's queue also empties it, so a later getNextStartedActivity on the
        // same screen returns null.
        final List<Intent> intents = new ArrayList<>();
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            // getNextStartedActivity hands back the most recent start first, so each intent is put
            // at the front. For example, starts of Main then User come back as User, Main and end
            // up as [Main, User]. If nothing was started, the list is empty.
            intents.add(0, next);
        }
        return intents;
    }

    /**
     * setup() takes LoginActivity through create, start and resume before the click.
     * TestServer.next returns the screen the click started, as the requested class;
     * SocialSignInTest reuses this helper.
     */
    static <T extends Activity> T fromLogin(int button, Class<T> screen) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(button).performClick();
        return TestServer.next(login, screen);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Does not wait for the server. Callers idle on the outcome they expect, because success
     * finishes the screen while a wrong password leaves it open.
     */
    private static SignInActivity signInAs(String username, String password) {
        final SignInActivity signIn = fromLogin(R.id.sign_in_button, SignInActivity.class);
        type(signIn, R.id.auth_username, username);
        type(signIn, R.id.password, password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        return signIn;
    }

    @Test
    public void landingStacksTheTargetOverMainWhenAUserIsStored() throws Exception {
        // A stored user is what lets LandingActivity route on to Main and the target instead of to
        // login.
        TestServer.signIn("lia");
        final Intent target = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);

        // The target travels in the landing ACTIVITY extra. Landing starts Main first and the
        // target over it, which the start-ordered list shows as two entries.
        final List<Intent> intents = started(Robolectric.buildActivity(LandingActivity.class,
                new Intent().putExtra("com.quavilin.landing.ACTIVITY", target)).setup().get());

        assertEquals(2, intents.size());
        assertEquals(MainActivity.class.getName(), intents.get(0).getComponent().getClassName());
        assertEquals(UserActivity.class.getName(), intents.get(1).getComponent().getClassName());
    }

    @Test
    public void webLinkOpensTheVideoOverMainInPreview() {
        // The digits at the start of the last path segment, 42 here, become the VIDEO_ID extra.
        // The Main under the video carries the PREVIEW flag.
        final List<Intent> intents = started(Robolectric.buildActivity(LandingHttpActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videoapp.example/video/42-a-day-out"))).setup().get());

        assertEquals(2, intents.size());
        assertTrue(intents.get(0).getBooleanExtra("com.quavilin.main_activity.PREVIEW", false));
        assertEquals(MainActivity.class.getName(), intents.get(0).getComponent().getClassName());
        assertEquals(VideoInfoActivity.class.getName(), intents.get(1).getComponent().getClassName());
        assertEquals(42, intents.get(1).getIntExtra("com.quavilin.video_activity.VIDEO_ID", 0));
    }

    @Test
    public void webLinkWithoutANumericIdOpensMainAlone() {
        // A video segment with no leading digits, and a link that is not a video link, both fall
        // back to Main alone.
        for (String link : new String[]{"http://www.videoapp.example/video/-a-day-out", "http://www.videoapp.example/user/lia"}) {
            final List<Intent> intents = started(Robolectric.buildActivity(LandingHttpActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get());

            assertEquals(1, intents.size());
            assertEquals(MainActivity.class.getName(), intents.get(0).getComponent().getClassName());
        }
    }

    @Test
    public void signUpFromAScreenOpensMainWithTheGuidedTourThenThatScreen() throws Exception {
        // what UserUtil.signUp hands on through LandingActivity from a screen that needs an account
        final Intent video = new Intent(RuntimeEnvironment.getApplication(), VideoInfoActivity.class)
                .putExtra("com.quavilin.video_activity.VIDEO_ID", 7);
        // REGISTRATION makes LoginActivity open the sign-up form without a button tap. The
        // ACTIVITY extra carries the video screen to show after the account is made.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()
                .putExtra("com.quavilin.login_activity.REGISTRATION", true)
                .putExtra("com.quavilin.landing.ACTIVITY", video)).setup().get();
        final SignUpActivity signUp = TestServer.next(login, SignUpActivity.class);
        type(signUp, R.id.username, "zoe");
        type(signUp, R.id.email, "zoe@example.com");
        type(signUp, R.id.password, "zoe's secret");
        signUp.findViewById(R.id.sign_up_button).performClick();
        // The form finishes only after the server accepts the account, so once isFinishing is true
        // the user is stored.
        TestServer.idleUntil(signUp::isFinishing);

        assertEquals("zoe", UserUtil.getUsername());
        // The first start is Main and the second the video. Main is built from the captured
        // intent, since Robolectric does not launch it, and its guided tour appears as the "guide"
        // fragment.
        final List<Intent> intents = started(signUp);
        assertEquals(VideoInfoActivity.class.getName(), intents.get(1).getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intents.get(0)).setup().get();
        assertNotNull(main.getFragmentManager().findFragmentByTag("guide"));
    }

    @Test
    public void aTakenUsernameIsMarkedOnTheForm() throws Exception {
        // join creates the account on the server without signing it in here, so the form's
        // username clashes with it.
        TestServer.join("ana");
        final SignUpActivity signUp = fromLogin(R.id.sign_up_button, SignUpActivity.class);
        type(signUp, R.id.username, "ana");
        type(signUp, R.id.email, "other.ana@example.com");
        type(signUp, R.id.password, "another secret");
        signUp.findViewById(R.id.sign_up_button).performClick();
        final EditText username = signUp.findViewById(R.id.username);
        // The error is set only after the server's reply, hence the wait on the field instead of a
        // single idle.
        TestServer.idleUntil(() -> username.getError() != null);

        assertEquals(signUp.getString(R.string.error_username_taken), username.getError().toString());
        assertFalse(signUp.isFinishing());
        assertFalse(UserUtil.isUserLoaded());
    }

    @Test
    public void signInOpensMainAsThatUser() throws Exception {
        // Joined on the server first so the password pass-bob is accepted.
        TestServer.join("bob");
        final SignInActivity signIn = signInAs("bob", "pass-bob");
        TestServer.idleUntil(signIn::isFinishing);

        assertEquals("bob", UserUtil.getUsername());
        final MainActivity main = TestServer.next(signIn, MainActivity.class);
        // The USER extra is what opens Main as a signed-in screen rather than a preview.
        assertTrue(main.getIntent().getBooleanExtra("com.quavilin.main_activity.USER", false));
    }

    @Test
    public void aWrongPasswordPointsToTheReminderWhichMailsANewOne() throws Exception {
        TestServer.join("cal");
        final SignInActivity signIn = signInAs("cal", "not cal's password");
        final Button forgot = signIn.findViewById(R.id.forgot);
        // The forgot button's text turning into a Spanned marks that the refused sign-in has been
        // handled. Only then are the toast and the still-open screen checked.
        TestServer.idleUntil(() -> forgot.getText() instanceof Spanned);

        assertEquals(signIn.getString(R.string.forgotten_password), ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        forgot.performClick();
        // Waiting on a condition that is already true gives queued work a pass before the "forgot"
        // fragment is looked up.
        TestServer.idleUntil(() -> true);
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) signIn.getFragmentManager().findFragmentByTag("forgot")).getDialog();
        // The reminder dialog comes prefilled with the username typed on the form.
        assertEquals("cal", ((EditText) dialog.findViewById(R.id.auth_username)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button sends the reminder request, and the we_sent_email toast confirms the
        // server's answer.
        TestServer.idleUntil(() -> ShadowToast.showedToast(signIn.getString(R.string.we_sent_email)));
    }

    @Test
    public void previewOpensMainWithoutAUser() throws Exception {
        final MainActivity main = fromLogin(R.id.preview_button, MainActivity.class);
        // Lets queued work run so the greeting toast has been shown before it is checked.
        TestServer.idleUntil(() -> true);

        assertTrue(ShadowToast.showedToast(main.getString(R.string.hello_preview)));
        assertFalse(main.isFinishing());
        assertFalse(UserUtil.isUserLoaded());
        // In preview, the left drawer is locked closed and no user is loaded.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) main.findViewById(R.id.root_slider)).getDrawerLockMode(Gravity.LEFT));
    }
}

/*
 * Walks the guide that follows sign-up across screens: the main screen's guide offer, the loop
 * screen, the top-users list, the profile editor in guide mode and finally the recording screen.
 * Each screen is reached with TestServer.next from the one before it. A follow between two other
 * users is stored first, and the expected list order relies on it. A second test shows the guide's
 * end note on the main screen and drives AnimationHelper's gone, show and fade helpers over two
 * views at once, idling the main looper two seconds after each call.
 */
package com.quavilin.profile;

import static com.quavilin.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.EditProfileActivity;
import com.quavilin.activities.FollowTopUsersActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.MyLoopActivity;
import com.quavilin.activities.VideoCaptureActivity;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.AnimationHelper;
import com.quavilin.utils.UserUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The guide after sign-up: the loop, then following top users, then the profile, then recording.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void theGuideGoesFromTopUsersToTheProfileToRecording() throws Exception {
        final Accounts.User bob = StubServer.accounts.byUuid(TestServer.join("bob").getString("uuid"));
        final Accounts.User carol = StubServer.accounts.byUuid(TestServer.join("carol").getString("uuid"));
        // Added straight to the store, so the followed account enters the guide with one follower
        // and the other with none.
        StubServer.store.follows.add(new Store.Follow(bob, carol));
        TestServer.signIn("alice");

        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("com.quavilin.main_activity.REGISTERED", true)).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, so the next started activity exists before
        // TestServer.next reads it.
        shadowOf(Looper.getMainLooper()).idle();
        final MyLoopActivity loop = TestServer.next(main, MyLoopActivity.class);
        // In guide mode the loop screen leads straight on to the top-users list.
        final FollowTopUsersActivity top = TestServer.next(loop, FollowTopUsersActivity.class);

        final ListView users = (ListView) top.findViewById(android.R.id.list);
        idleUntil(() -> users.getChildCount() == 3);
        // The account with one follower is expected in the first row, above the account with none.
        assertEquals("carol", ((TextView) users.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("bob", ((TextView) users.getChildAt(1).findViewById(R.id.title)).getText().toString());
        users.getChildAt(0).findViewById(R.id.follow).performClick();
        idleUntil(() -> users.getChildAt(0).findViewById(R.id.unfollow).getVisibility() == View.VISIBLE);
        // The guide's top-users list uses its own toast wording.
        assertEquals("You are now following carol", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.store.follows(StubServer.accounts.byUuid(UserUtil.getUUID()), carol));

        top.findViewById(R.id.guide_next).performClick();
        final EditProfileActivity profile = TestServer.next(top, EditProfileActivity.class);
        // In guide mode the editor hides its action bar, so saving goes through the in-layout done
        // button below.
        assertEquals(View.GONE, profile.findViewById(R.id.edit_profile_actionbar).getVisibility());
        ((TextView) profile.findViewById(R.id.bio)).setText("New here");
        profile.findViewById(R.id.edit_profile_done).performClick();
        idleUntil(profile::isFinishing);

        // Finishing the guided editor starts the recording screen, still flagged as part of the
        // guide.
        final Intent record = shadowOf(profile).getNextStartedActivity();
        assertEquals(VideoCaptureActivity.class.getName(), record.getComponent().getClassName());
        assertTrue(record.getBooleanExtra("com.quavilin.GUIDE", false));
        // The bio typed during the guide is stored on the local user.
        assertEquals("New here", UserUtil.getUser().getBio());
    }

    @Test
    public void theGuidesEndNoteAndOtherViewsAnimateInAndOutTogether() throws Exception {
        TestServer.signIn("alice");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("com.quavilin.main_activity.GUIDE_FINISHED", true)).setup().get();
        final View note = main.findViewById(R.id.guided_toast);
        final View content = main.findViewById(R.id.fragment_container);
        // Two seconds on the main looper gives the end note time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, note.getVisibility());

        // Each helper takes several views and gives all of them the same end state, checked on
        // both views after each call.
        AnimationHelper.animatedGone(note, content);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, note.getVisibility());
        assertEquals(View.GONE, content.getVisibility());
        AnimationHelper.animatedShow(note, content);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(View.VISIBLE, content.getVisibility());
        AnimationHelper.animatedAlphaInvisible(300, note, content);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, note.getVisibility());
        assertEquals(View.INVISIBLE, content.getVisibility());
    }
}

/*
 * Checks the video screen's actions end to end against the stub server: liking, following,
 * flagging, deleting, the location and the author link. Each test makes users with join or signIn,
 * seeds a ready video and opens it through VideoScreens. It then acts through the list header's
 * views or the rebuilt options menu. Results are checked on both sides: in the stub store (likes,
 * follows, flags, deletion) and on the screen (toggle states, toasts, dialogs, result intent,
 * started activities). After each action the test waits on a condition with TestServer.idleUntil
 * rather than asserting right after the click.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.LocationActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.components.LoopitTextView;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.VideoHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Like and unlike, follow the author, flag, delete one's own video, its location, the author's profile. */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void likingAndFollowingTheAuthorAreKeptByTheServerAndUndone() throws Exception {
        // The author only joins, while the viewer signs in, so the likes and follows checked below
        // belong to the viewer.
        final Accounts.User author = StubServer.accounts.byUuid(TestServer.join("author").getString("uuid"));
        final Accounts.User viewer = StubServer.accounts.byUuid(TestServer.signIn("viewer").getString("uuid"));
        final Store.Video v = VideoScreens.seed(author.uuid, "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        final ToggleButton like = VideoScreens.header(screen).findViewById(R.id.looop);
        final ToggleButton follow = VideoScreens.header(screen).findViewById(R.id.follow);

        // The first pass clicks both toggles on and the second clicks them off again; each pass
        // checks the store, the toggles and the toast against on.
        for (boolean on : new boolean[] {true, false}) {
            like.performClick();
            follow.performClick();
            // The test treats both toggles being enabled again as the sign that both requests have
            // ended.
            TestServer.idleUntil(() -> like.isEnabled() && follow.isEnabled());
            assertEquals(on, StubServer.store.liked(viewer, v));
            assertEquals(on, StubServer.store.follows(viewer, author));
            assertEquals(on, like.isChecked());
            assertEquals(on, follow.isChecked());
            // The latest toast must be the follow message, formatted with the author's name
            // "author".
            assertEquals(screen.getString(on ? R.string.now_following_x : R.string.no_longer_following_x, "author"),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aLoopLabelShowsTheLikeAndTheRefusal() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        TestServer.signIn("viewer");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        // A bare LoopitTextView on the screen's context, not one from its layout, so
        // VideoHelper.loopVideo is exercised on its own.
        final LoopitTextView label = new LoopitTextView(VideoScreens.open(v));

        VideoHelper.loopVideo(v.id, label);
        TestServer.idleUntil(label::isSelected);
        assertEquals("Looped()", label.getText().toString());

        // Disabling the label first lets the test wait on isEnabled for the refused call, which
        // must turn it back on.
        label.setEnabled(false);
        // With a seeded id of 3 the call asks for 1003, which matches no seeded video. The test
        // expects the refusal: the label back at "Loop" and the not-available toast.
        VideoHelper.loopVideo(v.id + 1000, label);
        TestServer.idleUntil(label::isEnabled);
        assertEquals("Loop", label.getText().toString());
        assertEquals("This video is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherUsersVideoIsFlaggedWithTheChosenReason() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        TestServer.signIn("viewer");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        // The signed-in viewer is not the author, so the delete item must be hidden.
        assertFalse(VideoScreens.menu(screen).findItem(R.id.menu_delete).isVisible());

        VideoScreens.tap(screen, R.id.menu_flag);
        // Picks the third reason (index 2) in the flag dialog; the same index is read from
        // R.array.flag_reasons below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestServer.idleUntil(() -> !v.flags.isEmpty());
        // The store keeps the reason text itself, so it must equal the third entry of the reasons
        // array.
        assertEquals(screen.getResources().getStringArray(R.array.flag_reasons)[2], v.flags.get(0));
        // The toast is waited for rather than asserted, since it may come only after the flag is
        // stored.
        TestServer.idleUntil(() -> screen.getString(R.string.message_video_flagged).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAuthorDeletesTheVideoAndTheScreenCloses() throws Exception {
        // Signed in as the author this time, so the delete item is shown, which tap asserts.
        final String author = TestServer.signIn("author").getString("uuid");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);

        VideoScreens.tap(screen, R.id.menu_delete);
        // The confirmation dialog is waited for before its positive button is pressed.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion must reach the store and the screen must finish; both are waited on together.
        TestServer.idleUntil(() -> v.deleted && screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The extra defaults to false here, so a result without it fails the test.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("com.quavilin.fragment_utils.EXTRA_DELETED", false));
    }

    @Test
    public void theLocationOpensOnTheMapAndTheAuthorsNameOnTheProfile() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        // The coordinates and geotag are set on the stored video before the screen opens, so the
        // details it loads carry them. That is what gives the "Paris" subtitle and the location
        // item.
        v.lat = 48.85;
        v.lng = 2.35;
        v.geotag = "Paris";
        final VideoInfoActivity screen = VideoScreens.open(v);
        assertEquals("Paris", screen.getActionBar().getSubtitle());
        assertTrue(VideoScreens.menu(screen).findItem(R.id.menu_location).isVisible());

        VideoScreens.tap(screen, R.id.menu_location);
        // The map screen is started for a result, so it is read with
        // getNextStartedActivityForResult.
        final ShadowActivity.IntentForResult map = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LocationActivity.class.getName(), map.intent.getComponent().getClassName());
        assertEquals("Paris", map.intent.getStringExtra("com.quavilin.location_activity.TITLE"));
        final LatLng position = map.intent.getParcelableExtra("com.quavilin.location_activity.POSITION");
        // Only the latitude is compared, with zero tolerance: 48.85 must come through the parcel
        // unchanged.
        assertEquals(48.85, position.latitude, 0);
        // without Play services (as here) the map screen hands its error back for the video screen to show
        final LocationActivity location = Robolectric.buildActivity(LocationActivity.class, map.intent).setup().get();
        assertTrue(location.isFinishing());
        // The map screen's result code and intent are handed back to the video screen, which must
        // then show a dialog.
        shadowOf(screen).receiveResult(map.intent, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
        assertNotNull(ShadowDialog.getLatestDialog());

        VideoScreens.header(screen).findViewById(R.id.video_author).performClick();
        final Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is chosen by the author's uuid, the value join returned.
        assertEquals(author, profile.getStringExtra("com.quavilin.uuid"));
    }
}

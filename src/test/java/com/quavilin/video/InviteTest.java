/*
 * Checks the invite box shown after the viewer comments. Every account is created through the
 * Google sign-in route; only the viewer's uses signIn true, and the others are expected to show up
 * as friends to invite. The first test counts the suggested friends and their names, invites
 * through the Google button, and then adds a friend who joined later. On a fresh screen only that
 * later friend must be suggested. The second test taps bug_me_status and expects no invite box
 * after the next comment.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.stubserver.Store;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Friends on the commenter's network suggested after a comment; inviting them; not being asked again. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Goes through the shared social helper on user/googleauth.json with the given token. The
     * returned object carries the account's username, which the tests look for in the prompt.
     */
    private static JSONObject google(String token, boolean signIn) throws Exception {
        return VideoScreens.socialUser("user/googleauth.json", "token", token, signIn);
    }

    @Test
    public void friendsSuggestedAfterACommentAreInvitedOnce() throws Exception {
        google("viewer-token", true);
        final String ann = google("ann-token", false).getString("username");
        final String bob = google("bob-token", false).getString("username");
        final Store.Video v = VideoScreens.seed(TestServer.join("author").getString("uuid"), "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);

        VideoScreens.comment(screen, "Lovely");
        TestServer.idleUntil(() -> screen.findViewById(R.id.invite_friends_box).getVisibility() == View.VISIBLE);
        // Both friends made before the comment appear, as two child views and by name in the
        // bug_me_text prompt. invite_fb_button stays gone.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.mock_friends)).getChildCount());
        final String prompt = ((TextView) screen.findViewById(R.id.bug_me_text)).getText().toString();
        assertTrue(prompt, prompt.contains(ann) && prompt.contains(bob));
        assertEquals(View.GONE, screen.findViewById(R.id.invite_fb_button).getVisibility());

        screen.findViewById(R.id.invite_gp_button).performClick();
        final ShadowActivity.IntentForResult share = shadowOf(screen).getNextStartedActivityForResult();
        // The share is reported back as RESULT_OK with no data. cid is created only after this
        // invitation.
        shadowOf(screen).receiveResult(share.intent, Activity.RESULT_OK, null);
        final String cid = google("cid-token", false).getString("username");

        final VideoInfoActivity later = VideoScreens.open(v);
        VideoScreens.comment(later, "Still lovely");
        TestServer.idleUntil(() -> later.findViewById(R.id.invite_friends_box).getVisibility() == View.VISIBLE);
        // On the later screen the count drops from 2 to 1 and only cid is named, so ann and bob,
        // already invited, are not offered again.
        assertEquals(1, ((ViewGroup) later.findViewById(R.id.mock_friends)).getChildCount());
        assertTrue(((TextView) later.findViewById(R.id.bug_me_text)).getText().toString().contains(cid));
    }

    @Test
    public void whoAsksNotToBeBuggedIsOfferedNoMoreInvites() throws Exception {
        google("viewer-token", true);
        google("ann-token", false);
        final Store.Video v = VideoScreens.seed(TestServer.join("author").getString("uuid"), "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        VideoScreens.comment(screen, "Lovely");
        TestServer.idleUntil(() -> screen.findViewById(R.id.invite_friends_box).getVisibility() == View.VISIBLE);

        // After bug_me_status is tapped and the box has settled, a new screen's comment must leave
        // invite_friends_box gone. That check runs right after commenting, with no idling.
        screen.findViewById(R.id.bug_me_status).performClick();
        TestServer.idleUntil(() -> screen.findViewById(R.id.bug_me_status).getVisibility() == View.VISIBLE);
        final VideoInfoActivity later = VideoScreens.open(v);
        VideoScreens.comment(later, "Still lovely");
        assertEquals(View.GONE, later.findViewById(R.id.invite_friends_box).getVisibility());
    }
}

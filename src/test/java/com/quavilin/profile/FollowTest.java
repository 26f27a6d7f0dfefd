/*
 * Checks following from a user's profile screen and from the top-users list against the stub
 * store. The profile test follows and unfollows once, checking the swapped buttons, the toast and
 * the follower and follow counts the store reports. The top-users test repeats follow then
 * unfollow twice on the first row, to show unfollowing still works after a second follow. The
 * helper user resolves a uuid to the stub server's account record so the store can be queried
 * directly.
 */
package com.quavilin.profile;

import static com.quavilin.TestServer.idleUntil;
import static com.quavilin.TestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.FollowTopUsersActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.UserUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Following and unfollowing a user from the profile and from the top users.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void followAndUnfollowFromAProfileSwapTheButtonsAndTheCounts() throws Exception {
        // The other account is created first. The later signIn makes the test account the current
        // one, whose uuid UserUtil then reports.
        final Accounts.User bob = user(TestServer.join("bob").getString("uuid"));
        TestServer.signIn("alice");
        final Accounts.User alice = user(UserUtil.getUUID());
        final UserActivity screen = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("com.quavilin.uuid", bob.uuid)).setup().get();
        // Waits until the profile's texts include the shown user's name, so the follow button acts
        // on loaded data.
        idleUntil(() -> texts(screen).contains("bob"));

        screen.findViewById(R.id.user_follow).performClick();
        idleUntil(() -> screen.findViewById(R.id.user_unfollow).getVisibility() == View.VISIBLE);
        assertEquals("You are following bob", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.user_follow).getVisibility());
        assertTrue(StubServer.store.follows(alice, bob));
        // Following updates both sides: one follower for the followed user and one follow for the
        // follower.
        assertEquals(1, StubServer.store.stats(bob).get("followers").asInt());
        assertEquals(1, StubServer.store.stats(alice).get("follows").asInt());

        screen.findViewById(R.id.user_unfollow).performClick();
        idleUntil(() -> screen.findViewById(R.id.user_follow).getVisibility() == View.VISIBLE);
        assertEquals("You stopped following bob", ShadowToast.getTextOfLatestToast());
        assertFalse(StubServer.store.follows(alice, bob));
        assertEquals(0, StubServer.store.stats(bob).get("followers").asInt());
    }

    @Test
    public void aTopUserCanBeUnfollowedAgainAfterFollowingAgain() throws Exception {
        final Accounts.User bob = user(TestServer.join("bob").getString("uuid"));
        TestServer.signIn("alice");
        final Accounts.User alice = user(UserUtil.getUUID());
        final FollowTopUsersActivity screen = Robolectric.buildActivity(FollowTopUsersActivity.class).setup().get();
        final ListView users = (ListView) screen.findViewById(android.R.id.list);
        // Two rows must be bound before the first one is used.
        idleUntil(() -> users.getChildCount() == 2);

        for (int round = 0; round < 2; round++) {
            users.getChildAt(0).findViewById(R.id.follow).performClick();
            idleUntil(() -> StubServer.store.follows(alice, bob));
            // The unfollow view is looked up from the row as it stands after each follow, not
            // cached across rounds.
            final View unfollow = users.getChildAt(0).findViewById(R.id.unfollow);
            idleUntil(() -> unfollow.getVisibility() == View.VISIBLE);
            // In the second round this shows the button was enabled again after the previous
            // unfollow.
            assertTrue(unfollow.isEnabled());
            unfollow.performClick();
            idleUntil(() -> !StubServer.store.follows(alice, bob));
            // A round ends only once the row shows the follow button again, so the next click hits
            // the right control.
            idleUntil(() -> users.getChildAt(0).findViewById(R.id.follow).getVisibility() == View.VISIBLE);
        }
    }

    private static Accounts.User user(String uuid) {
        return StubServer.accounts.byUuid(uuid);
    }
}

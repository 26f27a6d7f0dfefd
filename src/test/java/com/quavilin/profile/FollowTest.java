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
import com.quavilin.api.QuavilinApi;
import com.quavilin.api.ResultHandler;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.UserHelper;
import com.quavilin.utils.UserUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Following and unfollowing a user from the profile, and the rules the follows table keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void followAndUnfollowFromAProfileSwapTheButtonsAndTheCounts() throws Exception {
        final Accounts.User bob = user(TestServer.join("bob").getString("uuid"));
        TestServer.signIn("alice");
        final Accounts.User alice = user(UserUtil.getUUID());
        final UserActivity screen = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("com.quavilin.uuid", bob.uuid)).setup().get();
        idleUntil(() -> texts(screen).contains("bob"));

        screen.findViewById(R.id.user_follow).performClick();
        idleUntil(() -> screen.findViewById(R.id.user_unfollow).getVisibility() == View.VISIBLE);
        assertEquals("You are following bob", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.user_follow).getVisibility());
        assertTrue(StubServer.store.follows(alice, bob));
        assertEquals(1, StubServer.store.stats(bob).get("followers").asInt());
        assertEquals(1, StubServer.store.stats(alice).get("follows").asInt());

        screen.findViewById(R.id.user_unfollow).performClick();
        idleUntil(() -> screen.findViewById(R.id.user_follow).getVisibility() == View.VISIBLE);
        assertEquals("You stopped following bob", ShadowToast.getTextOfLatestToast());
        assertFalse(StubServer.store.follows(alice, bob));
        assertEquals(0, StubServer.store.stats(bob).get("followers").asInt());
    }

    @Test
    public void followingTwiceCountsOnceAndUnfollowingAStrangerChangesNothing() throws Exception {
        final Accounts.User bob = user(TestServer.join("bob").getString("uuid"));
        final Accounts.User carol = user(TestServer.join("carol").getString("uuid"));
        TestServer.signIn("alice");

        assertEquals(0, call(true, bob.uuid).optInt("code", -1));
        assertEquals(0, call(true, bob.uuid).optInt("code", -1));
        assertEquals(0, call(false, carol.uuid).optInt("code", -1));

        assertEquals(1, StubServer.store.follows.size());
        assertEquals(1, StubServer.store.stats(bob).get("followers").asInt());
        assertEquals(0, StubServer.store.stats(carol).get("followers").asInt());
    }

    @Test
    public void nobodyFollowsThemselvesOrAnUnknownUser() throws Exception {
        TestServer.signIn("alice");

        final Result self = call(true, UserUtil.getUUID());
        assertEquals(101, self.optInt("code"));
        assertEquals("You cannot follow yourself", self.optString("message"));
        assertEquals(404, call(true, "no-such-uuid").optInt("code"));
        assertTrue(StubServer.store.follows.isEmpty());
    }

    @Test
    public void whetherAUserIsFollowedDependsOnWhoIsLooking() throws Exception {
        final String bob = TestServer.join("bob").getString("uuid");
        final String carol = TestServer.join("carol").getString("uuid");
        TestServer.signIn("alice");
        call(true, bob);

        assertTrue(profile(bob, UserUtil.getUUID()).getJSONObject("user").getBoolean("is_followed"));
        assertFalse(profile(bob, carol).getJSONObject("user").getBoolean("is_followed"));
        final Result followers = list("user/userFollowers.json", bob);
        assertEquals("alice", followers.getJSONArray("users").getJSONObject(0).getString("username"));
        assertEquals(0, list("user/userFollowing.json", bob).getJSONArray("users").length());
        assertEquals(1, profile(bob, carol).getJSONObject("user").getJSONObject("stats").getInt("followers"));
    }

    @Test
    public void aTopUserCanBeUnfollowedAgainAfterFollowingAgain() throws Exception {
        final Accounts.User bob = user(TestServer.join("bob").getString("uuid"));
        TestServer.signIn("alice");
        final Accounts.User alice = user(UserUtil.getUUID());
        final FollowTopUsersActivity screen = Robolectric.buildActivity(FollowTopUsersActivity.class).setup().get();
        final ListView users = (ListView) screen.findViewById(android.R.id.list);
        idleUntil(() -> users.getChildCount() == 2);

        for (int round = 0; round < 2; round++) {
            users.getChildAt(0).findViewById(R.id.follow).performClick();
            idleUntil(() -> StubServer.store.follows(alice, bob));
            final View unfollow = users.getChildAt(0).findViewById(R.id.unfollow);
            idleUntil(() -> unfollow.getVisibility() == View.VISIBLE);
            assertTrue(unfollow.isEnabled());
            unfollow.performClick();
            idleUntil(() -> !StubServer.store.follows(alice, bob));
            idleUntil(() -> users.getChildAt(0).findViewById(R.id.follow).getVisibility() == View.VISIBLE);
        }
    }

    private static Accounts.User user(String uuid) {
        return StubServer.accounts.byUuid(uuid);
    }

    /** Follows (or unfollows) through UserHelper as the signed-in user; returns the answer. */
    private static Result call(boolean follow, String uuid) throws Exception {
        final AtomicReference<Result> answer = new AtomicReference<>();
        final ResultHandler handler = new ResultHandler() {
            @Override
            public void onResult(Result result) {
                answer.set(result);
            }

            @Override
            public void onError(Result result) {
                answer.set(result);
            }
        };
        if (follow) {
            UserHelper.follow(uuid, handler);
        } else {
            UserHelper.unfollow(uuid, handler);
        }
        idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    private static Result profile(String uuid, String viewer) {
        return QuavilinApi.call("user/get.json", "GET",
                QuavilinApi.toNameValueList(0, "uuid", uuid, "current_uuid", viewer), 0);
    }

    private static Result list(String endpoint, String uuid) {
        return QuavilinApi.call(endpoint, "GET",
                QuavilinApi.toNameValueList(0, "offset", 0, "uuid", uuid), 0);
    }
}

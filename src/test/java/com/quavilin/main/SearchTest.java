/*
 * Sends an ACTION_SEARCH intent through package resolution to confirm that SearchActivity is the
 * searchable target. It then builds that activity with the query and checks its user and video
 * grids. Of the seeded accounts and videos, the query "sea" should match one user by name and two
 * videos, one by title and one only by description. shown waits until a grid reports the expected
 * count and has laid out at least that many child views. GridsTest.open clicks a video cell, and
 * its return value is compared with that video's id.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.AbsListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.SearchActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search: Android's search hands its query to the app's searchable activity, which lists the
 * matching users and videos, each opening its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final TestServer server = new TestServer();

    private static AbsListView shown(SearchActivity screen, int id, int n) throws Exception {
        // The adapter count alone does not mean rows exist on screen. getChildAt needs laid-out
        // children, so both conditions are required.
        TestServer.idleUntil(() -> ((AbsListView) screen.findViewById(id)).getCount() == n
                && ((AbsListView) screen.findViewById(id)).getChildCount() >= n);
        return screen.findViewById(id);
    }

    @Test
    public void theQueryListsMatchingUsersAndVideos() throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        final JSONObject sam = TestServer.join("seaside_sam");
        // An account whose name does not contain the query, so it must not be listed.
        TestServer.join("bob");
        final Store.Video swim = DashboardTest.video(ana, "Sea swim", 5, false, 0);
        DashboardTest.video(ana, "City lights", 5, false, 0);
        final Store.Video walk = DashboardTest.video(ana, "Mountain walk", 5, false, 0);
        // This video matches only through its description, so the search has to cover descriptions
        // as well as titles.
        walk.description = "Far from the sea";

        // setPackage restricts resolution to this app, so the assert below checks the app's own
        // searchable activity.
        final Intent search = new Intent(Intent.ACTION_SEARCH).setPackage("com.quavilin").putExtra(SearchManager.QUERY, "sea");
        assertEquals(SearchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(search, 0).activityInfo.name);
        final SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();

        final AbsListView users = shown(screen, R.id.channel_grid, 1);
        users.getChildAt(0).performClick();
        final Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        // Clicking the matched user opens that user's profile, keyed by the uuid extra.
        assertEquals(sam.getString("uuid"), profile.getStringExtra("com.quavilin.uuid"));

        final AbsListView videos = shown(screen, R.id.video_grid, 2);
        // Position 0 must be the description-only match and position 1 the title match. The
        // unmatched "City lights" is absent, so the grid holds two cells.
        assertEquals(walk.id, GridsTest.open(screen, videos, 0, VideoInfoActivity.class, "com.quavilin.entities.Video"));
        assertEquals(swim.id, GridsTest.open(screen, videos, 1, VideoInfoActivity.class, "com.quavilin.entities.Video"));
    }
}

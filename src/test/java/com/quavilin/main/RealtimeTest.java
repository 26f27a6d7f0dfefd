/*
 * Checks that realtime events published through the stub server's event channel update both the
 * main screen's latest-videos row and the LATEST grid opened from it. latestRowHas scans the
 * entities of that row's sliding adapter by title. The test waits for at least one poll before
 * publishing, so the client is already polling when the events go out. It then publishes a
 * new-video event and a drop-video event, and waits for both views to reflect each one.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.MainActivity;
import com.quavilin.entities.Video;
import com.quavilin.fragments.DashboardFragment;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Realtime on the main screen: its updates/ polls reload the rows that a new or dropped video
 * changes, and pass each batch on to the open grids.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    @Rule
    public final TestServer server = new TestServer();

    private static boolean latestRowHas(MainActivity main, String title) {
        // Every entity is cast to Video, so this helper only works while the latest row holds
        // videos.
        for (Object v : ((DashboardFragment.SlidingAdapter<?, ?>) ((ViewPager) main.findViewById(R.id.dashboard_latest_list)).getAdapter()).getEntities()) {
            if (title.equals(((Video) v).getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pollsBringVideoChanges() throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        final Store.Video walk = DashboardTest.video(ana, "A walk", 5, false, 0);

        final MainActivity main = DashboardTest.dashboard();
        main.findViewById(R.id.dashboard_latest_more).performClick();
        // Opening "more" shows the LATEST grid, which starts with the one seeded video.
        final AbsListView grid = GridsTest.cells(main, "LATEST", R.id.video_grid, 1);
        TestServer.idleUntil(() -> StubServer.events.polls > 0);
        final Store.Video fresh = DashboardTest.video(ana, "Fresh", 0, false, 0);
        // The always-true filter lets the event reach every candidate the channel offers it to.
        StubServer.events.publish("newvideo", StubServer.store.video(fresh, null), r -> true);
        TestServer.idleUntil(() -> latestRowHas(main, "Fresh") && grid.getCount() == 2);
        // The new video must come first in the grid, ahead of the older one.
        assertEquals(fresh.id, grid.getItemIdAtPosition(0));

        // The store marks the video deleted before the event goes out, so rows reloaded because of
        // the event no longer find it.
        walk.deleted = true;
        // The drop event carries only the video id.
        StubServer.events.publish("dropvideo", JsonNodeFactory.instance.objectNode().put("videoId", walk.id), r -> true);
        TestServer.idleUntil(() -> !latestRowHas(main, "A walk") && grid.getCount() == 1);
        // Dropping one video must not take the newer one out of the row.
        assertTrue(latestRowHas(main, "Fresh"));
    }
}

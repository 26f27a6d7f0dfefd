/*
 * Checks the grids behind the dashboard's rows and the standalone grid screens, all against
 * content seeded into StubServer.store. cells() idles until the fragment under a tag has built its
 * list and shows at least n items with some laid-out children. open() clicks one cell and returns
 * the entity id from the intent that click started. openMore() joins them for a dashboard row: it
 * clicks the row's "more", opens the grid's first cell, then goes back and checks the root pager
 * is on the dashboard again. The standalone test also checks the grid's layout order and
 * ThumbnailHelper's lookup.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChannelInfoActivity;
import com.quavilin.activities.EditChannelActivity;
import com.quavilin.activities.FeaturedVideosActivity;
import com.quavilin.activities.LatestCategoriesActivity;
import com.quavilin.activities.LatestChannelsActivity;
import com.quavilin.activities.LatestVideosActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.entities.Entity;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.ThumbnailHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The detail grids: a row's "more" opens its grid on the root pager's second page, and the
 * standalone grid screens load theirs; a cell opens its video or channel.
 */
@RunWith(RobolectricTestRunner.class)
public class GridsTest {

    @Rule
    public final TestServer server = new TestServer();

    /** The grid or list with the id inside the fragment under the tag, once it shows n cells. */
    static AbsListView cells(Activity screen, String tag, int id, int n) throws Exception {
        // All four conditions are needed: the fragment must exist, have its view, count at least n
        // items and have laid out a child, since open() reads children with getChildAt and finds
        // none until layout has run.
        TestServer.idleUntil(() -> screen.getFragmentManager().findFragmentByTag(tag) != null
                && screen.getFragmentManager().findFragmentByTag(tag).getView() != null
                && ((AbsListView) screen.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id)).getCount() >= n
                && ((AbsListView) screen.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id)).getChildCount() > 0);
        return (AbsListView) screen.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    /** Taps the cell as the grid passes it on; returns the id of the entity the started screen is given. */
    static int open(Activity screen, AbsListView grid, int position, Class<?> expected, String key) {
        // position serves as both the child index and the adapter position, which agree only while
        // the grid shows its first item at the top, as a freshly loaded grid does.
        final View cell = grid.getChildAt(position);
        // performClick returns true only when the cell has its own click listener; otherwise the
        // grid's item-click listener is fired, so either wiring is caught.
        if (!cell.performClick()) {
            grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        }
        // The intent is null if the click started nothing, and the next line then throws.
        final Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return ((Entity) next.getParcelableExtra(key)).getId();
    }

    private static int openMore(MainActivity main, int more, String tag, int id) throws Exception {
        main.findViewById(more).performClick();
        final int opened = open(main, cells(main, tag, id, 1), 0, VideoInfoActivity.class, "com.quavilin.entities.Video");
        // Back from the grid page returns the root pager to page 0, which the assertion confirms
        // before the next row is tried.
        main.onBackPressed();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.root_pager)).getCurrentItem());
        return opened;
    }

    @Test
    public void moreOpensEachRowsGridWhoseCellsOpenTheirEntities() throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        final Store.Video walk = DashboardTest.video(ana, "A walk", 5, true, 8);
        final Store.Video swim = DashboardTest.video(ana, "A swim", 50, false, 1);
        final Store.Channel outdoors = StubServer.store.addChannel(ana, "Outdoors");
        outdoors.videos.add(walk);
        final MainActivity main = DashboardTest.dashboard();

        // "more" moves the root pager to its second page and sets the action bar title to the
        // row's name; back returns to the dashboard.
        main.findViewById(R.id.dashboard_latest_more).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.root_pager)).getCurrentItem());
        assertEquals(main.getString(R.string.latest), main.getActionBar().getTitle());
        main.onBackPressed();

        // swim heads the latest and trending grids (newest, and 50 views against 5), and the
        // promoted walk heads featured and news.
        assertEquals(swim.id, openMore(main, R.id.dashboard_latest_more, "LATEST", R.id.video_grid));
        assertEquals(swim.id, openMore(main, R.id.dashboard_trending_more, "TRENDING", R.id.video_grid));
        assertEquals(walk.id, openMore(main, R.id.dashboard_featured_more, "FEATURED", R.id.video_grid));
        assertEquals(walk.id, openMore(main, R.id.dashboard_news_more, "NEWS", R.id.video_grid));
        main.findViewById(R.id.dashboard_channels_more).performClick();
        // The channels grid uses the R.id.videos id and hands its channel over under
        // "EXTRA_CHANNEL".
        assertEquals(outdoors.id, open(main, cells(main, "CHANNELS", R.id.videos, 1), 0, ChannelInfoActivity.class, "EXTRA_CHANNEL"));
    }

    @Test
    public void standaloneGridScreensLoadTheirLists() throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        final Store.Video walk = DashboardTest.video(ana, "A walk", 5, true, 8);
        final Store.Video swim = DashboardTest.video(ana, "A swim", 50, false, 1);
        StubServer.store.addChannel(ana, "Outdoors").videos.add(walk);
        // The standalone video screens tag their grid fragment with its class name.
        final String grid = "com.quavilin.fragments.VideoGridFragment";

        final LatestVideosActivity latest = Robolectric.buildActivity(LatestVideosActivity.class).setup().get();
        // Two cells are waited for, one for each ready video.
        final AbsListView loaded = cells(latest, grid, R.id.video_grid, 2);
        // The grid's parent frame also holds the progress bar's container, so the two can be
        // compared by child order.
        final ViewGroup frame = (ViewGroup) loaded.getParent();
        // the spinner is drawn first, under the loaded cells
        assertTrue(frame.indexOfChild((View) frame.findViewById(R.id.progress_bar).getParent()) < frame.indexOfChild(loaded));
        // no entity under the key anywhere up to the window gives null
        assertNull(ThumbnailHelper.getEntityFromView(loaded.getChildAt(0), R.id.channel_object));
        // The first cell is swim, the newest video.
        assertEquals(swim.id, open(latest, loaded, 0, VideoInfoActivity.class, "com.quavilin.entities.Video"));
        final FeaturedVideosActivity featured = Robolectric.buildActivity(FeaturedVideosActivity.class).setup().get();
        // Featured shows only the promoted walk.
        assertEquals(walk.id, open(featured, cells(featured, grid, R.id.video_grid, 1), 0, VideoInfoActivity.class, "com.quavilin.entities.Video"));
        final LatestChannelsActivity channels = Robolectric.buildActivity(LatestChannelsActivity.class).setup().get();
        assertEquals(1, cells(channels, "com.quavilin.fragments.ChannelGridFragment", R.id.videos, 1).getCount());
        // A RoboMenuItem carrying only the edit_channels id is enough for the screen's menu
        // handling to start EditChannelActivity.
        channels.onOptionsItemSelected(new RoboMenuItem(R.id.edit_channels));
        assertEquals(EditChannelActivity.class.getName(), shadowOf(channels).getNextStartedActivity().getComponent().getClassName());
        final LatestCategoriesActivity categories = Robolectric.buildActivity(LatestCategoriesActivity.class).setup().get();
        // The categories screen uses android.R.id.list rather than a grid id, and shows the
        // store's eight categories.
        assertEquals(8, cells(categories, "com.quavilin.fragments.LatestCategoriesFragment", android.R.id.list, 8).getCount());
    }
}

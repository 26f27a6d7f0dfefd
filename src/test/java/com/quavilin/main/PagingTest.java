/*
 * Tests how list and grid adapters fetch further pages as their last row is shown, how they stop,
 * and how they recover from failure. Loads counts the completed and failed loads an adapter
 * reports, and the tests idle on those counts. showLast() asks for the view of an adapter's last
 * position, which is what prompts the next fetch. channels() seeds n channels and loads the first
 * page of a LatestChannelGridAdapter built outside any activity. Failures come from pointing
 * "quavilin.api.url" at an address where no server answers and then restoring it.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.CategoryActivity;
import com.quavilin.activities.LatestCategoriesActivity;
import com.quavilin.activities.LatestVideosActivity;
import com.quavilin.adapters.BaseLoadingListAdapter;
import com.quavilin.adapters.LatestChannelGridAdapter;
import com.quavilin.entities.Category;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.EntitiesFactory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Paging as the lists ask for it: each further page is fetched when the loading row is shown,
 * and paging stops at the total, when the server says there is no more, or on an empty page; a
 * page that failed is fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class PagingTest {

    @Rule
    public final TestServer server = new TestServer();

    /** Counts the loads an adapter reports. */
    private static final class Loads implements BaseLoadingListAdapter.AdapterCallbacks {
        /**
         * Only completed and failed are counted; onLoadStart is left empty because no test waits
         * on it.
         */
        int completed, failed;

        @Override
        public void onLoadStart() {
        }

        @Override
        public void onLoadError() {
            failed++;
        }

        @Override
        public void onLoadComplete() {
            completed++;
        }
    }

    /** Shows the adapter's last row, as scrolling to the end of its list does. */
    private static void showLast(BaseAdapter adapter) {
        // A bare FrameLayout is enough of a parent for the adapter to inflate the row; the
        // returned view is not needed.
        adapter.getView(adapter.getCount() - 1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static BaseAdapter list(Activity screen) throws Exception {
        // Waits for the list's first rows, so the adapter returned already holds the first page.
        TestServer.idleUntil(() -> ((ListView) screen.findViewById(android.R.id.list)).getCount() > 0);
        return (BaseAdapter) ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
    }

    private static LatestChannelGridAdapter channels(int n, Loads loads) throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        for (int i = 0; i < n; i++) {
            StubServer.store.addChannel(ana, "Channel " + i);
        }
        // The adapter is built from the application context alone, and setCallbacks must come
        // before loadMore so the first completion is counted.
        final LatestChannelGridAdapter adapter = new LatestChannelGridAdapter(RuntimeEnvironment.getApplication());
        adapter.setCallbacks(loads);
        adapter.loadMore();
        TestServer.idleUntil(() -> loads.completed == 1);
        return adapter;
    }

    private static void assertNewestFirstWithoutRepeats(LatestChannelGridAdapter adapter, int n) {
        final Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < n; i++) {
            ids.add(adapter.getItem(i).getId());
            // Newest comes first, so position i holds "Channel (n-1-i)": for n = 50, item 0 is
            // "Channel 49" and item 49 is "Channel 0". The id set catches any channel repeated
            // across pages.
            assertEquals("Channel " + (n - 1 - i), adapter.getItem(i).getTitle());
        }
        assertEquals(n, ids.size());
    }

    @Test
    public void aGridPagesOnUntilItHoldsTheTotal() throws Exception {
        final Loads loads = new Loads();
        final LatestChannelGridAdapter adapter = channels(50, loads);
        // The first page holds 24 channels, and three further cells follow them: 27 in all. Once
        // every channel is in, the count equals the channel count exactly.
        assertEquals(24 + 3, adapter.getCount());
        assertPagesOnToFifty(adapter, loads);
    }

    @Test
    public void aFailedPageIsFetchedAgainWhenItsRowIsShownAgain() throws Exception {
        final Loads loads = new Loads();
        final LatestChannelGridAdapter adapter = channels(30, loads);
        final String api = System.getProperty("quavilin.api.url");
        // The next page request fails at connection time, and onLoadError counts it.
        System.setProperty("quavilin.api.url", "http://127.0.0.1:1/v1/");
        showLast(adapter);
        TestServer.idleUntil(() -> loads.failed == 1);
        // After the failure the count stays at 27, so the trailing cells remain and showing the
        // last one again can fetch the page again.
        assertEquals(24 + 3, adapter.getCount());

        System.setProperty("quavilin.api.url", api);
        showLast(adapter);
        TestServer.idleUntil(() -> loads.completed == 2);
        // 24 + 6 = 30 channels, with no extra cells once the total is reached.
        assertEquals(30, adapter.getCount());
        assertNewestFirstWithoutRepeats(adapter, 30);
    }

    @Test
    public void aRestoredGridPagesOnFromWhereItWas() throws Exception {
        final Loads loads = new Loads();
        final LatestChannelGridAdapter saved = channels(50, loads);
        final Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before the adapter is read back from it.
        parcel.setDataPosition(0);
        final LatestChannelGridAdapter adapter = LatestChannelGridAdapter.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The context and callbacks are set again after the restore, before the count check and
        // any further paging.
        adapter.setContext(RuntimeEnvironment.getApplication());
        adapter.setCallbacks(loads);
        // The restored adapter holds the same 24 channels and three cells, and it pages on from
        // the second page, not the first.
        assertEquals(24 + 3, adapter.getCount());
        assertPagesOnToFifty(adapter, loads);
    }

    /** Two more pages, shown by their loading cells, bring a grid of 24 up to all 50. */
    private static void assertPagesOnToFifty(LatestChannelGridAdapter adapter, Loads loads) throws Exception {
        showLast(adapter);
        TestServer.idleUntil(() -> loads.completed == 2);
        showLast(adapter);
        TestServer.idleUntil(() -> loads.completed == 3);
        assertEquals(50, adapter.getCount());
        assertNewestFirstWithoutRepeats(adapter, 50);
    }

    @Test
    public void aFailedFirstPageOffersTryAgain() throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        // Category 0, not promoted; one ready video is enough to fill the grid after the retry.
        DashboardTest.video(ana, "A walk", 5, false, 0);
        final String api = System.getProperty("quavilin.api.url");
        System.setProperty("quavilin.api.url", "http://127.0.0.1:1/v1/");
        final LatestVideosActivity latest = Robolectric.buildActivity(LatestVideosActivity.class).setup().get();
        // The failed first page shows the empty view, which holds the try_again button.
        TestServer.idleUntil(() -> latest.findViewById(R.id.empty).getVisibility() == View.VISIBLE);

        System.setProperty("quavilin.api.url", api);
        latest.findViewById(R.id.try_again).performClick();
        GridsTest.cells(latest, "com.quavilin.fragments.VideoGridFragment", R.id.video_grid, 1);
        // Once cells arrive, the empty view is hidden again.
        assertEquals(View.GONE, latest.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void categoriesPageWhileTheServerSaysThereIsMore() throws Exception {
        TestServer.signIn("ana");
        final BaseAdapter few = list(Robolectric.buildActivity(LatestCategoriesActivity.class).setup().get());
        // The store's eight categories make one short page, with no loading row after them.
        assertEquals(8, few.getCount());

        // With 17 more the store holds 25 categories: the first page shows 20 plus a loading row,
        // 21 rows, and showing that row fetches the last 5, leaving 25 with no loading row.
        for (int i = 0; i < 17; i++) {
            StubServer.store.addCategory(100 + i, "Topic " + i, "About topic " + i);
        }
        final BaseAdapter many = list(Robolectric.buildActivity(LatestCategoriesActivity.class).setup().get());
        assertEquals(20 + 1, many.getCount());
        showLast(many);
        TestServer.idleUntil(() -> many.getCount() == 25);
        // The last of the 25 is "Music", the store's category with id 1, the same one the next
        // test builds from JSON.
        assertEquals("Music", ((Category) many.getItem(24)).getTitle());
    }

    @Test
    public void aCategoryStopsPagingOnAnEmptyPage() throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        DashboardTest.video(ana, "A song", 5, false, 1);
        DashboardTest.video(ana, "A tune", 5, false, 1);
        // The category is parsed from JSON with unquoted keys and single-quoted strings, which
        // org.json's JSONObject accepts. Its id 1 matches the videos seeded into category 1.
        final CategoryActivity music = Robolectric.buildActivity(CategoryActivity.class, new Intent().putExtra(
                "com.quavilin.SimpleFragmentActivity.EXTRA_DATA", EntitiesFactory.category(new JSONObject(
                "{id: 1, title: 'Music', description: '', canonical: 'music', front: 0, thumbnail: '', videos: 2, i_time: '0'}")))).setup().get();
        // Both ready videos in category 1 come on the first page.
        final BaseAdapter videos = list(music);
        // the first page leaves a loading row, which the list shows at once: the next page is empty
        TestServer.idleUntil(() -> videos.getCount() == 2);
    }
}

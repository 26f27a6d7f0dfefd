/*
 * Checks the categories screens: LatestCategoriesActivity lists the seeded categories, and tapping
 * "News" starts CategoryActivity. Built from that intent, CategoryActivity shows its title and the
 * category's videos. Seeding, tapping and cell counting go through DashboardTest and GridsTest
 * helpers. The second test points the API URL system property at an unreachable address until the
 * category shows its error and retry views, then restores it and retries.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.CategoryActivity;
import com.quavilin.activities.LatestCategoriesActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Categories: the list of the seeded categories opens a category, whose screen lists its videos,
 * and offers retry when its server is out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * JUnit applies this rule around each test; it must be public for the runner to see it.
     */
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Fragment class name given to GridsTest.cells for the category screen's grid.
     */
    private static final String CATEGORY = "com.quavilin.fragments.CategoryFragment";

    @Test
    public void aCategoryFromTheListShowsItsVideos() throws Exception {
        // The two videos differ in DashboardTest.video's numeric arguments, and only "A song" is
        // expected under News.
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        final Store.Video song = DashboardTest.video(ana, "A song", 5, false, 8);
        DashboardTest.video(ana, "A swim", 50, false, 1);

        final LatestCategoriesActivity list = Robolectric.buildActivity(LatestCategoriesActivity.class).setup().get();
        // The category list must reach eight cells before a tap.
        GridsTest.cells(list, "com.quavilin.fragments.LatestCategoriesFragment", android.R.id.list, 8);
        // The tap returns the intent that was started, which is used to build the category
        // activity with its extras.
        final Intent news = DashboardTest.tap(list, list.findViewById(android.R.id.list), "News");
        assertEquals(CategoryActivity.class.getName(), news.getComponent().getClassName());

        final CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, news).setup().get();
        assertEquals("News", category.getActionBar().getTitle());
        final AbsListView videos = GridsTest.cells(category, CATEGORY, android.R.id.list, 1);
        // Opening cell 0 must start VideoInfoActivity with "A song"'s id.
        assertEquals(song.id, GridsTest.open(category, videos, 0, VideoInfoActivity.class, "com.quavilin.entities.Video"));
        // its one video, once the page after it has come back empty
        TestServer.idleUntil(() -> videos.getCount() == 1);
    }

    @Test
    public void retryLoadsTheCategoryOnceTheServerIsBack() throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        DashboardTest.video(ana, "A song", 5, false, 8);
        final LatestCategoriesActivity list = Robolectric.buildActivity(LatestCategoriesActivity.class).setup().get();
        GridsTest.cells(list, "com.quavilin.fragments.LatestCategoriesFragment", android.R.id.list, 8);
        final Intent news = DashboardTest.tap(list, list.findViewById(android.R.id.list), "News");
        // The current URL is kept so it can be restored before the retry.
        final String api = System.getProperty("quavilin.api.url");
        // Loopback port 1 makes the category's first load fail, which brings up the error and
        // retry views.
        System.setProperty("quavilin.api.url", "http://127.0.0.1:1/v1/");

        final CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, news).setup().get();
        TestServer.idleUntil(() -> category.findViewById(R.id.retry).getVisibility() == View.VISIBLE
                && category.findViewById(R.id.error).getVisibility() == View.VISIBLE);

        // The URL is restored before the click, so the retry reaches the test server.
        System.setProperty("quavilin.api.url", api);
        category.findViewById(R.id.retry).performClick();
        GridsTest.cells(category, CATEGORY, android.R.id.list, 1);
        // After a successful reload the error view is gone again.
        assertEquals(View.GONE, category.findViewById(R.id.error).getVisibility());
    }
}

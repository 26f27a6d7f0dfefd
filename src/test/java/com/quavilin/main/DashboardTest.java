/*
 * Drives the main screen's dashboard against the store in StubServer, checking what each sliding
 * row lists and what a tap on it starts. A test seeds videos and channels into StubServer.store
 * through owner() and video(), then builds MainActivity with dashboard(), which idles until the
 * scroll view shows. row() reads a row's ViewPager adapter back as titles. tap() climbs from the
 * view showing a text to its nearest clickable ancestor and hands back the next started intent,
 * which id() unpacks into an entity id. Two tests repoint the system property "quavilin.api.url"
 * so the dashboard's calls fail, one with an HTTP path the server does not serve and one with an
 * address where no server answers.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.CategoryActivity;
import com.quavilin.activities.ChannelInfoActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.entities.Category;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Entity;
import com.quavilin.entities.Video;
import com.quavilin.fragments.DashboardFragment;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The dashboard: the carousel and each row show their list from the stand-in server, a tap opens
 * the video, category or channel, and a row whose call fails leaves no endless spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public final TestServer server = new TestServer();

    /** A ready video in the store, as an upload would leave it. */
    static Store.Video video(Accounts.User owner, String title, int views, boolean promoted, int category) {
        // A video straight from addVideo, left without ready set, shows in no row: the first test
        // adds one titled "Still uploading" and no row lists it. Setting ready here is what lets
        // the dashboard list the video.
        final Store.Video v = StubServer.store.addVideo(owner, title);
        v.ready = true;
        v.views = views;
        v.promoted = promoted;
        v.categoryId = category;
        return v;
    }

    /**
     * signIn answers with the user's JSON, and the account behind its "uuid" is the owner that the
     * store's addVideo and addChannel take.
     */
    static Accounts.User owner(JSONObject user) throws Exception {
        return StubServer.accounts.byUuid(user.getString("uuid"));
    }

    /**
     * setup() takes the activity through create, start and resume, but the rows load
     * asynchronously, so this idles until the scroll view turns visible. The refused-calls test
     * shows that the view turns visible even when every row's call fails.
     */
    static MainActivity dashboard() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.idleUntil(() -> main.findViewById(R.id.dashboard_scrollview).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The titles a dashboard row holds. */
    private static List<String> row(MainActivity main, int id) {
        final List<String> titles = new ArrayList<>();
        // Every dashboard row, channels and categories included, must hold a
        // DashboardFragment.SlidingAdapter, or this cast throws.
        for (Object e : ((DashboardFragment.SlidingAdapter<?, ?>) ((ViewPager) main.findViewById(id)).getAdapter()).getEntities()) {
            // Anything that is neither a Video nor a Channel is cast to Category, so any other
            // entity type would throw ClassCastException here.
            titles.add(e instanceof Video ? ((Video) e).getTitle() : e instanceof Channel ? ((Channel) e).getTitle() : ((Category) e).getTitle());
        }
        return titles;
    }

    /** Clicks the view that shows the text and handles clicks, and returns the intent it started. */
    static Intent tap(android.app.Activity screen, View root, String text) {
        // The search is depth-first, so the first matching TextView in child order wins. If no
        // view shows the text, find returns null and the loop below throws NullPointerException.
        final View shown = find(root, text);
        View clickable = shown;
        // The text usually sits in a TextView inside a cell whose own layout carries the listener,
        // so the loop walks up parents until one has a listener. If none does, the climb reaches a
        // parent that is not a View and the cast throws.
        while (!clickable.hasOnClickListeners()) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        // Robolectric's getNextStartedActivity removes the intent it returns from the activity's
        // queue, so each tap reads only what its own click started, and it returns null if the
        // click started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, so text held as a Spannable still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int id(Intent intent, String key) {
        // Each target screen reads its entity under a different extra key, which the caller passes
        // in; the extra must be an Entity.
        return ((Entity) intent.getParcelableExtra(key)).getId();
    }

    @Test
    public void rowsShowTheirListsAndTapsOpenWhatTheyShow() throws Exception {
        final Accounts.User ana = owner(TestServer.signIn("ana"));
        // walk is promoted, has 5 views and is in category 8; swim is not promoted and has 50
        // views; swim is added after walk.
        final Store.Video walk = video(ana, "A walk", 5, true, 8);
        final Store.Video swim = video(ana, "A swim", 50, false, 1);
        StubServer.store.addVideo(ana, "Still uploading");
        final Store.Channel outdoors = StubServer.store.addChannel(ana, "Outdoors");
        outdoors.videos.add(walk);

        final MainActivity main = dashboard();

        // Only walk is promoted, and the carousel holds one page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.dashboard_carousel)).getAdapter().getCount());
        assertEquals(Arrays.asList("A walk"), row(main, R.id.dashboard_featured_list));
        // Trending puts swim (50 views) ahead of walk (5), while latest below lists the same two
        // with swim first because it was added last.
        assertEquals(Arrays.asList("A swim", "A walk"), row(main, R.id.dashboard_trending_list));
        assertEquals(Arrays.asList("A swim", "A walk"), row(main, R.id.dashboard_latest_list));
        assertEquals(Arrays.asList("A walk"), row(main, R.id.dashboard_news_list));
        assertEquals(Arrays.asList("Outdoors"), row(main, R.id.dashboard_channels_list));
        // The categories row holds the store's eight categories no matter which videos exist; the
        // categories test in PagingTest counts the same eight.
        assertEquals(8, row(main, R.id.dashboard_categories_list).size());

        final Intent video = tap(main, main.findViewById(R.id.dashboard_latest_list), "A swim");
        assertEquals(VideoInfoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(swim.id, id(video, "com.quavilin.entities.Video"));
        // The carousel page for the promoted walk opens that video under the same extra key as a
        // row cell.
        final Intent promoted = tap(main, main.findViewById(R.id.dashboard_carousel), "A walk");
        assertEquals(walk.id, id(promoted, "com.quavilin.entities.Video"));
        // the categories come in a random order: tap the first, which the row's first page shows
        final Category first = (Category) ((DashboardFragment.SlidingAdapter<?, ?>) ((ViewPager) main.findViewById(R.id.dashboard_categories_list)).getAdapter()).getEntities().get(0);
        final Intent category = tap(main, main.findViewById(R.id.dashboard_categories_list), first.getTitle());
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        // A category is handed over under the "com.quavilin.SimpleFragmentActivity.EXTRA_DATA"
        // key, and a channel under "EXTRA_CHANNEL" below.
        assertEquals(first.getId(), id(category, "com.quavilin.SimpleFragmentActivity.EXTRA_DATA"));
        final Intent channel = tap(main, main.findViewById(R.id.dashboard_channels_list), "Outdoors");
        assertEquals(ChannelInfoActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(outdoors.id, id(channel, "EXTRA_CHANNEL"));
    }

    @Test
    public void rowsWhoseCallsAreRefusedAreHiddenAndTheDashboardShows() throws Exception {
        TestServer.signIn("ana");
        final String api = System.getProperty("quavilin.api.url");
        // every dashboard call reaches the server under a path it does not serve
        System.setProperty("quavilin.api.url", api + "gone/");

        // dashboard() still returns, because the scroll view shows even though every row failed.
        final MainActivity main = dashboard();

        // A failed row hides itself and its "more" button, and the pending spinner is gone instead
        // of turning forever; a toast with alert_data_load reports the failure.
        assertEquals(View.GONE, main.findViewById(R.id.dashboard_latest_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dashboard_latest_more).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pending).getVisibility());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.alert_data_load)));
    }

    @Test
    public void unreachableServerShowsRetryWhichLoadsTheDashboard() throws Exception {
        final Accounts.User ana = owner(TestServer.signIn("ana"));
        video(ana, "A walk", 5, true, 8);
        final String api = System.getProperty("quavilin.api.url");
        // No server answers on this loopback port, so the calls fail at connection time rather
        // than with an HTTP error. That failure brings up the errors view instead of the
        // dashboard.
        System.setProperty("quavilin.api.url", "http://127.0.0.1:1/v1/");

        // dashboard() is not used here because the scroll view stays hidden until the retry.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.idleUntil(() -> main.findViewById(R.id.errors).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.content).getVisibility());

        // The property is restored before the click, so the calls the retry makes reach the server
        // again.
        System.setProperty("quavilin.api.url", api);
        main.findViewById(R.id.retry).performClick();
        TestServer.idleUntil(() -> main.findViewById(R.id.dashboard_scrollview).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("A walk"), row(main, R.id.dashboard_latest_list));
    }
}

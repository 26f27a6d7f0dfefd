package com.quavilin.channels;

import static com.quavilin.TestServer.idleUntil;
import static com.quavilin.TestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChannelInfoActivity;
import com.quavilin.entities.Channel;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.EntitiesFactory;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Channels: viewing one, subscribing, creating and editing, deleting, the latest ones. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Rule
    public final TestServer server = new TestServer();

    static Accounts.User user(JSONObject joined) throws Exception {
        return StubServer.accounts.byUuid(joined.getString("uuid"));
    }

    /** A ready video of the user's. */
    static Store.Video video(Accounts.User owner, String title) {
        final Store.Video v = StubServer.store.addVideo(owner, title);
        v.ready = true;
        return v;
    }

    /** A channel of the owner's holding the videos. */
    static Store.Channel channel(Accounts.User owner, String title, Store.Video... videos) {
        final Store.Channel c = StubServer.store.addChannel(owner, title);
        c.description = "All about " + title;
        for (Store.Video v : videos) {
            c.videos.add(v);
        }
        return c;
    }

    /** The channel as the server lists it. */
    static Channel listed(Store.Channel c) throws Exception {
        return EntitiesFactory.channel(new JSONObject(StubServer.store.channel(c, null).toString()));
    }

    static ChannelInfoActivity open(Channel channel) {
        return Robolectric.buildActivity(ChannelInfoActivity.class,
                new Intent().putExtra("EXTRA_CHANNEL", channel)).setup().get();
    }

    @Test
    public void viewingAChannelShowsItsInfoAndVideos() throws Exception {
        final Accounts.User ann = user(TestServer.join("ann"));
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"), video(ann, "Kitten"), video(ann, "Lion"));
        TestServer.signIn("bob");

        final Channel listed = listed(cats);
        // channel/get brings what changed since the channel was listed.
        cats.description = "Only cats";
        final ChannelInfoActivity screen = open(listed);
        idleUntil(() -> texts(screen).contains("Kitten") && texts(screen).contains("Only cats"));

        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("Cats", "Kitten", "Lion")));
        // The first video added is the cover, kept out of the grid.
        assertFalse(texts(screen).contains("Tabby"));
    }

    /** The options menu as the screen builds it now. */
    static Menu menu(Activity screen) {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the menu item, as it is now. */
    static void tap(Activity screen, int item) {
        final MenuItem menuItem = menu(screen).findItem(item);
        assertTrue(menuItem.isVisible());
        screen.onOptionsItemSelected(menuItem);
    }

    @Test
    public void subscribingFromTheChannelMenuListsTheSubscriber() throws Exception {
        final Accounts.User ann = user(TestServer.join("ann"));
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"));
        final Accounts.User bob = user(TestServer.signIn("bob"));
        final ChannelInfoActivity screen = open(listed(cats));
        assertFalse(menu(screen).findItem(R.id.unsubscribeMenuItem).isVisible());

        tap(screen, R.id.subscribeMenuItem);
        idleUntil(() -> menu(screen).findItem(R.id.unsubscribeMenuItem).isVisible());
        assertTrue(StubServer.store.subscribed(bob, cats));
        assertFalse(menu(screen).findItem(R.id.subscribeMenuItem).isVisible());

        // The second page lists the channel's subscribers.
        screen.getActionBar().setSelectedNavigationItem(1);
        idleUntil(() -> texts(screen).contains("bob"));

        tap(screen, R.id.unsubscribeMenuItem);
        idleUntil(() -> menu(screen).findItem(R.id.subscribeMenuItem).isVisible());
        assertFalse(StubServer.store.subscribed(bob, cats));
    }
}

/*
 * Exercises the channel screens against the StubServer's store. It covers viewing a channel,
 * subscribing from its menu and from the profile's subscriptions page, creating, editing and
 * deleting channels, the latest-channels list, and the main channel grid following changes.
 * Helpers seed the store directly with users from joined accounts, ready videos and channels
 * holding them. They turn a stored channel into the app's Channel as the server lists it, and open
 * ChannelInfoActivity waiting for its refresh. Menus are rebuilt from onCreateOptionsMenu at each
 * check, so item visibility reflects the screen's state at that moment. Outcomes are checked on
 * screen, through texts and idleUntil, and in the store's own fields.
 */
package com.quavilin.channels;

import static com.quavilin.TestServer.idleUntil;
import static com.quavilin.TestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.android.internal.view.menu.MenuBuilder;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChannelInfoActivity;
import com.quavilin.activities.EditChannelActivity;
import com.quavilin.activities.LatestChannelsActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Video;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Rows;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.ChannelHelper;
import com.quavilin.utils.EntitiesFactory;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Channels: viewing one, subscribing, creating and editing, deleting, the latest ones. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Rule
    public final TestServer server = new TestServer();

    static Accounts.User user(JSONObject joined) throws Exception {
        // Finds the server-side account of a joined user by the uuid in its JSON.
        return StubServer.accounts.byUuid(joined.getString("uuid"));
    }

    /** A ready video of the user's. */
    static Store.Video video(Accounts.User owner, String title) {
        final Store.Video v = StubServer.store.addVideo(owner, title);
        // The video is marked ready before use.
        v.ready = true;
        return v;
    }

    /** A channel of the owner's holding the videos. */
    static Store.Channel channel(Accounts.User owner, String title, Store.Video... videos) {
        final Store.Channel c = StubServer.store.addChannel(owner, title);
        c.description = "All about " + title;
        for (Store.Video v : videos) {
            // Videos keep the order given. The first one ends up as the cover, which the channel
            // screen keeps out of its grid.
            c.videos.add(v);
        }
        return c;
    }

    /** The channel as the server lists it. */
    static Channel listed(Store.Channel c) throws Exception {
        // Round-trips the store's listing through its text form into EntitiesFactory, giving the
        // Channel the app would receive. The second argument is null.
        return EntitiesFactory.channel(new JSONObject(StubServer.store.channel(c, null).toString()));
    }

    /** Opens the channel's screen and waits for channel/get's details, which replace the Channel it opened with. */
    static ChannelInfoActivity open(Channel channel) throws Exception {
        final ChannelInfoActivity screen = Robolectric.buildActivity(ChannelInfoActivity.class,
                new Intent().putExtra("EXTRA_CHANNEL", channel)).setup().get();
        // The screen swaps its channel field once channel/get answers, so the field no longer
        // holding the passed object means the details have arrived.
        idleUntil(() -> ReflectionHelpers.getField(screen, "channel") != channel);
        return screen;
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
        // A fresh MenuBuilder is filled on each call, so visibility follows the screen's current
        // state rather than an earlier menu.
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the menu item, as it is now. */
    static void tap(Activity screen, int item) {
        final MenuItem menuItem = menu(screen).findItem(item);
        // A hidden item fails here instead of being acted on.
        assertTrue(menuItem.isVisible());
        screen.onOptionsItemSelected(menuItem);
    }

    @Test
    public void subscribingFromTheChannelMenuListsTheSubscriber() throws Exception {
        final Accounts.User ann = user(TestServer.join("ann"));
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"));
        final Accounts.User bob = user(TestServer.signIn("bob"));
        final ChannelInfoActivity screen = open(listed(cats));
        // Before subscribing, only the subscribe item is shown.
        assertFalse(menu(screen).findItem(R.id.unsubscribeMenuItem).isVisible());

        tap(screen, R.id.subscribeMenuItem);
        // The menu flipping to unsubscribe marks the server's answer; the store is checked right
        // after.
        idleUntil(() -> menu(screen).findItem(R.id.unsubscribeMenuItem).isVisible());
        assertTrue(StubServer.store.subscribed(bob, cats));
        assertFalse(menu(screen).findItem(R.id.subscribeMenuItem).isVisible());

        // The second page lists the channel's subscribers.
        screen.getActionBar().setSelectedNavigationItem(1);
        // Navigation item 1 is the subscribers page, which loads and lists bob.
        idleUntil(() -> texts(screen).contains("bob"));

        tap(screen, R.id.unsubscribeMenuItem);
        idleUntil(() -> menu(screen).findItem(R.id.subscribeMenuItem).isVisible());
        assertFalse(StubServer.store.subscribed(bob, cats));
    }

    @Test
    public void theSubscribersPageLoadsAfterTheScreenIsRecreatedOnTheVideos() throws Exception {
        final Accounts.User ann = user(TestServer.join("ann"));
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"));
        // The subscription is written straight into the store before the screen opens.
        Rows.subscribe(user(TestServer.signIn("bob")), cats);
        final ActivityController<ChannelInfoActivity> controller = Robolectric.buildActivity(ChannelInfoActivity.class,
                new Intent().putExtra("EXTRA_CHANNEL", listed(cats))).setup();

        // as on a rotation
        final ChannelInfoActivity screen = controller.recreate().get();
        screen.getActionBar().setSelectedNavigationItem(1);
        idleUntil(() -> texts(screen).contains("bob"));
    }

    @Test
    public void theOwnSubscriptionsListUnsubscribesAndSubscribesBack() throws Exception {
        final Accounts.User ann = user(TestServer.join("ann"));
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"));
        final Accounts.User bob = user(TestServer.signIn("bob"));
        StubServer.store.subscriptions.add(new Store.Subscription(bob, cats));
        final UserActivity profile = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("com.quavilin.uuid", bob.uuid)).setup().get();
        final ViewPager pager = (ViewPager) profile.findViewById(R.id.pager);
        // Page 6 of the profile pager holds the subscriptions. instantiateItem returns that page's
        // fragment so its grid can be reached.
        pager.setCurrentItem(6);
        final GridView list = (GridView) ((Fragment) pager.getAdapter().instantiateItem(pager, 6)).getView().findViewById(R.id.videos);
        // Waits for both a row and the channel title, since the list fills only after the server
        // answers.
        idleUntil(() -> list.getChildCount() > 0 && texts(profile).contains("Cats"));
        final View row = list.getChildAt(0);

        row.findViewById(R.id.unsubscribe_button).performClick();
        // The row stays in the list, and its subscribe-back button becoming visible marks the
        // unsubscribe as done.
        idleUntil(() -> list.getChildAt(0).findViewById(R.id.subscribe_back_button).getVisibility() == View.VISIBLE);
        assertFalse(StubServer.store.subscribed(bob, cats));

        list.getChildAt(0).findViewById(R.id.subscribe_back_button).performClick();
        // The button hiding again marks the resubscribe as done.
        idleUntil(() -> list.getChildAt(0).findViewById(R.id.subscribe_back_button).getVisibility() == View.GONE);
        assertTrue(StubServer.store.subscribed(bob, cats));

        // The channel's picture opens it.
        list.getChildAt(0).findViewById(R.id.imageThumbnail).performClick();
        // The opened screen receives the same channel id through its EXTRA_CHANNEL parcelable.
        assertEquals(cats.id, ((Channel) TestServer.next(profile, ChannelInfoActivity.class).getIntent()
                .getParcelableExtra("EXTRA_CHANNEL")).getId());
    }

    /** The cell of the user's video in the edit screen's grid, once listed. */
    static View cell(EditChannelActivity edit, Store.Video video) throws Exception {
        final GridView grid = (GridView) edit.findViewById(R.id.videos);
        final View[] found = new View[1];
        // Repeats the search until the grid shows the video, since cells appear only after the
        // listing arrives.
        idleUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                final Object shown = grid.getChildAt(i).getTag(R.id.tag_key_entity);
                // Cells without an entity tag are skipped; the match is by video id.
                if (shown != null && ((Video) shown).getId() == video.id) {
                    found[0] = grid.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aChannelCreatedFromTheLatestChannelsMenuTopsThatList() throws Exception {
        final Accounts.User ann = user(TestServer.signIn("ann"));
        final Store.Video lion = video(ann, "Lion");
        channel(ann, "Cats", video(ann, "Tabby"));
        final LatestChannelsActivity latest = Robolectric.buildActivity(LatestChannelsActivity.class).setup().get();
        // The edit_channels item opens EditChannelActivity for a new channel.
        tap(latest, R.id.edit_channels);
        final EditChannelActivity edit = TestServer.next(latest, EditChannelActivity.class);
        // A new channel has nothing to delete.
        assertFalse(menu(edit).findItem(R.id.deleteMenuItem).isVisible());

        ((EditText) edit.findViewById(R.id.tvTitle)).setText("Dogs");
        ((EditText) edit.findViewById(R.id.tvDescription)).setText("Good ones");
        // The one video chosen becomes the cover.
        cell(edit, lion).performClick();
        tap(edit, R.id.saveMenuItem);
        idleUntil(edit::isFinishing);

        final Store.Channel dogs = Store.find(StubServer.store.channels, c -> c.owner == ann);
        assertEquals("Dogs", dogs.title);
        assertEquals("Good ones", dogs.description);
        assertEquals(Arrays.asList(lion), dogs.videos);
        assertEquals(lion.id, dogs.front);

        // The latest channels, newest first; a tap opens one.
        final LatestChannelsActivity again = Robolectric.buildActivity(LatestChannelsActivity.class).setup().get();
        final GridView grid = (GridView) again.findViewById(R.id.videos);
        // Both channels must be in the grid before the order is checked.
        idleUntil(() -> grid.getChildCount() >= 2);
        // Newest first, so the just-created Dogs leads Cats.
        assertEquals("Dogs", ((Channel) grid.getItemAtPosition(0)).getTitle());
        assertEquals("Cats", ((Channel) grid.getItemAtPosition(1)).getTitle());
        // Position 0 opens Dogs, whose description shows once the screen has loaded it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        final ChannelInfoActivity screen = TestServer.next(again, ChannelInfoActivity.class);
        idleUntil(() -> texts(screen).contains("Good ones"));
    }

    @Test
    public void editingAChannelSavesItsTitleCoverAndVideos() throws Exception {
        final Accounts.User ann = user(TestServer.signIn("ann"));
        final Store.Video tabby = video(ann, "Tabby");
        final Store.Video lion = video(ann, "Lion");
        final Store.Video puma = video(ann, "Puma");
        final Store.Channel cats = channel(ann, "Cats", tabby, lion);
        final ChannelInfoActivity screen = open(listed(cats));
        idleUntil(() -> texts(screen).contains("Lion"));

        tap(screen, R.id.editMenuItem);
        // The request is peeked before TestServer.next takes it, because receiveResult below needs
        // the original intent.
        final Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        final EditChannelActivity edit = TestServer.next(screen, EditChannelActivity.class);
        ((EditText) edit.findViewById(R.id.tvTitle)).setText("Big cats");
        // The cover is picked among the channel's videos.
        final GridView covers = (GridView) edit.findViewById(R.id.grid);
        // The cover grid holds the channel's two videos. The one whose id is lion's is tapped.
        idleUntil(() -> covers.getCount() >= 2);
        for (int i = 0; i < 2; i++) {
            if (((Video) covers.getItemAtPosition(i)).getId() == lion.id) {
                covers.performItemClick(null, i, i);
            }
        }
        // The cover stays in the channel; another video of the user's joins it.
        cell(edit, lion).performClick();
        // The cover cannot be removed, so the tap only shows a toast and lion stays.
        assertEquals(edit.getString(R.string.cannot_remove_front_video), ShadowToast.getTextOfLatestToast());
        cell(edit, puma).performClick();
        tap(edit, R.id.saveMenuItem);
        idleUntil(edit::isFinishing);
        assertEquals("Big cats", cats.title);
        assertEquals(lion.id, cats.front);
        // New videos join at the end, after the existing ones.
        assertEquals(Arrays.asList(tabby, lion, puma), cats.videos);

        // The channel screen shows the saved channel, its new cover kept out of the grid.
        shadowOf(screen).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idleUntil(() -> texts(screen).containsAll(Arrays.asList("Big cats", "Tabby", "Puma")));
        assertFalse(texts(screen).contains("Lion"));
    }

    @Test
    public void aVideoTappedTwiceInTheEditScreenLeavesTheChannelUnchanged() throws Exception {
        final Accounts.User ann = user(TestServer.signIn("ann"));
        final Store.Video puma = video(ann, "Puma");
        final Store.Video lynx = video(ann, "Lynx");
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"), video(ann, "Lion"), puma);
        final ChannelInfoActivity screen = open(listed(cats));
        tap(screen, R.id.editMenuItem);
        final EditChannelActivity edit = TestServer.next(screen, EditChannelActivity.class);
        // Puma is in the channel, so its two taps remove it and add it back. Lynx is not, so its
        // taps add and then remove it. The saved channel therefore ends up unchanged.
        for (Store.Video v : Arrays.asList(puma, puma, lynx, lynx)) {
            cell(edit, v).performClick();
        }
        tap(edit, R.id.saveMenuItem);
        idleUntil(edit::isFinishing);
        // The default is true, so a missing IS_MODIFIED extra fails this assert as well.
        assertFalse(shadowOf(edit).getResultIntent().getBooleanExtra("com.quavilin.channel_edit.IS_MODIFIED", true));
    }

    @Test
    public void deletingAChannelClosesIt() throws Exception {
        final Accounts.User ann = user(TestServer.signIn("ann"));
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"));
        final ChannelInfoActivity screen = open(listed(cats));

        tap(screen, R.id.deleteMenuItem);
        // Runs queued main-thread work so the confirmation dialog is showing before its button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(screen::isFinishing);

        assertTrue(cats.deleted);
        // EXTRA_DELETED in the result tells the caller that the channel is gone.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("com.quavilin.fragment_utils.EXTRA_DELETED", false));
    }

    @Test
    public void onlyTheOwnerMayEditOrDeleteAndOthersMaySubscribe() throws Exception {
        final Accounts.User ann = user(TestServer.signIn("ann"));
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"));
        // ann owns the channel, so she gets edit and delete but neither subscribe item.
        Menu menu = menu(open(listed(cats)));
        assertTrue(menu.findItem(R.id.editMenuItem).isVisible() && menu.findItem(R.id.deleteMenuItem).isVisible());
        assertFalse(menu.findItem(R.id.subscribeMenuItem).isVisible() || menu.findItem(R.id.unsubscribeMenuItem).isVisible());
        // The register item stays hidden for the signed-in owner.
        assertFalse(menu.findItem(R.id.registerMenuItem).isVisible());

        // Signs in bob in ann's place, so the reopened screen is seen by someone who is not the
        // owner.
        TestServer.signIn("bob");
        final ChannelInfoActivity screen = open(listed(cats));
        menu = menu(screen);
        assertFalse(menu.findItem(R.id.editMenuItem).isVisible() || menu.findItem(R.id.deleteMenuItem).isVisible());
        assertTrue(menu.findItem(R.id.subscribeMenuItem).isVisible());
        // Anyone may share it.
        assertEquals("Cats http://www.videoapp.example/channel/" + cats.id,
                ChannelHelper.getShareIntent(screen.getIntent().getParcelableExtra("EXTRA_CHANNEL"), screen).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Posts the call signed, as the app's screens do, and waits for its answer. */
    static void call(String path, Object... params) throws Exception {
        // The callback does nothing; the answer is read from get instead.
        final SignedCall call = new SignedCall(path, "POST") {
            @Override
            protected void safeOnPostExecute(Result result) {
            }
        };
        call.executeInParallel(params);
        // Waits up to ten seconds for the background result and requires the server's code 0.
        assertEquals(0, call.get(10, TimeUnit.SECONDS).optInt("code", -1));
    }

    @Test
    public void channelChangesReachTheOpenChannelGrid() throws Exception {
        final Accounts.User ann = user(TestServer.signIn("ann"));
        final Store.Channel cats = channel(ann, "Cats", video(ann, "Tabby"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dashboard becomes visible once its content has loaded.
        idleUntil(() -> main.findViewById(R.id.dashboard_scrollview).getVisibility() == View.VISIBLE);
        // The channels "more" link swaps in the CHANNELS fragment, whose view appears only later.
        main.findViewById(R.id.dashboard_channels_more).performClick();
        idleUntil(() -> main.getFragmentManager().findFragmentByTag("CHANNELS").getView() != null);
        final GridView grid = (GridView) main.getFragmentManager().findFragmentByTag("CHANNELS").getView().findViewById(R.id.videos);
        // ann's one channel is listed before any change is made.
        idleUntil(() -> grid.getCount() == 1);

        // A save without an id creates a channel, which appears after Cats at position 1.
        call("channel/save.json", "title", "Dogs");
        idleUntil(() -> grid.getCount() == 2 && "Dogs".equals(((Channel) grid.getItemAtPosition(1)).getTitle()));
        // Deleting Cats leaves Dogs alone at position 0.
        call("channel/delete.json", "id", cats.id);
        idleUntil(() -> grid.getCount() == 1 && "Dogs".equals(((Channel) grid.getItemAtPosition(0)).getTitle()));
        // A save that carries an existing id renames that channel in place.
        call("channel/save.json", "id", ((Channel) grid.getItemAtPosition(0)).getId(), "title", "Hounds");
        idleUntil(() -> "Hounds".equals(((Channel) grid.getItemAtPosition(0)).getTitle()));
    }
}

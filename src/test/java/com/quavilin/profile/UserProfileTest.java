/*
 * Exercises UserActivity under Robolectric against StubServer's accounts and store. Each test
 * seeds users, videos, channels, likes, subscriptions or follows. It then opens a profile by a
 * uuid extra, a share link or the main drawer, and waits for the screen's texts before asserting.
 * Tab 0 is the profile itself; the second test walks tabs 1 to 6, expects exactly one row on each,
 * and matches it by title or username. The static find helper is also used by InviteTest.
 */
package com.quavilin.profile;

import static com.quavilin.TestServer.idleUntil;
import static com.quavilin.TestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.LandingHttpActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.adapters.BaseListAdapter;
import com.quavilin.entities.Channel;
import com.quavilin.entities.User;
import com.quavilin.entities.Video;
import com.quavilin.fragments.MenuFragment;
import com.quavilin.fragments.VideoGridFragment;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A user's profile: UserActivity loads it and shows it on the first tab, and each tab lists what
 * the stand-in server holds for that user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /**
     * JUnit creates a new test instance, and so a new TestServer rule, for each test method.
     */
    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void aProfileOpenedByUuidShowsTheUserAndTheirVideos() throws Exception {
        // join returns the new account as JSON; its uuid looks up the StubServer account that will
        // own the video.
        final JSONObject bob = TestServer.join("bob");
        final Accounts.User owner = StubServer.accounts.byUuid(bob.getString("uuid"));
        // The video is marked ready as it is added; the test then expects it on the videos tab.
        StubServer.store.addVideo(owner, "Harbour at dawn").ready = true;
        TestServer.signIn("alice");

        final UserActivity screen = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("com.quavilin.uuid", owner.uuid)).setup().get();
        // The profile fills in after setup returns, so the assertions wait for the username to
        // appear among the screen's texts.
        idleUntil(() -> texts(screen).contains("bob"));

        // The signed-in user, alice, is viewing someone else's profile, so follow must be visible;
        // on one's own profile both buttons are gone, as the last test checks. The failure message
        // lists all texts on screen.
        assertTrue(texts(screen).toString(), screen.findViewById(R.id.user_follow).getVisibility() == View.VISIBLE);
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Page 1's title counts the user's videos, so the single seeded video gives "1 video".
        assertEquals("1 video", pager.getAdapter().getPageTitle(1).toString());
        final VideoGridFragment videos = fragment(screen, VideoGridFragment.class);
        // The grid's data is waited for separately from the header before item 0 is read.
        idleUntil(() -> videos.getAdapter().getData().size() == 1);
        assertEquals("Harbour at dawn", videos.getAdapter().getItem(0).getTitle());
    }

    @Test
    public void eachTabListsWhatTheServerHoldsAndAFollowerOpensTheirProfile() throws Exception {
        final Accounts.User bob = StubServer.accounts.byUuid(TestServer.join("bob").getString("uuid"));
        final Accounts.User carol = StubServer.accounts.byUuid(TestServer.join("carol").getString("uuid"));
        StubServer.store.addVideo(bob, "Harbour at dawn").ready = true;
        final Store.Video walk = StubServer.store.addVideo(carol, "Cliff walk");
        walk.ready = true;
        StubServer.store.addChannel(bob, "Bob's picks");
        // One row per relation: bob likes carol's video and subscribes to carol's channel. The two
        // Follow rows link carol and bob both ways, so both follow tabs hold carol.
        StubServer.store.likes.add(new Store.Like(bob, walk));
        StubServer.store.subscriptions.add(new Store.Subscription(bob, StubServer.store.addChannel(carol, "Carol's trails")));
        StubServer.store.follows.add(new Store.Follow(carol, bob));
        StubServer.store.follows.add(new Store.Follow(bob, carol));
        TestServer.signIn("alice");

        final UserActivity screen = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("com.quavilin.uuid", bob.uuid)).setup().get();
        idleUntil(() -> texts(screen).contains("bob"));
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // The expected row for each tab, in pager order from tab 1: bob's video, bob's channel,
        // carol for each of the two follow tabs, the liked video, and the subscribed channel.
        final String[] expected = {"Harbour at dawn", "Bob's picks", "carol", "carol", "Cliff walk", "Carol's trails"};
        for (int tab = 1; tab <= expected.length; tab++) {
            // Selecting the tab first lets the pager create that page; instantiateItem then hands
            // back the fragment for that position.
            pager.setCurrentItem(tab);
            final Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
            final BaseListAdapter<?> rows = (BaseListAdapter<?>) find(page.getView(), GridView.class).getAdapter();
            // Each tab's list loads on its own, so the wait is repeated per tab and needs exactly
            // one row.
            idleUntil(() -> rows.getData().size() == 1);
            final Object row = rows.getItem(0);
            // The page title is the failure message. The row's type picks the field compared: the
            // title of a Video or Channel, otherwise the username of a User.
            assertEquals(pager.getAdapter().getPageTitle(tab).toString(), expected[tab - 1],
                    row instanceof Video ? ((Video) row).getTitle() : row instanceof Channel ? ((Channel) row).getTitle() : ((User) row).getUsername());
        }

        // Tab 3 is the first follow tab, whose single row is carol.
        pager.setCurrentItem(3);
        final GridView followers = find(((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView(), GridView.class);
        idleUntil(() -> followers.getChildCount() > 0);
        // Clicking the row should start another UserActivity, which TestServer.next picks up and
        // which must show carol.
        followers.getChildAt(0).performClick();
        final UserActivity follower = TestServer.next(screen, UserActivity.class);
        assertTrue(texts(follower).contains("carol"));
    }

    @Test
    public void aShareLinkOpensTheProfileByUserId() throws Exception {
        final JSONObject bob = TestServer.join("bob");
        // Only create() is run on the landing activity. The path uses the numeric userId, not the
        // uuid, followed by "-bob"; a userId of 12 gives "/user/12-bob".
        final LandingHttpActivity link = Robolectric.buildActivity(LandingHttpActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.videoapp.example/user/" + bob.getInt("userId") + "-bob"))).create().get();

        final UserActivity screen = TestServer.next(link, UserActivity.class);
        idleUntil(() -> texts(screen).contains("bob"));
    }

    @Test
    public void anUnknownUserShowsTheErrorOnTheProfileTab() throws Exception {
        final UserActivity screen = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("com.quavilin.uuid", "no-such-uuid")).setup().get();
        // An unknown uuid puts the not-found text on the profile tab and raises a server-error
        // toast, while the activity stays open.
        idleUntil(() -> texts(screen).contains(screen.getString(R.string.user_not_found)));
        assertEquals(screen.getString(R.string.message_serverErrorText), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theOwnProfileFromTheDrawerHandsTheUserBack() throws Exception {
        TestServer.signIn("alice");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer's list is reached through the fragment tagged "menu", and item 0 opens the
        // signed-in user's own profile.
        final ListView menu = ((MenuFragment) main.getFragmentManager().findFragmentByTag("menu")).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);

        final UserActivity screen = TestServer.next(main, UserActivity.class);
        // The own profile reports back by setting RESULT_OK with the User in the result intent,
        // keyed by the User class name as read below.
        idleUntil(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        assertEquals(View.GONE, screen.findViewById(R.id.user_follow).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.user_unfollow).getVisibility());
        final User own = shadowOf(screen).getResultIntent().getParcelableExtra(User.class.getName());
        assertEquals("alice", own.getUsername());
    }

    /** The first view of the type in the tree, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a match at the root returns the root.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The loop condition also guards the cast: for a plain View it is false at once, and the
        // method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = find(((ViewGroup) view).getChildAt(i), type);
            // The first match in the earliest child subtree wins; later siblings are not searched.
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Looks only at fragments the activity's FragmentManager holds and returns the first of the
     * type. If none matches, it fails the test with an AssertionError naming the class.
     */
    static <T extends Fragment> T fragment(UserActivity screen, Class<T> type) {
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }
}

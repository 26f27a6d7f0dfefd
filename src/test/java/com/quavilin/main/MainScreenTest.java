/*
 * Tests MainActivity's frame: the drawer, the root pager's two pages and the drawer menu's rows.
 * tap() clicks a row of the ListFragment tagged "menu" and returns the started intent together
 * with its request code. started() reduces an intent to one comparable string: the short class
 * name when the intent names a component, otherwise its action and data. A multi-touch test feeds
 * the root pager a two-finger gesture built by twoFingers(), and a last test makes unresolvable
 * intents fail so the rate row starts nothing.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChatActivity;
import com.quavilin.activities.ChooseContactTypeActivity;
import com.quavilin.activities.EditChannelActivity;
import com.quavilin.activities.EditVideoActivity;
import com.quavilin.activities.LandingActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.SettingsActivity;
import com.quavilin.activities.StaticPages;
import com.quavilin.activities.UserActivity;
import com.quavilin.fragments.DashboardFragment;
import com.quavilin.fragments.DummyFragment;
import com.quavilin.utils.UserUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The main screen: the root pager holds the dashboard and a placeholder details page, and each
 * row of the drawer menu starts its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final TestServer server = new TestServer();

    /** Taps the drawer menu's row and returns what it started. */
    private static ShadowActivity.IntentForResult tap(MainActivity main, int row) {
        // The item click passes a null view and uses the row index as both position and id, so the
        // menu's listener must act on the position alone.
        final ListFragment menu = (ListFragment) main.getFragmentManager().findFragmentByTag("menu");
        menu.getListView().performItemClick(null, row, row);
        // Each started activity is taken off Robolectric's queue, so every tap reads only its own
        // intent; the result is null when nothing was started.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static String started(MainActivity main, int row) {
        final Intent next = tap(main, row).intent;
        return next.getComponent() == null ? next.getAction() + " " + next.getData() : next.getComponent().getShortClassName();
    }

    @Test
    public void drawerRowsOpenTheirScreensAndThePagerStartsOnTheDashboard() throws Exception {
        TestServer.signIn("ana");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.root_slider)).getDrawerLockMode(GravityCompat.START));
        assertTrue(main.getFragmentManager().findFragmentByTag("dashboard") instanceof DashboardFragment);
        assertTrue(main.getFragmentManager().findFragmentByTag("mock") instanceof DummyFragment);

        // Row 0 opens the signed-in user's profile, keyed by UserUtil's UUID, and starts it for a
        // result with request code 1.
        final ShadowActivity.IntentForResult profile = tap(main, 0);
        assertEquals(UserActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals(UserUtil.getUUID(), profile.intent.getStringExtra("com.quavilin.uuid"));
        assertEquals(1, profile.requestCode);

        final ShadowActivity.IntentForResult pick = tap(main, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        final Uri picked = Uri.parse("content://media/video/7");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        final Intent upload = shadowOf(main).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(picked, upload.getData());

        assertEquals(".activities." + EditChannelActivity.class.getSimpleName(), started(main, 2));
        assertEquals(".activities." + ChooseContactTypeActivity.class.getSimpleName(), started(main, 3));
        assertEquals(".activities." + ChatActivity.class.getSimpleName(), started(main, 4));
        assertEquals(".activities." + SettingsActivity.class.getSimpleName(), started(main, 7));
        assertEquals(".activities." + StaticPages.class.getSimpleName(), started(main, 8));
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.quavilin", started(main, 9));

        // Row 5 is checked last because it signs the user out and finishes the activity: the user
        // is no longer loaded and main is finishing, which would spoil any later taps.
        assertEquals(".activities." + LandingActivity.class.getSimpleName(), started(main, 5));
        assertFalse(UserUtil.isUserLoaded());
        assertTrue(main.isFinishing());
    }

    /** An event of two fingers, the first at (x, y), the second halfway to the left edge. */
    private static MotionEvent twoFingers(int action, float x, float y) {
        final MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = x;
        coords[0].y = coords[1].y = y;
        coords[1].x = x / 2;
        // The event has down time 0, event time 10, two pointers, no meta or button state, a
        // precision of 1 on both axes, and zero for device, edge flags, source and flags.
        return MotionEvent.obtain(0, 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aSecondFingerWhileTheFirstIsAtTheRightEdgeLeavesThePagerOnTheDashboard() throws Exception {
        TestServer.signIn("ana");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = main.findViewById(R.id.root_pager);
        // The first finger goes one pixel inside the pager's right edge, halfway down; the
        // assertion makes sure layout gave the pager a width.
        final float x = pager.getWidth() - 1, y = pager.getHeight() / 2;
        assertTrue(x > 0);

        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks the second pointer, index 1, as the one
        // going down and then up.
        pager.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y));
        pager.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        // The down, second-finger, up sequence must leave the pager on page 0, the dashboard.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theRateRowWithoutAStoreOpensNothing() throws Exception {
        TestServer.signIn("ana");
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent nothing resolves, as with the market link here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The rate row starts nothing, and the next line shows the menu still works afterwards.
        assertEquals(null, tap(main, 9));
        assertEquals(".activities." + SettingsActivity.class.getSimpleName(), started(main, 7));
    }
}

package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChooseContactTypeActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.Video;
import com.quavilin.fragments.DashboardFragment;
import com.quavilin.fragments.dialog.RateDialog;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Realtime on the main screen: its updates/ polls bring the invite and rate prompts, reload the
 * rows that a new or dropped video changes, and pass each batch on to the open grids.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    @Rule
    public final TestServer server = new TestServer();

    /** What the app sends at each start with a signed-in user (Quavilin.onCreate). */
    static void appStart() throws Exception {
        final SignedCall call = new SignedCall("android/subscribed.json", "GET") {
            @Override
            protected void safeOnPostExecute(Result result) {
            }
        };
        call.executeInParallel();
        call.get(10, TimeUnit.SECONDS);
    }

    private static boolean latestRowHas(MainActivity main, String title) {
        for (Object v : ((DashboardFragment.SlidingAdapter<?, ?>) ((ViewPager) main.findViewById(R.id.dashboard_latest_list)).getAdapter()).getEntities()) {
            if (title.equals(((Video) v).getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pollsBringPromptsAndVideoChanges() throws Exception {
        final Accounts.User ana = DashboardTest.owner(TestServer.signIn("ana"));
        final Store.Video walk = DashboardTest.video(ana, "A walk", 5, false, 0);
        appStart();
        appStart();
        appStart();

        final MainActivity main = DashboardTest.dashboard();
        TestServer.idleUntil(() -> main.getFragmentManager().findFragmentByTag("RateDialog") instanceof RateDialog);
        assertEquals(ChooseContactTypeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.dashboard_latest_more).performClick();
        final AbsListView grid = GridsTest.cells(main, "LATEST", R.id.video_grid, 1);
        final Store.Video fresh = DashboardTest.video(ana, "Fresh", 0, false, 0);
        StubServer.events.publish("newvideo", StubServer.store.video(fresh, null), r -> true);
        TestServer.idleUntil(() -> latestRowHas(main, "Fresh") && grid.getCount() == 2);
        assertEquals(fresh.id, grid.getItemIdAtPosition(0));

        walk.deleted = true;
        StubServer.events.publish("dropvideo", JsonNodeFactory.instance.objectNode().put("videoId", walk.id), r -> true);
        TestServer.idleUntil(() -> !latestRowHas(main, "A walk") && grid.getCount() == 1);
        assertTrue(latestRowHas(main, "Fresh"));
    }
}

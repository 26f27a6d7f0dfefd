/*
 * Drives the video screen under Robolectric against the stub server to check the share intent and
 * the Facebook sharing toggle. Each test seeds a ready video with VideoScreens.seed and opens the
 * screen the way NavigateTo does, waiting until it has loaded. It then reads the options menu,
 * which VideoScreens.menu rebuilds on each call. The toggle test checks both the menu items and
 * what user/sharePermissions.json reports for the viewer, through fbView.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.stubserver.Store;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sharing the video, and the Facebook auto-share toggle. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void theShareMenuSendsTheTitleWithTheVideosPage() throws Exception {
        final Store.Video v = VideoScreens.seed(TestServer.join("author").getString("uuid"), "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        // The menu is built before the share intent is read, so that its share provider exists
        // when the default share history model is queried.
        VideoScreens.menu(screen);

        final Intent share = ActivityChooserModel.get(screen, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("A walk http://www.videoapp.example/" + v.id, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFacebookUserTurnsSharingOfViewedVideosOffAndOn() throws Exception {
        final JSONObject viewer = VideoScreens.facebookUser("viewer-token", true);
        final Store.Video v = VideoScreens.seed(TestServer.join("author").getString("uuid"), "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        // The viewer was made with sharing and signed in, so the stop item is expected once the
        // screen has loaded that state; the test idles until then before tapping.
        TestServer.idleUntil(() -> VideoScreens.menu(screen).findItem(R.id.menu_stop_sharing).isVisible());

        VideoScreens.tap(screen, R.id.menu_stop_sharing);
        TestServer.idleUntil(() -> VideoScreens.menu(screen).findItem(R.id.menu_start_sharing).isVisible());
        assertEquals(screen.getString(R.string.settings_activity_sharing_off), ShadowToast.getTextOfLatestToast());
        // The server must now report fb_view 0 for the viewer, and 1 again after the start item is
        // tapped below.
        assertEquals(0, fbView(viewer));
        assertFalse(VideoScreens.menu(screen).findItem(R.id.menu_stop_sharing).isVisible());

        VideoScreens.tap(screen, R.id.menu_start_sharing);
        TestServer.idleUntil(() -> VideoScreens.menu(screen).findItem(R.id.menu_stop_sharing).isVisible());
        assertEquals(1, fbView(viewer));
    }

    /**
     * Asks the stub server for the user's share permissions, signed with the token from
     * user/fbauth.json, and returns the fb_view value; a reply without it makes getJSONObject or
     * getInt throw and fails the test.
     */
    private static int fbView(JSONObject user) throws Exception {
        return QuavilinApi.call("user/sharePermissions.json", "GET", QuavilinApi.toNameValueList(0,
                "uuid", user.getString("uuid"), "sign", user.getString("token")), 0)
                .getJSONObject("sharePermissions").getInt("fb_view");
    }
}

/*
 * Checks how the video screen shows a video the viewer may not watch, a video that does not exist,
 * and a comment sent on a video removed after loading. Screens are opened by id alone, so nothing
 * about the video is handed in. State is changed straight on the stored objects, for example by
 * setting deleted, and the screen is expected to see it in the next server reply.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The codes the video screen reads: 120 and 96 (not allowed to watch), 121 (no such video). */
@RunWith(RobolectricTestRunner.class)
public class PermissionCodesTest {

    @Rule
    public final TestServer server = new TestServer();

    /** Opens the screen by id alone, as a web link (LandingHttpActivity) does. */
    private static VideoInfoActivity openById(int id) {
        // Only the VIDEO_ID extra is set, with no video entity or playlist, so what the screen
        // shows comes from its own requests.
        return Robolectric.buildActivity(VideoInfoActivity.class,
                new Intent().putExtra("com.quavilin.video_activity.VIDEO_ID", id)).setup().get();
    }

    @Test
    public void aVideoNotYetPublicOrRemovedIsNotShownAndAMissingOneSaysNothingOfIt() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        TestServer.signIn("viewer");
        // pending is added with store.addVideo rather than VideoScreens.seed, and removed is
        // seeded and then marked deleted. Each must show permission_denied_title with video_data
        // hidden.
        final Store.Video pending = StubServer.store.addVideo(StubServer.accounts.byUuid(author), "Pending");
        final Store.Video removed = VideoScreens.seed(author, "Removed");
        removed.deleted = true;

        for (Store.Video v : new Store.Video[] {pending, removed}) {
            final VideoInfoActivity screen = openById(v.id);
            TestServer.idleUntil(() -> screen.findViewById(R.id.permission_denied_title).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, screen.findViewById(R.id.video_data).getVisibility());
        }

        // Id 999 matches no seeded video. Its screen shows try_again in the footer, while the
        // header's permission_denied_title and try_again both stay gone.
        final VideoInfoActivity missing = openById(999);
        TestServer.idleUntil(() -> VideoScreens.footer(missing).findViewById(R.id.try_again).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, VideoScreens.header(missing).findViewById(R.id.permission_denied_title).getVisibility());
        assertEquals(View.GONE, VideoScreens.header(missing).findViewById(R.id.try_again).getVisibility());
    }

    @Test
    public void commentingOnAVideoRemovedMeanwhileClosesTheScreen() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        TestServer.signIn("viewer");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        // The video is deleted after the screen loaded, so the problem surfaces only when the
        // comment is sent. The screen finishes with a toast, and no comment is stored.
        v.deleted = true;

        ((android.widget.EditText) screen.findViewById(R.id.comment_text_field)).setText("Hello");
        screen.findViewById(R.id.comment_submit_button).performClick();
        TestServer.idleUntil(screen::isFinishing);
        assertEquals("This video is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.store.comments.isEmpty());
    }
}

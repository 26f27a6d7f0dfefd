/*
 * Covers playback on the video screen, reading the player state from Robolectric's
 * ShadowVideoView. The tests press header buttons or call listeners and activity methods directly.
 * They then read both the shadow and the stub store, whose views and impressions record what the
 * app reported. They check the single view counted on play, the HD switch resuming at the same
 * position, landscape fullscreen hiding all but the player, and the next-video offer at completion
 * together with replay.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Open a video and play it; the HD/SD switch, fullscreen, completion with the next video, replay. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void playingCountsOneViewAndShowsTheControls() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        TestServer.signIn("viewer");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        final View header = VideoScreens.header(screen);
        final ShadowVideoView player = VideoScreens.player(screen);

        // Before play, the title, author and stream URL are already in place, and no view has been
        // counted.
        assertEquals("A walk", screen.getActionBar().getTitle());
        assertTrue(TestServer.texts(screen).contains("author"));
        assertEquals(Store.fileUrl(v.file), player.getVideoURIString());
        assertEquals(0, v.views);

        header.findViewById(R.id.play_button).performClick();
        // One press yields exactly one view plus a "view" impression. The controller is then shown
        // and the play button hidden.
        TestServer.idleUntil(() -> v.views == 1 && v.impressions.contains("view"));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.VISIBLE, header.findViewById(R.id.controller).getVisibility());
        assertNotEquals(View.VISIBLE, header.findViewById(R.id.play_button).getVisibility());
    }

    @Test
    public void switchingToHdReloadsTheStreamAndResumesWhereItWas() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        final View header = VideoScreens.header(screen);
        final ShadowVideoView player = VideoScreens.player(screen);
        header.findViewById(R.id.play_button).performClick();
        TestServer.idleUntil(() -> v.views == 1);
        final VideoView video = header.findViewById(R.id.header_videoview);
        // The player is moved to 12000 ms before the quality switch, so the resume position can be
        // checked afterwards.
        video.seekTo(12000);

        // The HD switch stops the player right away and reloads the stream. The test waits for a
        // prepared listener, fires it by hand with null, and expects the player back at 12000 and
        // started.
        header.findViewById(R.id.hd_switcher).performClick();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        TestServer.idleUntil(() -> player.getOnPreparedListener() != null);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(12000, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // a later replay starts where the player stands, not at the remembered position
        player.getOnCompletionListener().onCompletion(null);
        video.seekTo(0);
        screen.replayVideo(null);
        assertEquals(0, video.getCurrentPosition());
    }

    @Test
    public void fullscreenShowsOnlyThePlayer() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        final ListView list = screen.findViewById(R.id.comments);

        // The fullscreen button only requests user landscape. The rotation itself is delivered by
        // copying the current configuration, setting its orientation to landscape and passing it
        // to onConfigurationChanged.
        VideoScreens.header(screen).findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, screen.getRequestedOrientation());
        final Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.onConfigurationChanged(landscape);

        // In landscape the action bar hides and the comments list shrinks to a single item. A
        // "fullscreen" impression is reported as well.
        assertFalse(screen.getActionBar().isShowing());
        assertEquals(1, list.getAdapter().getCount());
        TestServer.idleUntil(() -> v.impressions.contains("fullscreen"));
    }

    @Test
    public void atTheEndTheNextVideoIsOfferedAndReplayPlaysAgain() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        final Store.Video v = VideoScreens.seed(author, "A walk");
        VideoScreens.seed(author, "A run");
        final VideoInfoActivity screen = VideoScreens.open(v);
        // the next video is the first related one, which video/related.json brings
        TestServer.idleUntil(() -> org.robolectric.util.ReflectionHelpers.getField(screen, "nextVideo") != null);
        final View header = VideoScreens.header(screen);
        final ShadowVideoView player = VideoScreens.player(screen);
        header.findViewById(R.id.play_button).performClick();
        TestServer.idleUntil(() -> v.views == 1);

        // Completion is fired by hand, and the main looper is run forward two seconds before the
        // next-video and post-video controls are checked.
        player.getOnCompletionListener().onCompletion(null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, header.findViewById(R.id.controller_next_video).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.controller_post_video).getVisibility());

        // Replay counts a second view, bringing views to 2, and hides the next-video control
        // again.
        screen.replayVideo(null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        TestServer.idleUntil(() -> v.views == 2);
        assertEquals(View.GONE, header.findViewById(R.id.controller_next_video).getVisibility());
    }
}

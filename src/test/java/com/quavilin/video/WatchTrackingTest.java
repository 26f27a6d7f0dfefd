/*
 * Plays a seeded video as a signed-in Facebook viewer and follows what the screen reports to the
 * stub server. It checks a view impression on play, and a midpoint impression plus a watch record
 * once half of the 60-second duration is reached. It then checks the watch's duration after a
 * later pause, a pause impression, and the removal of every watch through the wipe menu item.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.VideoView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Impressions, the half-watch and its update for a Facebook viewer, and wiping that watch list. */
@RunWith(RobolectricTestRunner.class)
public class WatchTrackingTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void theMidpointAndALaterPauseAreReportedAndTheWatchListCanBeWiped() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        VideoScreens.facebookUser("viewer-token", true);
        final Store.Video v = VideoScreens.seed(author, "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        final VideoView video = VideoScreens.header(screen).findViewById(R.id.header_videoview);
        // A duration of 60000 ms puts the midpoint at 30000 ms, the position sought next.
        shadowOf(video).setDuration(60000);

        VideoScreens.header(screen).findViewById(R.id.play_button).performClick();
        TestServer.idleUntil(() -> v.impressions.contains("view"));
        video.seekTo(30000);
        // Advancing the main looper by 30 seconds lets timed work posted there run and see the new
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestServer.idleUntil(() -> v.impressions.contains("midpoint") && !StubServer.store.watches.isEmpty());
        final Store.Watch watch = StubServer.store.watches.get(0);
        assertEquals(v, watch.video);

        video.seekTo(40000);
        TestServer.idleUntil(() -> {
            // pause is called inside the condition, so it is repeated on each poll until the watch
            // carries a duration.
            video.pause();
            return watch.duration != null;
        });
        // The pause at 40000 ms is stored as "40", whole seconds.
        assertEquals("40", watch.duration);
        TestServer.idleUntil(() -> v.impressions.contains("pause"));

        VideoScreens.tap(screen, R.id.menu_wipe_watch_list);
        TestServer.idleUntil(() -> StubServer.store.watches.isEmpty());
        TestServer.idleUntil(() -> screen.getString(R.string.success_wiped_watched_list).equals(ShadowToast.getTextOfLatestToast()));
    }
}

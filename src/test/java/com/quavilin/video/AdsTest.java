/*
 * Checks what the video screen does when play is pressed, depending on the ad value stored on the
 * video. Each test builds the screen through play and then checks two things: whether another
 * activity was started, and what state Robolectric's shadowed video view reached. An empty value
 * starts playback directly, and so does a watch reply whose adType key is removed by wrapping the
 * stub route. "yume" starts AdActivity for a result. "zoomin" plays inside the header and leaves
 * the ad player hidden once the video starts.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.AdActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Pre-roll ads; with no ad to be had (the plain ad stand-ins) the app's own no-ad path plays the video. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * The ad value is set before the screen opens, so the screen loads a video that already
     * carries it. The play button in the list header is then clicked, and the screen is returned
     * without idling, so callers see the state right after the click.
     */
    private static VideoInfoActivity play(String ad) throws Exception {
        final Store.Video v = VideoScreens.seed(TestServer.join("author").getString("uuid"), "A walk");
        v.ad = ad;
        final VideoInfoActivity screen = VideoScreens.open(v);
        VideoScreens.header(screen).findViewById(R.id.play_button).performClick();
        return screen;
    }

    @Test
    public void withoutAnAdTheVideoPlaysAtOnce() throws Exception {
        final VideoInfoActivity screen = play("");
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(ShadowVideoView.START, VideoScreens.player(screen).getCurrentVideoState());
    }

    @Test
    public void aStreamWithoutAnAdTypePlaysTheVideoAtOnce() throws Exception {
        // a server that leaves the field out instead of sending ""
        final Map<String, StubServer.Handler> routes = ReflectionHelpers.getStaticField(StubServer.class, "routes");
        // The route table is a private static map in StubServer, read through reflection. The
        // existing handler is kept so the wrapper can delegate to it and strip only the adType key
        // from its reply.
        final StubServer.Handler watch = routes.get("video/watch.json");
        routes.put("video/watch.json", r -> {
            final ObjectNode reply = watch.handle(r);
            reply.remove("adType");
            return reply;
        });
        final VideoInfoActivity screen = play("");
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(ShadowVideoView.START, VideoScreens.player(screen).getCurrentVideoState());
    }

    @Test
    public void aYumeAdRunsInItsOwnScreenAndThenTheVideoPlays() throws Exception {
        final VideoInfoActivity screen = play("yume");
        // The ad screen must be started for a result, and the main video must not have started
        // yet.
        final ShadowActivity.IntentForResult ad = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AdActivity.class.getName(), ad.intent.getComponent().getClassName());
        assertNotEquals(ShadowVideoView.START, VideoScreens.player(screen).getCurrentVideoState());

        // Builds the ad screen from the intent the video screen sent and idles until it finishes.
        // Its result code and intent are then handed back to the video screen explicitly, and only
        // after that result does playback start.
        final AdActivity adScreen = Robolectric.buildActivity(AdActivity.class, ad.intent).setup().get();
        TestServer.idleUntil(adScreen::isFinishing);
        shadowOf(screen).receiveResult(ad.intent, shadowOf(adScreen).getResultCode(), shadowOf(adScreen).getResultIntent());
        assertEquals(ShadowVideoView.START, VideoScreens.player(screen).getCurrentVideoState());
    }

    @Test
    public void aZoominAdInThePlayerEndsAndTheVideoPlays() throws Exception {
        // No activity is launched for this ad type. The test waits for the main player to start
        // and then expects the in-header ad player to be gone.
        final VideoInfoActivity screen = play("zoomin");
        assertNull(shadowOf(screen).getNextStartedActivity());
        TestServer.idleUntil(() -> VideoScreens.player(screen).getCurrentVideoState() == ShadowVideoView.START);
        assertEquals(View.GONE, VideoScreens.header(screen).findViewById(R.id.ad_player).getVisibility());
    }
}

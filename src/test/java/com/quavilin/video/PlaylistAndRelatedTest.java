/*
 * Tests the video screen opened with a playlist through NavigateTo.videoInfo, and the related
 * videos the screen loads itself. openPlaylist turns stored videos into app entities, starts the
 * screen from a plain host activity and waits until it has loaded. startedVideoId reads the next
 * started intent to learn which video a click moves to. The tests cover the position label and
 * next/prev, an empty list closing the screen, a playlist with null avatars surviving recreate,
 * related rows and their paged full list, and reused list rows rebinding their title.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.RelatedVideosActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.adapters.VideoGridAdapter;
import com.quavilin.entities.Video;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.EntitiesFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A playlist handed to the screen, and the related videos with their full list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAndRelatedTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void aPlaylistShowsItsPlaceAndMovesToTheNextOrAPickedVideo() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        final Store.Video one = VideoScreens.seed(author, "One");
        final Store.Video two = VideoScreens.seed(author, "Two");
        final Store.Video three = VideoScreens.seed(author, "Three");
        // The current video is two, listed second of three, so the switcher reads "2/3" and
        // video_prev shows.
        final VideoInfoActivity screen = openPlaylist(two, one, two, three);
        final View header = VideoScreens.header(screen);

        final ToggleButton switcher = header.findViewById(R.id.playlist_switcher);
        assertEquals("2/3", switcher.getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.video_prev).getVisibility());
        // Next starts a screen for three and finishes this one, so the screen moves on rather than
        // stacking.
        header.findViewById(R.id.video_next).performClick();
        assertEquals(three.id, startedVideoId(screen));
        assertTrue(screen.isFinishing());

        // Turning the switcher on lists the playlist rows, and clicking the "One" row starts that
        // video.
        switcher.performClick();
        VideoScreens.row(screen, R.id.row, "One").performClick();
        assertEquals(one.id, startedVideoId(screen));
    }

    @Test
    public void anEmptyPlaylistClosesTheScreen() throws Exception {
        final Activity host = Robolectric.setupActivity(Activity.class);
        // An empty list with index 0 makes the new screen finish at once with the
        // error_index_playlist toast.
        NavigateTo.videoInfo(host, new ArrayList<>(), 0, false);
        final VideoInfoActivity screen = TestServer.next(host, VideoInfoActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.error_index_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaylistOfVideosWithoutAvatarsShowsAgainAfterARotation() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        final ArrayList<Video> playlist = new ArrayList<>();
        for (String title : List.of("One", "Two")) {
            // the server sends a null avatar for an author without a picture
            playlist.add(EntitiesFactory.video(new JSONObject(StubServer.store.video(VideoScreens.seed(author, title), null).toString())
                    .put("avatar", JSONObject.NULL)));
        }
        final Activity host = Robolectric.setupActivity(Activity.class);
        NavigateTo.videoInfo(host, playlist, playlist.get(1).getId(), "Latest", null, false);
        // Keeping the controller lets recreate() rebuild the activity as a rotation would. The
        // playlist row "Two" must still be listed in the new instance.
        final ActivityController<VideoInfoActivity> controller =
                Robolectric.buildActivity(VideoInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        VideoScreens.loaded(controller.get());

        final VideoInfoActivity screen = VideoScreens.loaded(controller.recreate().get());
        VideoScreens.header(screen).findViewById(R.id.playlist_switcher).performClick();
        assertTrue(VideoScreens.row(screen, R.id.row, "Two") != null);
    }

    @Test
    public void relatedVideosOpenAsAPlaylistAndTheFullListPagesOn() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        final Store.Video v = VideoScreens.seed(author, "Main");
        // Nine related videos are seeded beside the main one, more than the related rows the
        // screen shows at first.
        for (int i = 1; i <= 9; i++) {
            VideoScreens.seed(author, "Related " + i);
        }
        final VideoInfoActivity screen = VideoScreens.open(v);
        TestServer.idleUntil(() -> VideoScreens.row(screen, R.id.show_more, null) != null);

        // Clicking a related row starts a screen whose PLAYLIST extra holds six videos, not all
        // nine.
        VideoScreens.row(screen, R.id.video_list_item, "Related 8").performClick();
        final Intent related = shadowOf(screen).getNextStartedActivity();
        assertEquals(6, related.getParcelableArrayListExtra("com.quavilin.video_activity.PLAYLIST").size());

        // show_more opens RelatedVideosActivity. "Related 1" is expected only once a further page
        // has loaded.
        VideoScreens.row(screen, R.id.show_more, null).performClick();
        final RelatedVideosActivity all = TestServer.next(screen, RelatedVideosActivity.class);
        final GridView grid = all.findViewById(R.id.video_grid);
        // six come handed on; the loading cells ask for the page after them
        TestServer.idleUntil(() -> titles(grid).contains("Related 1"));
    }

    @Test
    public void aRecycledPlaylistOrRelatedRowShowsItsNewVideosTitle() throws Exception {
        final String author = TestServer.join("author").getString("uuid");
        final Store.Video one = VideoScreens.seed(author, "One");
        // The empty title makes this video's row hide its title view, and the loop below finds the
        // row that way.
        final Store.Video untitled = VideoScreens.seed(author, "");
        final Store.Video three = VideoScreens.seed(author, "Three");
        // One is current in the playlist one, untitled, three. The test waits for the related row
        // "Three" and then shows the playlist rows, so both row kinds are tested.
        final VideoInfoActivity screen = openPlaylist(one, one, untitled, three);
        TestServer.idleUntil(() -> VideoScreens.row(screen, R.id.video_list_item, "Three") != null);
        VideoScreens.header(screen).findViewById(R.id.playlist_switcher).performClick();

        final ListView list = screen.findViewById(R.id.comments);
        // R.id.row marks playlist rows and R.id.video_list_item marks related rows. Each kind is
        // checked on its own.
        for (int id : new int[] {R.id.row, R.id.video_list_item}) {
            // the untitled video's row, scrolled away and bound to the titled one
            View recycled = null;
            int titled = -1;
            // Starts at 1, skipping position 0. recycled ends as the last row of this kind with a
            // hidden title, and titled as the last position of this kind whose title reads
            // "Three".
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                final View row = list.getAdapter().getView(i, null, list);
                if (row.findViewById(id) != null && row.findViewById(R.id.title).getVisibility() == View.GONE) {
                    recycled = row;
                } else if (row.findViewById(id) != null && "Three".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                    titled = i;
                }
            }
            // Handing the untitled row back as convertView for Three's position must return the
            // same view with its title visible again. So binding has to restore visibility, not
            // only set the text.
            assertEquals(recycled, list.getAdapter().getView(titled, recycled, list));
            assertEquals(View.VISIBLE, recycled.findViewById(R.id.title).getVisibility());
        }
    }

    /** Opens the video screen on current, in a "Latest" playlist of the given videos. */
    private static VideoInfoActivity openPlaylist(Store.Video current, Store.Video... videos) throws Exception {
        final ArrayList<Video> playlist = new ArrayList<>();
        for (Store.Video video : videos) {
            // VideoScreens.entity turns each stored video into the app's Video. current is passed
            // by id only.
            playlist.add(VideoScreens.entity(video));
        }
        final Activity host = Robolectric.setupActivity(Activity.class);
        NavigateTo.videoInfo(host, playlist, current.id, "Latest", null, false);
        // Returns the screen started by the host once VideoScreens.loaded has finished with it.
        return VideoScreens.loaded(TestServer.next(host, VideoInfoActivity.class));
    }

    private static List<String> titles(GridView grid) {
        // Asking for the last cell's view first reaches the end of the adapter's data, and the
        // test expects that to ask for the next page. Inside idleUntil this repeats on every poll.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
        final List<String> titles = new ArrayList<>();
        for (Video video : ((VideoGridAdapter) grid.getAdapter()).getData()) {
            titles.add(video.getTitle());
        }
        return titles;
    }

    private static int startedVideoId(Activity screen) {
        // Takes the next started intent, checks it targets VideoInfoActivity, and returns its
        // VIDEO_ID extra, or 0 if the extra is absent.
        final Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("com.quavilin.video_activity.VIDEO_ID", 0);
    }
}

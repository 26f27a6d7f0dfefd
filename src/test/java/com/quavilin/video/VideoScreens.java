package com.quavilin.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.entities.Video;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.EntitiesFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

/** The video screen's shared steps: seeding a ready video, opening the screen as NavigateTo does. */
final class VideoScreens {

    private VideoScreens() {
    }

    /** A ready video of the user (by uuid), with a stream and a thumbnail stored. */
    static Store.Video seed(String ownerUuid, String title) {
        final Store.Video v = StubServer.store.addVideo(StubServer.accounts.byUuid(ownerUuid), title);
        v.file = StubServer.store.addFile("video/mp4", new byte[] {0, 0, 0, 24});
        v.thumb = StubServer.store.addFile("image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        v.ready = true;
        return v;
    }

    /** The video as the app's lists hand it on. */
    static Video entity(Store.Video v) throws Exception {
        return EntitiesFactory.video(new JSONObject(StubServer.store.video(v, null).toString()));
    }

    /** Opens the screen as NavigateTo.videoInfo does and waits for the stream and the comments. */
    static VideoInfoActivity open(Store.Video v) throws Exception {
        final Activity host = Robolectric.setupActivity(Activity.class);
        NavigateTo.videoInfo(host, entity(v));
        return loaded(TestServer.next(host, VideoInfoActivity.class));
    }

    static VideoInfoActivity loaded(VideoInfoActivity screen) throws Exception {
        TestServer.idleUntil(() -> player(screen).getVideoURIString() != null
                && footer(screen).findViewById(R.id.loading).getVisibility() == View.GONE);
        return screen;
    }

    static ShadowVideoView player(Activity screen) {
        return shadowOf((android.widget.VideoView) header(screen).findViewById(R.id.header_videoview));
    }

    /** The list's header (player and video data). */
    static View header(Activity screen) {
        final ListView list = screen.findViewById(R.id.comments);
        return list.getAdapter().getView(0, null, list);
    }

    /** The row under the comments that holds their loading state and empty view. */
    static View footer(Activity screen) {
        final ListView list = screen.findViewById(R.id.comments);
        for (int i = 0; ; i++) {
            final View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(android.R.id.empty) != null) {
                return row;
            }
        }
    }
}

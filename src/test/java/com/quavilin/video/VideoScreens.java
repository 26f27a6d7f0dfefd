package com.quavilin.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.entities.Comment;
import com.quavilin.entities.LikesGroup;
import com.quavilin.entities.Video;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The video screen's shared steps: seeding a ready video, opening the screen as NavigateTo does. */
final class VideoScreens {

    private VideoScreens() {
    }

    /** An account made through Facebook sign-in (user/fbauth.json) with the token; signed in when asked. */
    static JSONObject facebookUser(String token, boolean signIn) throws Exception {
        return socialUser("user/fbauth.json", "fbtoken", token, signIn);
    }

    /** An account made through a social sign-in call with the token; signed in when asked. */
    static JSONObject socialUser(String call, String param, String token, boolean signIn) throws Exception {
        final Result joined = QuavilinApi.call(call, "POST", QuavilinApi.toNameValueList(0, param, token), 0);
        if (signIn) {
            UserUtil.setUser(joined.getJSONObject("user"));
        }
        return joined.getJSONObject("user");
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

    /** Opens the screen as NavigateTo.videoInfo does and waits for the stream, the details and the comments. */
    static VideoInfoActivity open(Store.Video v) throws Exception {
        final Activity host = Robolectric.setupActivity(Activity.class);
        NavigateTo.videoInfo(host, entity(v));
        return loaded(TestServer.next(host, VideoInfoActivity.class));
    }

    /** Writes the comment and sends it; waits until it is shown. */
    static void comment(VideoInfoActivity screen, String text) throws Exception {
        ((android.widget.EditText) screen.findViewById(R.id.comment_text_field)).setText(text);
        screen.findViewById(R.id.comment_submit_button).performClick();
        TestServer.idleUntil(() -> String.join("|", comments(screen)).contains(text));
    }

    static VideoInfoActivity loaded(VideoInfoActivity screen) throws Exception {
        TestServer.idleUntil(() -> player(screen).getVideoURIString() != null
                && footer(screen).findViewById(R.id.loading).getVisibility() == View.GONE && detailed(screen));
        return screen;
    }

    /** Whether video/get.json's details have replaced the Video the screen opened with, setting its toggles again. */
    private static boolean detailed(VideoInfoActivity screen) {
        final Object shown = ReflectionHelpers.getField(screen, "video");
        final List<Object> opened = new ArrayList<>();
        opened.add(screen.getIntent().getParcelableExtra("com.quavilin.entities.Video"));
        final List<Video> playlist = screen.getIntent().getParcelableArrayListExtra("com.quavilin.video_activity.PLAYLIST");
        if (playlist != null) {
            opened.addAll(playlist);
        }
        return shown != null && opened.stream().noneMatch(video -> video == shown);
    }

    static ShadowVideoView player(Activity screen) {
        return shadowOf((android.widget.VideoView) header(screen).findViewById(R.id.header_videoview));
    }

    /** The list's header (player and video data). */
    static View header(Activity screen) {
        final ListView list = screen.findViewById(R.id.comments);
        return list.getAdapter().getView(0, null, list);
    }

    /** The options menu as the screen builds it now. */
    static android.view.Menu menu(Activity screen) {
        final android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the menu item, which must be shown. */
    static void tap(Activity screen, int item) {
        final android.view.MenuItem menuItem = menu(screen).findItem(item);
        org.junit.Assert.assertTrue(menuItem.isVisible());
        screen.onOptionsItemSelected(menuItem);
    }

    /** The first row of the list under the header with the view id whose texts hold the text (any, when null); null when none. */
    static View row(Activity screen, int id, String text) {
        final int at = position(screen, id, text);
        final ListView list = screen.findViewById(R.id.comments);
        return at < 0 ? null : list.getAdapter().getView(at, null, list).findViewById(id);
    }

    /** The position of that row; -1 when none. */
    static int position(Activity screen, int id, String text) {
        final ListView list = screen.findViewById(R.id.comments);
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null && (text == null || String.join("|", texts(row)).contains(text))) {
                return i;
            }
        }
        return -1;
    }

    /** The comment rows top down: "author: body" for a comment, the shown text for likes. */
    static java.util.List<String> comments(Activity screen) {
        final ListView list = screen.findViewById(R.id.comments);
        final java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            final Object comment = row.getTag(R.id.tag_key_view);
            if (comment instanceof Comment) {
                rows.add(((Comment) comment).getAuthor() + ": " + ((Comment) comment).getBody());
            } else if (comment instanceof LikesGroup) {
                rows.add(((LikesGroup) comment).getSpannable().toString());
            }
        }
        return rows;
    }

    static java.util.List<String> texts(View view) {
        final java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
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

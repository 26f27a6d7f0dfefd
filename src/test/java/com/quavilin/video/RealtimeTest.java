/*
 * Checks that what other users do reaches an already open video screen. The test acts through the
 * app's own API client, with as adding the sign and uuid parameters. It then polls until the
 * screen's rows and view count match. The second test opens the screen by id alone and expects new
 * comments to reach it too.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.Store;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What others do reaches the open screen: views, new and dropped comments, likes. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    @Rule
    public final TestServer server = new TestServer();

    /** A call signed by the user (the raw token, which the server accepts as a sign). */
    private static Result as(JSONObject user, String call, Object... params) throws Exception {
        // The params are copied into an array four longer, with the sign and uuid pairs added at
        // the end. For example, "video_id", 5, "body", "Hi" becomes eight items ending "sign",
        // token, "uuid", uuid.
        final Object[] all = java.util.Arrays.copyOf(params, params.length + 4);
        all[params.length] = "sign";
        all[params.length + 1] = user.getString("token");
        all[params.length + 2] = "uuid";
        all[params.length + 3] = user.getString("uuid");
        return QuavilinApi.call(call, "POST", QuavilinApi.toNameValueList(0, all), 0);
    }

    @Test
    public void othersViewsCommentsAndLikesShowOnTheOpenScreen() throws Exception {
        final JSONObject author = TestServer.join("author");
        TestServer.signIn("viewer");
        final Store.Video v = VideoScreens.seed(author.getString("uuid"), "A walk");
        final VideoInfoActivity screen = VideoScreens.open(v);
        final TextView views = VideoScreens.header(screen).findViewById(R.id.info_views);

        // views are counted until the screen is told of them
        TestServer.idleUntil(() -> {
            QuavilinApi.call("video/watch.json", "GET", QuavilinApi.toNameValueList(0, "id", v.id), 0);
            return !"0".equals(views.getText().toString());
        });
        TestServer.idleUntil(() -> String.valueOf(v.views).equals(views.getText().toString()));

        // The new comment's id is read from the reply so the same comment can be deleted later.
        // Each step waits for the exact list of rows, newest first.
        final int id = as(author, "comment/add.json", "video_id", v.id, "body", "Hello").getJSONObject("comment").getInt("id");
        TestServer.idleUntil(() -> VideoScreens.comments(screen).equals(List.of("author: Hello")));
        as(author, "video/like.json", "id", v.id);
        TestServer.idleUntil(() -> VideoScreens.comments(screen).equals(List.of("author liked", "author: Hello")));
        as(author, "comment/delete.json", "id", id);
        TestServer.idleUntil(() -> VideoScreens.comments(screen).equals(List.of("author liked")));
        // After the comment and like events, the shown view count still equals the stored total.
        assertEquals(String.valueOf(v.views), views.getText().toString());
    }

    @Test
    public void aScreenOpenedByIdAloneIsToldOfNewComments() throws Exception {
        final JSONObject author = TestServer.join("author");
        final Store.Video v = VideoScreens.seed(author.getString("uuid"), "A walk");
        final VideoInfoActivity screen = VideoScreens.loaded(Robolectric.buildActivity(VideoInfoActivity.class,
                new Intent().putExtra("com.quavilin.video_activity.VIDEO_ID", v.id)).setup().get());
        // Waiting for the title ensures the video has loaded before any comment is sent.
        TestServer.idleUntil(() -> "A walk".equals(String.valueOf(screen.getActionBar().getTitle())));

        // A new comment is added on every poll until at least one row appears, so the test does
        // not depend on when the screen starts receiving them.
        TestServer.idleUntil(() -> {
            as(author, "comment/add.json", "video_id", v.id, "body", "Hello");
            return !VideoScreens.comments(screen).isEmpty();
        });
    }
}

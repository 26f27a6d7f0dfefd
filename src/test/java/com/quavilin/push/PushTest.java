package com.quavilin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.quavilin.GCMProcessorService;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.LandingActivity;
import com.quavilin.activities.MyLoopActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.adapters.MyLoopAdapter;
import com.quavilin.entities.LoopItemMessage;
import com.quavilin.entities.Video;
import com.quavilin.receivers.GCMReceiver;
import com.quavilin.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Pushes as GCM hands them to GCMProcessorService (what GCMReceiver's startWakefulService passes
 * on), each turned into the notification that opens its screen; and the binding of a GCM id.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final TestServer server = new TestServer();

    private static final String BOB = "{\"uuid\":\"b-1\",\"username\":\"bob\",\"picture\":\"\"}";

    private static Intent push(String type, String json) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("json", json);
    }

    /** The notification posted for the push, and the screen LandingActivity is asked to open on a tap. */
    private static Intent deliver(Intent push, String text) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(GCMProcessorService.class, push).create().startCommand(0, 1);
        TestServer.idleUntil(() -> shadowOf(manager).getNotification(R.id.notification) != null);
        final Notification notification = shadowOf(manager).getNotification(R.id.notification);
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        final Intent landing = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        return landing.getParcelableExtra("com.quavilin.landing.ACTIVITY", Intent.class);
    }

    @Test
    public void eachPushOpensTheScreenItNames() throws Exception {
        final Intent video = deliver(push("newvideo", "{\"user\":" + BOB + ",\"video\":{\"videoId\":7,\"title\":\"Ferry\"}}"),
                "bob posted a new video");
        assertEquals(VideoInfoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(7, video.getParcelableExtra(Video.class.getName(), Video.class).getId());

        final Intent user = deliver(push("follow", "{\"user\":" + BOB + ",\"userFollowed\":{\"uuid\":\"a-1\",\"username\":\"ana\"}}")
                .putExtra("id", "12").putExtra("sender_uuid", "b-1").putExtra("recipient_uuid", "a-1").putExtra("time", "1700000000"),
                "bob started following you");
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("b-1", user.getStringExtra("com.quavilin.uuid"));

        final Intent loop = deliver(push("loopmessage", "{\"user\":" + BOB + ",\"message\":\"hello\"}")
                .putExtra("id", "14").putExtra("sender_uuid", "b-1").putExtra("time", "1700000000"),
                "bob left you a message");
        assertEquals(MyLoopActivity.class.getName(), loop.getComponent().getClassName());
        assertEquals("hello", loop.getParcelableExtra("com.quavilin.myloop_activity.ITEM", LoopItemMessage.class).getMessage());

        final Intent url = deliver(new Intent().putExtra("type", "url").putExtra("txt", "Read the news").putExtra("url", "http://example.com/news"),
                "Read the news");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("http://example.com/news"), url.getData());
    }

    @Test
    public void aPushWhileTheLoopIsShownRefreshesItInstead() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        final ActivityController<MyLoopActivity> shown = Robolectric.buildActivity(MyLoopActivity.class).setup();
        final MyLoopActivity loop = shown.get();
        final ListView list = (ListView) loop.findViewById(R.id.loop_list);
        TestServer.idleUntil(() -> ((MyLoopAdapter) list.getAdapter()).isInitialDataLoaded());
        StubServer.store.addVideo(StubServer.accounts.byUuid(ana.getString("uuid")), "Ferry").ready = true;

        Robolectric.buildService(GCMProcessorService.class, push("newvideo", "{\"user\":" + BOB + ",\"video\":{\"videoId\":7}}"))
                .create().startCommand(0, 1);
        TestServer.idleUntil(() -> list.getAdapter().getCount() == 1);
        final NotificationManager manager = (NotificationManager) loop.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.notification));
        shown.pause();
    }

    @Test
    public void aRegistrationIdIsBoundToTheSignedInUser() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        final Context context = RuntimeEnvironment.getApplication();
        GCMReceiver.bind(ana.getString("uuid"), "registration-1", context);
        TestServer.idleUntil(() -> ana.getString("uuid").equals(
                context.getSharedPreferences("GCMReceiver", Context.MODE_PRIVATE).getString("uuid", "")));
    }
}

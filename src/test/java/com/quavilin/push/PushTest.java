/*
 * Feeds push intents straight into GCMProcessorService and checks what it posts. deliver starts
 * the service with one intent, waits for the notification under R.id.notification and compares its
 * text. It then unwraps the intent a tap would hand LandingActivity, so each test asserts on the
 * screen and extras a push leads to. Two further tests check that a push while MyLoopActivity is
 * shown refreshes its list without a notification, and that binding a registration id stores the
 * user's uuid.
 */
package com.quavilin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.quavilin.GCMProcessorService;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChannelInfoActivity;
import com.quavilin.activities.LandingActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.activities.MyLoopActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.adapters.MyLoopAdapter;
import com.quavilin.entities.Channel;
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

    /**
     * The sender as JSON, reused as the "user" object inside several pushes and as the whole
     * payload of the friend push.
     */
    private static final String BOB = "{\"uuid\":\"b-1\",\"username\":\"bob\",\"picture\":\"\"}";

    /**
     * Wraps a payload as the service receives it: the GCM RECEIVE action, with the push type and
     * JSON body as string extras.
     */
    private static Intent push(String type, String json) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("json", json);
    }

    /** The notification posted for the push, and the screen LandingActivity is asked to open on a tap. */
    private static Intent deliver(Intent push, String text) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // startCommand(0, 1) passes no flags and start id 1, running the push as if the system had
        // started the service.
        Robolectric.buildService(GCMProcessorService.class, push).create().startCommand(0, 1);
        // The notification may be posted after startCommand returns, so the test waits for it
        // under its fixed id.
        TestServer.idleUntil(() -> shadowOf(manager).getNotification(R.id.notification) != null);
        final Notification notification = shadowOf(manager).getNotification(R.id.notification);
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content PendingIntent's saved intent must open LandingActivity. The real target
        // screen travels nested inside it under the landing ACTIVITY extra.
        final Intent landing = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        return landing.getParcelableExtra("com.quavilin.landing.ACTIVITY", Intent.class);
    }

    @Test
    public void eachPushOpensTheScreenItNames() throws Exception {
        final Intent video = deliver(push("newvideo", "{\"user\":" + BOB + ",\"video\":{\"videoId\":7,\"title\":\"Ferry\"}}"),
                "bob posted a new video");
        assertEquals(VideoInfoActivity.class.getName(), video.getComponent().getClassName());
        // The video id comes from "videoId" in the payload, 7 here.
        assertEquals(7, video.getParcelableExtra(Video.class.getName(), Video.class).getId());

        // Follow and loop-message pushes also carry id, sender_uuid, time and, for follows,
        // recipient_uuid as separate extras beside the JSON.
        final Intent user = deliver(push("follow", "{\"user\":" + BOB + ",\"userFollowed\":{\"uuid\":\"a-1\",\"username\":\"ana\"}}")
                .putExtra("id", "12").putExtra("sender_uuid", "b-1").putExtra("recipient_uuid", "a-1").putExtra("time", "1700000000"),
                "bob started following you");
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        // The follow push opens the follower's profile, bob's "b-1", not the followed user's.
        assertEquals("b-1", user.getStringExtra("com.quavilin.uuid"));

        final Intent loop = deliver(push("loopmessage", "{\"user\":" + BOB + ",\"message\":\"hello\"}")
                .putExtra("id", "14").putExtra("sender_uuid", "b-1").putExtra("time", "1700000000"),
                "bob left you a message");
        assertEquals(MyLoopActivity.class.getName(), loop.getComponent().getClassName());
        assertEquals("hello", loop.getParcelableExtra("com.quavilin.myloop_activity.ITEM", LoopItemMessage.class).getMessage());

        // This push is built without push()'s RECEIVE action and has no JSON: only its text in txt
        // and the address in url. It opens as a plain ACTION_VIEW on that address.
        final Intent url = deliver(new Intent().putExtra("type", "url").putExtra("txt", "Read the news").putExtra("url", "http://example.com/news"),
                "Read the news");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("http://example.com/news"), url.getData());
    }

    @Test
    public void channelFriendAndReminderPushesOpenTheirScreens() throws Exception {
        // The channel object lacks its closing brace, so each use below appends its own fields and
        // then closes it.
        final String channel = "{\"id\":3,\"title\":\"Mornings\",\"author\":\"ana\",\"uuid\":\"a-1\",\"description\":\"\","
                + "\"canonical\":\"mornings\",\"thumbnail\":\"\",\"avatar\":\"\"";
        final Intent created = deliver(push("newchannel", channel + ",\"user\":{\"uuid\":\"a-1\",\"username\":\"ana\"}}"),
                "ana started the channel Mornings");
        // This target is checked only for the channel it carries, id 3 under "EXTRA_CHANNEL".
        assertEquals(3, created.getParcelableExtra("EXTRA_CHANNEL", Channel.class).getId());

        final Intent subscriber = deliver(push("newsubscriber", channel + ",\"user\":" + BOB + "}"),
                "bob subscribed to your channel Mornings");
        assertEquals(UserActivity.class.getName(), subscriber.getComponent().getClassName());
        assertEquals("b-1", subscriber.getStringExtra("com.quavilin.uuid"));

        // Here the channel sits under "channel" beside two videos. The expected text is the plural
        // form for quantity 2, formatted with author "ana" and the count 2.
        final Intent update = deliver(push("subscriptionupdate", "{\"channel\":" + channel + "},\"videos\":[{\"videoId\":7},{\"videoId\":8}]}"),
                RuntimeEnvironment.getApplication().getResources().getQuantityString(R.plurals.subscription_update, 2, "ana", 2));
        assertEquals(ChannelInfoActivity.class.getName(), update.getComponent().getClassName());

        // The expected wording is picked from RES_FRIEND_REGISTERED by the name's length modulo
        // the array's length, so "bob" (length 3) selects entry 3 % n.
        final Intent friend = deliver(push("friendregistered", BOB), RuntimeEnvironment.getApplication().getString(
                MyLoopAdapter.RES_FRIEND_REGISTERED["bob".length() % MyLoopAdapter.RES_FRIEND_REGISTERED.length], "bob"));
        assertEquals("b-1", friend.getStringExtra("com.quavilin.uuid"));

        // A reminder carries only its type and shows the fixed gcm_reminder text.
        final Intent reminder = deliver(new Intent().putExtra("type", "REMINDER"), RuntimeEnvironment.getApplication().getString(R.string.gcm_reminder));
        assertEquals(MainActivity.class.getName(), reminder.getComponent().getClassName());
    }

    @Test
    public void aPushOrUploadWhileTheLoopIsShownRefreshesItInstead() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        // setup() takes MyLoopActivity to the resumed state, so it is on screen when the push
        // arrives.
        final ActivityController<MyLoopActivity> shown = Robolectric.buildActivity(MyLoopActivity.class).setup();
        final MyLoopActivity loop = shown.get();
        final ListView list = (ListView) loop.findViewById(R.id.loop_list);
        // The first load must finish first, so that a later count of 1 can only come from a
        // reload.
        TestServer.idleUntil(() -> ((MyLoopAdapter) list.getAdapter()).isInitialDataLoaded());
        // Ana's ready video is added only after the first load, so the list can reach one row only
        // by reloading after the push.
        StubServer.store.addVideo(StubServer.accounts.byUuid(ana.getString("uuid")), "Ferry").ready = true;

        Robolectric.buildService(GCMProcessorService.class, push("newvideo", "{\"user\":" + BOB + ",\"video\":{\"videoId\":7}}"))
                .create().startCommand(0, 1);
        TestServer.idleUntil(() -> list.getAdapter().getCount() == 1);
        final NotificationManager manager = (NotificationManager) loop.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the loop is on screen, no notification is posted.
        assertNull(shadowOf(manager).getNotification(R.id.notification));
        final Intent uploaded = new Intent("com.quavilin.BROADCAST_UPLOAD_COMPLETED");
        // sendBroadcastSync runs the receivers before it returns, so the CANCEL extra on this same
        // Intent can be checked on the next line.
        LocalBroadcastManager.getInstance(loop).sendBroadcastSync(uploaded);
        assertTrue(uploaded.hasExtra("com.quavilin.myloop_activity.CANCEL"));
        // Pausing after the checks takes the activity out of the shown state.
        shown.pause();
    }

    @Test
    public void aRegistrationIdIsBoundToTheSignedInUser() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        final Context context = RuntimeEnvironment.getApplication();
        GCMReceiver.bind(ana.getString("uuid"), "registration-1", context);
        // The preference read defaults to "", so the wait passes only once the uuid has been
        // written under "uuid" in the "GCMReceiver" file.
        TestServer.idleUntil(() -> ana.getString("uuid").equals(
                context.getSharedPreferences("GCMReceiver", Context.MODE_PRIVATE).getString("uuid", "")));
    }
}

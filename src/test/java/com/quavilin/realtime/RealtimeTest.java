/*
 * Checks that RealtimeSyncHelper passes each realtime event on exactly once, whether it comes from
 * its long poll against StubServer.events or from a "realtime" push run through
 * GCMProcessorService. It also checks that polls get only events whose predicate matches their
 * args. The second test feeds one mixed batch to ChatMessagesListener and
 * ChatOnMessageRemovedListener. It checks that a ChatListAdapter keeps only others' messages in
 * the chosen room and then drops a message by id.
 */
package com.quavilin.realtime;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavilin.GCMProcessorService;
import com.quavilin.TestServer;
import com.quavilin.adapters.AutocompleterAdapter;
import com.quavilin.adapters.ChatListAdapter;
import com.quavilin.api.RealtimeSyncHelper;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.polling.ChatMessagesListener;
import com.quavilin.utils.polling.ChatOnMessageRemovedListener;
import com.quavilin.utils.polling.RealtimeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Realtime events: RealtimeSyncHelper long-polling updates/<lastId> on the stand-in server and
 * taking relayed GCM "realtime" pushes; and the chat listeners picking their events by type.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Publishes a "note" event with a text field; the predicate limits it to polls whose "room"
     * argument equals the given room.
     */
    private static void publish(String text, String room) {
        StubServer.events.publish("note", new ObjectMapper().createObjectNode().put("text", text), poll -> room.equals(poll.first("room")));
    }

    @Test
    public void aPollGetsEachNewEventForItsArgsOnce() throws Exception {
        // Synchronized so the listener's appends and the test's reads of the list cannot
        // interleave.
        final List<String> received = Collections.synchronizedList(new ArrayList<>());
        final RealtimeSyncHelper realtime = new RealtimeSyncHelper(RuntimeEnvironment.getApplication(), new RealtimeListener() {
            @Override
            public void onDataReceived(JSONArray updates) {
                for (int i = 0; i < updates.length(); i++) {
                    received.add(updates.optJSONObject(i).optString("text"));
                }
            }

            @Override
            public void onError(Result result) {
            }
        }).addArgument("room", "lobby");
        // "before" is published ahead of startSync and must not be received, since it is absent
        // from the expected list.
        publish("before", "lobby");
        realtime.startSync();
        // Waiting for the first poll ensures the following events meet an open poll.
        TestServer.idleUntil(() -> StubServer.events.polls > 0);

        // "elsewhere" is for room garden, so the lobby poll never gets it.
        publish("elsewhere", "garden");
        publish("hello", "lobby");
        TestServer.idleUntil(() -> received.contains("hello"));
        publish("again", "lobby");
        TestServer.idleUntil(() -> received.contains("again"));
        // The same push runs twice with lastId "100", yet only one "pushed" is expected, so the
        // repeat must be dropped.
        for (String lastId : new String[] {"100", "100"}) {
            Robolectric.buildService(GCMProcessorService.class, new Intent().putExtra("type", "realtime").putExtra("lastId", lastId)
                    .putExtra("data", "[{\"type\":\"note\",\"text\":\"pushed\"}]")).create().startCommand(0, 1);
        }
        // Polling stops before the comparison, so no later update can change the list.
        realtime.stopSync();
        // Order and count both matter: exactly hello, again, pushed.
        assertEquals(List.of("hello", "again", "pushed"), received);
    }

    @Test
    public void theChatListenersTakeOnlyTheirEvents() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ChatListAdapter chat = new ChatListAdapter(activity, new AutocompleterAdapter(activity), null);
        final JSONObject bob = TestServer.join("bob");
        // Five events: bob's lobby message 7, his garden message 8, ana's own lobby message 9, a
        // like, and a drop of message 5, which is not in the list. With ana signed in, only
        // message 7 is kept: the other room and her own message are skipped, the like is ignored,
        // and the unknown drop changes nothing.
        final JSONArray updates = new JSONArray()
                .put(message(7, bob, "lobby", "hi"))
                .put(message(8, bob, "garden", "elsewhere"))
                .put(message(9, ana, "lobby", "mine"))
                .put(new JSONObject().put("type", "viewlike").put("videoId", 7))
                .put(new JSONObject().put("type", "dropchatmessage").put("messageId", 5));
        new ChatMessagesListener(activity, chat, "lobby").onDataReceived(updates);
        new ChatOnMessageRemovedListener(activity, chat).onDataReceived(updates);
        assertEquals(1, chat.getCount());
        assertEquals("hi", chat.getItem(0).getMessage());

        // A second batch repeats message 7 together with its drop; the count falls to 0, so this
        // listener removes by id and does not add messages.
        new ChatOnMessageRemovedListener(activity, chat).onDataReceived(new JSONArray()
                .put(message(7, bob, "lobby", "hi")).put(new JSONObject().put("type", "dropchatmessage").put("messageId", 7)));
        assertEquals(0, chat.getCount());
    }

    /**
     * Wraps a chat message as a realtime event: type "chatmessage" with the message under the same
     * key, holding its id, kind, room, text and the sender JSON.
     */
    private static JSONObject message(long id, JSONObject sender, String room, String text) throws Exception {
        return new JSONObject().put("type", "chatmessage").put("chatmessage", new JSONObject().put("id", id)
                .put("type", "TEXT_MESSAGE").put("room", room).put("message", text).put("sender", sender));
    }
}

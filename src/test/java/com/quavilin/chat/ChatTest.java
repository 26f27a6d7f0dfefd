/*
 * Drives ChatActivity under Robolectric against the TestServer rule. Each test makes "ana" the
 * app's user and joins "bob", whose actions go through QuavilinApi calls signed with his uuid and
 * token. After opening the chat, the tests use TestServer.idleUntil to wait until the list's
 * ChatMessage texts show the expected change. Helpers read those texts from the chatList adapter
 * and fire its long-click listener directly. The tests cover history, sending with a smiley,
 * mentions, incoming messages, leaves, deletions and flagging.
 */
package com.quavilin.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChatActivity;
import com.quavilin.activities.SmileyPickerActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.entities.ChatMessage;
import com.quavilin.fragments.ChatFragment;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.SmileyHelper;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat room as ChatActivity shows it to a signed-in user with a picture, against the stand-in
 * server; "bob" talks in the same room through the server's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * JUnit applies this rule around each test; it must be public for the runner to see it.
     */
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Second user whose calls go to the server; one test replaces it with a differently named user
     * before any of its calls.
     */
    private JSONObject bob;
    /**
     * Id of the room bob looked up in signIn; every send and history call targets it.
     */
    private String room;

    @Before
    public void signIn() throws Exception {
        // ana gets both picture fields before becoming the app's user, so the chat opens for a
        // user with a picture.
        final JSONObject ana = TestServer.join("ana");
        ana.put("picture", "http://127.0.0.1/ana.png").put("chatPicture", "http://127.0.0.1/ana-small.png");
        UserUtil.setUser(ana);
        bob = TestServer.join("bob");
        // The room is looked up with ChatFragment's DEFAULT_LANGUAGE constant, so bob posts in the
        // room the activity shows.
        room = asBob("chat/defaultRoom.json", "lang", ChatFragment.DEFAULT_LANGUAGE).getString("room");
    }

    /** A chat call made for bob, signed with his token. */
    private Result asBob(String call, Object... params) throws Exception {
        // List.of is immutable, so the parameters are copied into a list that can take the signing
        // pairs.
        final List<Object> all = new ArrayList<>(List.of(params));
        all.add("uuid");
        all.add(bob.getString("uuid"));
        all.add("sign");
        all.add(bob.getString("token"));
        // toNameValueList pairs the flat array, so asBob("chat/history.json", "room", room) sends
        // room, uuid and sign.
        final Result result = QuavilinApi.call(call, "POST", QuavilinApi.toNameValueList(0, all.toArray()), 0);
        // A missing code reads as -1 and fails; the whole result is the failure message.
        assertEquals(result.toString(), 0, result.optInt("code", -1));
        return result;
    }

    /**
     * Looked up on every use rather than cached, so a helper always sees the activity's current
     * list.
     */
    private static ListView list(Activity chat) {
        return (ListView) chat.findViewById(R.id.chatList);
    }

    /**
     * Reads every adapter item in order; callers must wait until the adapter is set, as openChat
     * does.
     */
    private static List<String> shown(Activity chat) {
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < list(chat).getAdapter().getCount(); i++) {
            texts.add(((ChatMessage) list(chat).getAdapter().getItem(i)).getMessage());
        }
        return texts;
    }

    private static void longPress(Activity chat, String message) {
        final int at = shown(chat).indexOf(message);
        // Fires the long-click listener with a freshly built row for the message's position,
        // passing that position as the id too.
        list(chat).getOnItemLongClickListener().onItemLongClick(list(chat), list(chat).getAdapter().getView(at, null, list(chat)), at, at);
    }

    /**
     * Opens the chat and waits for its history: the room's first poll with a lastId returns with
     * ana's join, which the chat sends once the history is shown, and a second poll then waits.
     */
    private static Activity openChat() throws Exception {
        // setup() runs the activity through create, start and resume before the wait begins.
        final Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        TestServer.idleUntil(() -> list(chat).getAdapter() != null && StubServer.events.polls > 1);
        return chat;
    }

    @Test
    public void historySendWithASmileyAndATapOnAName() throws Exception {
        // Sent before the chat opens, so it can only reach the screen through the history load.
        asBob("chat/sendMessage.json", "message", "earlier", "type", "TEXT_MESSAGE", "room", room);
        final Activity chat = openChat();
        assertEquals(List.of("earlier"), shown(chat));

        final EditText input = (EditText) chat.findViewById(R.id.chatMessage);
        input.setText("hello ");
        // The cursor sits at the end, so the smiley is inserted after "hello ".
        input.setSelection(input.length());
        chat.findViewById(R.id.chat_default_insert_smiley).performClick();
        // The smiley button must start SmileyPickerActivity for a result; its SMILE answer is then
        // fed back as if picked.
        final Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(SmileyPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("smiley", SmileyHelper.Smiley.SMILE));
        chat.findViewById(R.id.chat_send_message).performClick();
        TestServer.idleUntil(() -> shown(chat).size() == 2);
        assertEquals("hello :-)", shown(chat).get(1));
        // The server's history must hold the same text at index 1, after bob's earlier message.
        final JSONArray history = asBob("chat/history.json", "room", room).getJSONArray("chatHistory");
        assertEquals("hello :-)", history.getJSONObject(1).getJSONObject("json_message").getString("message"));

        final View row = list(chat).getAdapter().getView(0, null, list(chat));
        row.findViewById(R.id.chat_item_username).performClick();
        // The exact value shows the send left the field empty, and a tap on bob's name in row 0
        // adds only the mention.
        assertEquals(" @bob,", input.getText().toString());
    }

    @Test
    public void aTapOnANameWithBracketsMentionsItOnce() throws Exception {
        // bob now is a user whose name contains brackets, so asBob below signs as him.
        bob = TestServer.join("max:)");
        asBob("chat/sendMessage.json", "message", "hi", "type", "TEXT_MESSAGE", "room", room);
        final Activity chat = openChat();
        final EditText input = (EditText) chat.findViewById(R.id.chatMessage);

        final View row = list(chat).getAdapter().getView(0, null, list(chat));
        row.findViewById(R.id.chat_item_username).performClick();
        // A second tap on the same name must not add the mention again.
        row.findViewById(R.id.chat_item_username).performClick();
        assertEquals(" @max:),", input.getText().toString());
    }

    @Test
    public void othersMessagesAndDeletionsArriveAndOwnAreDeleted() throws Exception {
        final Activity chat = openChat();
        // The message id is kept for bob's later deletion.
        final long bobs = asBob("chat/sendMessage.json", "message", "hi ana", "type", "TEXT_MESSAGE", "room", room).getLong("id");
        TestServer.idleUntil(() -> shown(chat).contains("hi ana"));
        // A USER_LEFT event carries no text; the chat shows it as a leave line with bob's name.
        asBob("chat/sendMessage.json", "type", "USER_LEFT", "room", room);
        TestServer.idleUntil(() -> shown(chat).contains("bob left the chat"));

        asBob("chat/deleteMessage.json", "messageId", bobs);
        TestServer.idleUntil(() -> !shown(chat).contains("hi ana"));

        ((EditText) chat.findViewById(R.id.chatMessage)).setText("mine");
        chat.findViewById(R.id.chat_send_message).performClick();
        TestServer.idleUntil(() -> shown(chat).contains("mine"));
        // Long-pressing ana's own message opens a dialog whose positive button deletes it.
        longPress(chat, "mine");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(() -> !shown(chat).contains("mine"));
    }

    @Test
    public void anotherUsersMessageIsFlaggedOnce() throws Exception {
        final Activity chat = openChat();
        asBob("chat/sendMessage.json", "message", "spam", "type", "TEXT_MESSAGE", "room", room);
        TestServer.idleUntil(() -> shown(chat).contains("spam"));
        // The same flag is sent twice: the first toast reports success, the second that the
        // message was already flagged.
        for (String expected : new String[] {chat.getString(R.string.flag_success), chat.getString(R.string.flag_already_flagged)}) {
            // Clears the earlier toast so the wait below cannot be met by the first round's text.
            ShadowToast.reset();
            longPress(chat, "spam");
            // Picks item 1 of the long-press dialog, then item 0 of whichever dialog is latest
            // after that.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            TestServer.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}

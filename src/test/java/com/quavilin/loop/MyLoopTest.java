/*
 * Checks MyLoopActivity's feed as built by the test server from users, videos, channels, comments,
 * likes, follows, subscriptions and loop messages. Setup goes straight into StubServer's accounts
 * and store, through Rows helpers, or through signed QuavilinApi calls. Each test opens the
 * activity, waits until the list holds a given number of items, then finds rows by LoopItem type
 * and, where needed, by sender. It checks each row's header or text and the activity each tap
 * starts. The last test rebinds one row view to another item to check that recycled rows drop
 * their earlier content.
 */
package com.quavilin.loop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChannelInfoActivity;
import com.quavilin.activities.MyLoopActivity;
import com.quavilin.activities.UserActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.entities.Channel;
import com.quavilin.entities.LoopItem;
import com.quavilin.entities.LoopItemMessage;
import com.quavilin.entities.LoopItemWithChannel;
import com.quavilin.entities.Video;
import com.quavilin.migration.Result;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Rows;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The "my loop" feed of a signed-in user, built by the stand-in server from what was done on its
 * video and channel, each row shown and tapped through.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLoopTest {

    /**
     * JUnit applies this rule around each test; it must be public for the runner to see it.
     */
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Signs a call as the given user by appending that user's uuid and token, and fails unless the
     * server answers with code 0.
     */
    private static Result call(JSONObject as, String call, String method, Object... params) throws Exception {
        final List<Object> all = new ArrayList<>(List.of(params));
        all.addAll(List.of("uuid", as.getString("uuid"), "sign", as.getString("token")));
        final Result result = QuavilinApi.call(call, method, QuavilinApi.toNameValueList(0, all.toArray()), 0);
        assertEquals(result.toString(), 0, result.optInt("code", -1));
        return result;
    }

    /**
     * Returns the first row of the type, skipping null adapter items; fails with the type named
     * when there is none.
     */
    private static int position(ListView list, LoopItem.Type type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null && ((LoopItem) list.getAdapter().getItem(i)).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("No " + type + " row");
    }

    private static View row(ListView list, LoopItem.Type type) {
        // A null convertView makes the adapter build a new view on each call.
        return list.getAdapter().getView(position(list, type), null, list);
    }

    private static String header(View row) {
        return ((TextView) row.findViewById(R.id.loop_header)).getText().toString();
    }

    @Test
    public void eachItemIsShownAndTappedThrough() throws Exception {
        // ana is the screen's user, so her own new video is headed with the "you" form below.
        final JSONObject ana = TestServer.signIn("ana");
        final JSONObject bob = TestServer.join("bob");
        // The server-side user is needed to add videos, channels and comments directly to the
        // store.
        final Accounts.User owner = StubServer.accounts.byUuid(ana.getString("uuid"));
        final Store.Video video = StubServer.store.addVideo(owner, "Harbour at dawn");
        video.ready = true;
        StubServer.store.addChannel(owner, "Mornings").videos.add(video);
        StubServer.store.addComment(StubServer.accounts.byUuid(bob.getString("uuid")), video, "comment", "Lovely light", null, "en");
        // bob's loop message is tied to the video through its id as item_id.
        call(bob, "loop/sendMessage.json", "POST", "message", "Where is this?", "item_id", video.id);

        final MyLoopActivity loop = Robolectric.buildActivity(MyLoopActivity.class).setup().get();
        final ListView list = (ListView) loop.findViewById(R.id.loop_list);
        // The checks below find one row each of NEWVIDEO, NEWCOMMENT, NEWCHANNEL and LOOPMESSAGE.
        TestServer.idleUntil(() -> list.getAdapter().getCount() == 4);

        assertEquals(loop.getString(R.string.your_friend_started_video, loop.getString(R.string.you_caps)), header(row(list, LoopItem.Type.NEWVIDEO)));
        row(list, LoopItem.Type.NEWVIDEO).findViewById(R.id.thumbnail).performClick();
        final Intent watch = shadowOf(loop).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), watch.getComponent().getClassName());
        // The video travels as a parcelable extra keyed by the Video class's full name and must
        // carry the seeded id.
        assertEquals(video.id, watch.getParcelableExtra("com.quavilin.entities.Video", Video.class).getId());

        final View comment = row(list, LoopItem.Type.NEWCOMMENT);
        assertEquals(loop.getString(R.string.your_friend_commented, "bob"), header(comment));
        assertEquals("Lovely light", ((TextView) comment.findViewById(R.id.body)).getText().toString().trim());
        // The whole comment row is tappable, not only its thumbnail.
        comment.performClick();
        assertEquals(VideoInfoActivity.class.getName(), shadowOf(loop).getNextStartedActivity().getComponent().getClassName());

        final View channel = row(list, LoopItem.Type.NEWCHANNEL);
        assertEquals("Mornings", ((TextView) channel.findViewById(R.id.thumbnail_title)).getText().toString());
        channel.performClick();
        assertEquals(ChannelInfoActivity.class.getName(), shadowOf(loop).getNextStartedActivity().getComponent().getClassName());

        final View message = row(list, LoopItem.Type.LOOPMESSAGE);
        assertEquals("Where is this?", ((TextView) message.findViewById(R.id.loop_message_text)).getText().toString().trim());
        message.performClick();
        final EditText input = (EditText) loop.findViewById(R.id.loop_input);
        // Tapping bob's message fills the input with a mention of him followed by a space.
        assertEquals("@bob ", input.getText().toString());

        input.append("At the harbour");
        // The send handler is called directly with a new View.
        loop.onSendClick(new View(loop));
        TestServer.idleUntil(() -> list.getAdapter().getCount() == 5);
        // The answer appears at position 0 as a fifth item, addressed to bob by uuid while its
        // text keeps the mention.
        final LoopItemMessage answer = (LoopItemMessage) list.getAdapter().getItem(0);
        assertEquals("@bob At the harbour", answer.getMessage());
        assertEquals(bob.getString("uuid"), answer.getRecipientUuid());
    }

    @Test
    public void followsLikesAndSubscriptionsAreShownAndTappedThrough() throws Exception {
        final Accounts.User ana = StubServer.accounts.byUuid(TestServer.signIn("ana").getString("uuid"));
        final JSONObject bobJson = TestServer.join("bob");
        final Accounts.User bob = StubServer.accounts.byUuid(bobJson.getString("uuid"));
        final Store.Video video = StubServer.store.addVideo(ana, "Harbour at dawn");
        video.ready = true;
        final Store.Channel mornings = StubServer.store.addChannel(ana, "Mornings");
        final Store.Channel bobs = StubServer.store.addChannel(bob, "Bob's trips");
        // The follow goes through the API, while the like and subscriptions are written straight
        // to the server's rows.
        call(bobJson, "user/follow.json", "POST", "follow_uuid", ana.uuid);
        Rows.like(bob, video);
        Rows.subscribe(bob, mornings);
        Rows.subscribe(ana, bobs);
        // A new ready video in bob's channel, which ana subscribes to, gives her a subscription
        // update for that channel.
        final Store.Video added = StubServer.store.addVideo(bob, "Ferry");
        added.ready = true;
        bobs.videos.add(added);

        final MyLoopActivity loop = Robolectric.buildActivity(MyLoopActivity.class).setup().get();
        final ListView list = (ListView) loop.findViewById(R.id.loop_list);
        // Seven items are expected; only the rows checked below are looked up by type.
        TestServer.idleUntil(() -> list.getAdapter().getCount() == 7);

        final View follow = row(list, LoopItem.Type.FOLLOW);
        assertEquals(loop.getString(R.string.you_are_followed_by_users, "bob"), header(follow));
        ((ViewGroup) follow.findViewById(R.id.avatars)).getChildAt(0).findViewById(R.id.avatar).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(loop).getNextStartedActivity().getComponent().getClassName());

        final View like = row(list, LoopItem.Type.NEWLIKE);
        assertEquals(loop.getString(R.string.your_friend_like_video, "bob"), header(like));
        like.findViewById(R.id.thumbnail).performClick();
        assertEquals(VideoInfoActivity.class.getName(), shadowOf(loop).getNextStartedActivity().getComponent().getClassName());

        // Both channel row types must open ChannelInfoActivity with EXTRA_CHANNEL holding the row
        // item's own channel.
        for (LoopItem.Type type : new LoopItem.Type[] {LoopItem.Type.NEWSUBSCRIBER, LoopItem.Type.SUBSCRIPTIONUPDATE}) {
            final int at = position(list, type);
            list.getAdapter().getView(at, null, list).performClick();
            final Intent channel = shadowOf(loop).getNextStartedActivity();
            assertEquals(ChannelInfoActivity.class.getName(), channel.getComponent().getClassName());
            assertEquals(((LoopItemWithChannel) list.getAdapter().getItem(at)).getChannel().getId(),
                    channel.getParcelableExtra("EXTRA_CHANNEL", Channel.class).getId());
        }
        // Quantity 1 with the channel name and 1 as arguments yields the header for one new video
        // in "Bob's trips".
        assertEquals(loop.getResources().getQuantityString(R.plurals.channel_update, 1, "Bob's trips", 1),
                header(row(list, LoopItem.Type.SUBSCRIPTIONUPDATE)));
    }

    /**
     * Same search as the other position, but the sender must match too, for lists that hold one
     * row of a type per user.
     */
    private static int position(ListView list, LoopItem.Type type, String senderUuid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final LoopItem item = (LoopItem) list.getAdapter().getItem(i);
            if (item != null && item.getType() == type && item.getSenderUuid().equals(senderUuid)) {
                return i;
            }
        }
        throw new AssertionError("No " + type + " row of " + senderUuid);
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnItemsVideosAndUsers() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        final JSONObject bob = TestServer.join("bob");
        final JSONObject carol = TestServer.join("carol");
        // ana follows two users and bob follows ana, so both have a FOLLOW row with different
        // avatar counts.
        call(ana, "user/follow.json", "POST", "follow_uuid", bob.getString("uuid"));
        call(ana, "user/follow.json", "POST", "follow_uuid", carol.getString("uuid"));
        call(bob, "user/follow.json", "POST", "follow_uuid", ana.getString("uuid"));
        for (String title : new String[] {"Ana 1", "Ana 2", "Ana 3", "Bob 1", "Bob 2"}) {
            // Titles starting with "Ana" go to ana, the rest to bob: three ready videos for her,
            // two for him.
            StubServer.store.addVideo(StubServer.accounts.byUuid((title.startsWith("Ana") ? ana : bob).getString("uuid")), title).ready = true;
        }

        final MyLoopActivity loop = Robolectric.buildActivity(MyLoopActivity.class).setup().get();
        final ListView list = (ListView) loop.findViewById(R.id.loop_list);
        // The lookups below expect a NEWVIDEO and a FOLLOW row from each of ana and bob.
        TestServer.idleUntil(() -> list.getAdapter().getCount() == 4);

        // ana's row of three videos, then bound to bob's item of two
        final View videos = list.getAdapter().getView(position(list, LoopItem.Type.NEWVIDEO, ana.getString("uuid")), null, list);
        // ana's three-video view is passed as convertView, so the adapter rebinds it to bob's two
        // videos.
        list.getAdapter().getView(position(list, LoopItem.Type.NEWVIDEO, bob.getString("uuid")), videos, list);
        assertEquals(View.VISIBLE, videos.findViewById(R.id.thumbnail1).getVisibility());
        // With two videos bound, thumbnail1 stays visible and thumbnail2 must be hidden as
        // INVISIBLE.
        assertEquals(View.INVISIBLE, videos.findViewById(R.id.thumbnail2).getVisibility());

        // the two users ana followed, then bob's follow of ana alone
        final View follows = list.getAdapter().getView(position(list, LoopItem.Type.FOLLOW, ana.getString("uuid")), null, list);
        // ana's follow row holds one avatar per followed user.
        assertEquals(2, ((ViewGroup) follows.findViewById(R.id.avatars)).getChildCount());
        list.getAdapter().getView(position(list, LoopItem.Type.FOLLOW, bob.getString("uuid")), follows, list);
        // Rebinding must rebuild the avatars rather than add to them: one child, not three.
        assertEquals(1, ((ViewGroup) follows.findViewById(R.id.avatars)).getChildCount());
    }
}

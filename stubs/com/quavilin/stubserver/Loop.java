// Part of the stand-in API server (see StubServer): the "my loop" feed (loop/myloop.json), built
// from the shared tables (follows, videos, comments, likes, channels, subscriptions) and the loop
// messages (loop/sendMessage.json); and the binding of a device's GCM id (android/bind.json).
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Loop {

    /** A message left in the loop; an answer names the item it answers and goes to that item's user. */
    static final class Message {
        final int id = Store.next();
        final long time = Store.now();
        final Accounts.User sender, recipient;
        final int itemId;
        final String text;

        Message(Accounts.User sender, Accounts.User recipient, int itemId, String text) {
            this.sender = sender;
            this.recipient = recipient;
            this.itemId = itemId;
            this.text = text;
        }
    }

    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

    void routes() {
        StubServer.route("loop/myloop.json", this::myLoop);
        StubServer.route("loop/sendMessage.json", Accounts.signed(this::sendMessage));
        StubServer.route("android/bind.json", Accounts.signed(this::bind));
    }

    /**
     * The items of the loop of "uuid", newest first, of the types in "filter[]" (all when none):
     * older than "lastItemId" or newer than "firstItemId", "limit" of them (50 when not sent).
     */
    ObjectNode myLoop(Request r) {
        final Accounts.User owner = StubServer.accounts.byUuid(r.required("uuid"));
        if (owner == null) {
            throw new StubServer.Refusal(404, "No such user");
        }
        final List<String> types = r.all("filter[]");
        final int older = r.has("lastItemId") ? r.integer("lastItemId") : Integer.MAX_VALUE;
        final int newer = r.has("firstItemId") ? r.integer("firstItemId") : 0;
        final List<ObjectNode> items = new ArrayList<>();
        for (ObjectNode item : items(owner).values()) {
            if ((types.isEmpty() || types.contains(item.get("type").asText())) && item.get("id").asInt() > newer) {
                items.add(item);
            }
        }
        items.sort(Comparator.comparingInt((ObjectNode item) -> item.get("id").asInt()).reversed());
        final int limit = r.has("limit") ? r.integer("limit") : 50;
        final ObjectNode reply = StubServer.ok("");
        final ArrayNode loop = reply.putArray("loop");
        int left = 0;
        for (ObjectNode item : items) {
            if (item.get("id").asInt() < older && loop.size() < limit) {
                loop.add(item);
            } else if (item.get("id").asInt() < older) {
                left++;
            }
        }
        return reply.put("total", items.size()).put("more", left > 0).put("time", Store.now());
    }

    /** Every item of the owner's loop by its id; each row of the tables gives at most one. */
    private Map<Integer, ObjectNode> items(Accounts.User owner) {
        final Store store = StubServer.store;
        final Map<Integer, ObjectNode> items = new LinkedHashMap<>();
        for (Store.Follow f : Store.select(store.follows, f -> f.follower == owner || f.followed == owner)) {
            item(items, f.id, f.time, "follow", f.follower, f.followed, 0).set("userFollowed", user(f.followed));
        }
        // new videos in subscribed channels come before the same video as a followed user's one
        for (Store.Subscription s : Store.select(store.subscriptions, s -> s.user == owner && !s.channel.deleted)) {
            final List<Store.Video> added = Store.select(s.channel.videos, v -> v.listed() && v.id > s.id && v.owner != owner);
            for (Store.Video v : added) {
                final ObjectNode json = item(items, v.id, v.time, "subscriptionupdate", s.channel.owner, owner, 0);
                json.set("channel", store.channel(s.channel, owner));
                json.putArray("videos").add(store.video(v, owner));
            }
        }
        for (Store.Video v : Store.select(store.videos, v -> v.listed() && (v.owner == owner || store.follows(owner, v.owner)))) {
            if (!items.containsKey(v.id)) {
                item(items, v.id, v.time, "newvideo", v.owner, null, 0).set("video", store.video(v, owner));
            }
        }
        for (Store.Comment c : Store.select(store.comments, c -> !c.deleted && "comment".equals(c.type)
                && c.video.listed() && c.video.owner == owner && c.author != owner)) {
            final ObjectNode json = item(items, c.id, c.time, "newcomment", c.author, owner, 0)
                    .put("type", "comment").put("id", c.id).put("body", c.body).put("time", c.time).put("userId", c.author.id);
            json.set("video", store.video(c.video, owner));
        }
        for (Store.Like l : Store.select(store.likes, l -> l.video.listed() && l.video.owner == owner && l.user != owner)) {
            item(items, l.id, l.time, "newcomment", l.user, owner, 0).put("type", "like").set("video", store.video(l.video, owner));
        }
        for (Store.Channel c : Store.select(store.channels, c -> !c.deleted && (c.owner == owner || store.follows(owner, c.owner)))) {
            item(items, c.id, c.time, "newchannel", c.owner, null, 0).setAll(store.channel(c, owner));
        }
        for (Store.Subscription s : Store.select(store.subscriptions, s -> !s.channel.deleted && (s.user == owner || s.channel.owner == owner))) {
            item(items, s.id, s.time, "newsubscriber", s.user, s.channel.owner, 0).setAll(store.channel(s.channel, owner));
        }
        for (Message m : Store.select(messages, m -> m.sender == owner || m.recipient == owner
                || m.recipient == null && store.follows(owner, m.sender))) {
            final ObjectNode json = item(items, m.id, m.time, "loopmessage", m.sender, m.recipient, m.itemId).put("message", m.text);
            if (m.recipient != null) {
                json.set("recipient", user(m.recipient));
            }
        }
        return items;
    }

    /** Adds an item as LoopItem reads it and returns its "json", which already holds the sender as "user". */
    private static ObjectNode item(Map<Integer, ObjectNode> items, int id, long time, String type,
                                   Accounts.User sender, Accounts.User recipient, int itemId) {
        final ObjectNode item = StubServer.JSON.createObjectNode().put("id", id).put("item_id", itemId)
                .put("type", type).put("sender_uuid", sender.uuid).put("time", time);
        if (recipient != null) {
            item.put("recipient_uuid", recipient.uuid);
        }
        items.put(id, item);
        final ObjectNode json = item.putObject("json");
        json.set("user", user(sender));
        return json;
    }

    /** A LoopUser. */
    private static ObjectNode user(Accounts.User u) {
        return StubServer.JSON.createObjectNode().put("uuid", u.uuid).put("username", u.username).put("picture", u.picture);
    }

    /**
     * Leaves a message; with "item_id" it answers that item (any row of the tables, by its id) and
     * goes to the item's user; when that is the caller, to the last one who answered the item, else
     * to the other user of the item.
     */
    ObjectNode sendMessage(Request r) {
        final String text = r.required("message");
        final int itemId = r.has("item_id") ? r.integer("item_id") : 0;
        Accounts.User recipient = null;
        if (itemId != 0) {
            final Accounts.User[] users = users(itemId);
            if (users == null) {
                throw new StubServer.Refusal(404, "No such item");
            }
            recipient = users[0];
            if (recipient == r.user) {
                final Message last = Store.find(messages, m -> m.itemId == itemId && m.sender != r.user);
                recipient = last != null ? last.sender : users[1];
            }
        }
        final Message m = new Message(r.user, recipient, itemId, text);
        messages.add(m);
        return StubServer.ok("Message sent").put("id", m.id);
    }

    /** The user a row is by, and the other user it concerns (or null); null when no row has the id. */
    private Accounts.User[] users(int id) {
        final Store store = StubServer.store;
        final Store.Follow f = Store.find(store.follows, x -> x.id == id);
        if (f != null) {
            return new Accounts.User[] {f.follower, f.followed};
        }
        final Message m = Store.find(messages, x -> x.id == id);
        if (m != null) {
            return new Accounts.User[] {m.sender, m.recipient};
        }
        final Store.Video v = Store.find(store.videos, x -> x.id == id);
        final Store.Comment c = Store.find(store.comments, x -> x.id == id);
        final Store.Like l = Store.find(store.likes, x -> x.id == id);
        final Store.Channel ch = Store.find(store.channels, x -> x.id == id);
        final Store.Subscription s = Store.find(store.subscriptions, x -> x.id == id);
        final Accounts.User by = v != null ? v.owner : c != null ? c.author : l != null ? l.user
                : ch != null ? ch.owner : s != null ? s.user : null;
        return by == null ? null : new Accounts.User[] {by, null};
    }

    /** Binds the GCM registration id to the caller. */
    ObjectNode bind(Request r) {
        r.user.devices.add(r.required("registration_id"));
        return StubServer.ok("Device bound");
    }
}

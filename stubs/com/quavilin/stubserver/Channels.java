// Part of the stand-in API server (see StubServer): the channel calls. A channel is shown, its
// videos and subscribers listed, subscribed to and left; its owner creates, saves and deletes it
// (channel/save.json is what EditChannelActivity posts). Changes go out as the newchannel,
// updatechannel and dropchannel events to the polls that ask for channels.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public final class Channels {

    void routes() {
        StubServer.route("channel/get", this::get);
        StubServer.route("video/channel.json", this::videos);
        StubServer.route("user/subscribers", this::subscribers);
        StubServer.route("channel/subscribe.json", Accounts.signed(this::subscribe));
        StubServer.route("channel/unsubscribe.json", Accounts.signed(this::unsubscribe));
        StubServer.route("channel/save.json", Accounts.signed(this::save));
        StubServer.route("channel/delete.json", Accounts.signed(this::delete));
    }

    ObjectNode get(Request r) {
        final ObjectNode reply = StubServer.ok("");
        reply.set("channel", StubServer.store.channel(StubServer.store.channel(r.required("id")), Accounts.viewer(r)));
        return reply;
    }

    /** The channel's listed videos, newest first. */
    ObjectNode videos(Request r) {
        final Store.Channel c = StubServer.store.channel(r.required("channel_id"));
        final List<Store.Video> shown = Store.select(c.videos, Store.Video::listed);
        shown.sort((a, b) -> b.id - a.id);
        final Accounts.User viewer = Accounts.viewer(r);
        return Store.page(r, "videos", shown, v -> v.id, v -> StubServer.store.video(v, viewer).put("inChannel", true));
    }

    /** All subscribers at once: the app asks for no further pages. */
    ObjectNode subscribers(Request r) {
        final Store.Channel c = StubServer.store.channel(r.required("channel_id"));
        final ObjectNode reply = StubServer.ok("");
        final ArrayNode list = reply.putArray("subscribers");
        for (Store.Subscription s : Store.select(StubServer.store.subscriptions, s -> s.channel == c)) {
            list.add(StubServer.accounts.json(s.user, null));
        }
        return reply.put("total", list.size()).put("more", false).put("time", Store.now());
    }

    synchronized ObjectNode subscribe(Request r) {
        final Store.Channel c = StubServer.store.channel(r.required("channel_id"));
        if (!StubServer.store.subscribed(r.user, c)) {
            StubServer.store.subscriptions.add(new Store.Subscription(r.user, c));
        }
        return StubServer.ok("Subscribed to " + c.title);
    }

    synchronized ObjectNode unsubscribe(Request r) {
        final Store.Channel c = StubServer.store.channel(r.required("channel_id"));
        StubServer.store.subscriptions.removeIf(s -> s.user == r.user && s.channel == c);
        return StubServer.ok("Unsubscribed from " + c.title);
    }

    private static Store.Channel own(Request r, String id) {
        final Store.Channel c = StubServer.store.channel(id);
        if (c.owner != r.user) {
            throw new StubServer.Refusal(403, "This is not your channel");
        }
        return c;
    }

    /**
     * Creates a channel (no id) or saves one of the caller's: title, description, the front video,
     * and the caller's videos to add and to remove (ids separated by commas).
     */
    synchronized ObjectNode save(Request r) {
        final boolean create = !r.has("id");
        final String title = r.first("title");
        if (title == null || title.trim().isEmpty()) {
            throw new StubServer.Refusal(101, "A channel needs a title");
        }
        final Store.Channel c = create ? new Store.Channel(r.user, title) : own(r, r.first("id"));
        c.title = title;
        if (r.has("description")) {
            c.description = r.first("description");
        }
        for (String id : ids(r, "add")) {
            final Store.Video v = Store.find(StubServer.store.videos, x -> x.listed() && x.owner == r.user && String.valueOf(x.id).equals(id));
            if (v == null) {
                throw new StubServer.Refusal(121, "This video is not available");
            }
            if (!c.videos.contains(v)) {
                c.videos.add(v);
            }
        }
        for (String id : ids(r, "remove")) {
            c.videos.removeIf(v -> String.valueOf(v.id).equals(id));
        }
        if (r.has("front")) {
            c.front = r.integer("front");
        }
        if (create) {
            StubServer.store.channels.add(c);
        }
        final ObjectNode reply = StubServer.ok(create ? "Channel created" : "Channel saved");
        reply.set("channel", StubServer.store.channel(c, r.user));
        StubServer.events.publish(create ? "newchannel" : "updatechannel", StubServer.store.channel(c, null), p -> p.has("channels"));
        return reply;
    }

    private static String[] ids(Request r, String name) {
        return r.has(name) ? r.first(name).split(",") : new String[0];
    }

    synchronized ObjectNode delete(Request r) {
        final Store.Channel c = own(r, r.required("id"));
        c.deleted = true;
        StubServer.events.publish("dropchannel", StubServer.JSON.createObjectNode().put("id", c.id), p -> p.has("channels"));
        return StubServer.ok("Channel deleted");
    }
}

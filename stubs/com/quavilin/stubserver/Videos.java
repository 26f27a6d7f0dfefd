// Part of the stand-in API server (see StubServer): the calls of the video screen. Watching (the
// stream, counted views, impressions, the half-watch actions), related videos, likes, flags,
// deleting, comments, and the invite suggestions that follow a comment.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class Videos {

    private final Store store = StubServer.store;
    /** Users who asked not to be offered invites (user/suggestedInvite suggested=2). */
    private final Set<Accounts.User> doNotBug = ConcurrentHashMap.newKeySet();
    /** "network:id" of the friends each user has invited (user/invited). */
    private final Map<Accounts.User, Set<String>> invited = new ConcurrentHashMap<>();

    void routes() {
        StubServer.route("video/get.json", this::get);
        StubServer.route("video/watch.json", r -> r.method.equals("POST") ? stream(r) : view(r));
        StubServer.route("video/watchHalf.json", Accounts.signed(this::watchHalf));
        StubServer.route("video/watchUpdate.json", this::watchUpdate);
        StubServer.route("user/wipeWatch.json", Accounts.signed(this::wipeWatch));
        StubServer.route("impression/add", this::impression);
        StubServer.route("video/related.json", this::related);
        StubServer.route("video/like.json", this::like);
        StubServer.route("video/unlike.json", Accounts.signed(this::unlike));
        StubServer.route("video/flag.json", this::flag);
        StubServer.route("video/delete.json", Accounts.signed(this::delete));
        StubServer.route("comment/all.json", this::comments);
        StubServer.route("comment/add.json", Accounts.signed(this::comment));
        StubServer.route("comment/delete.json", Accounts.signed(this::deleteComment));
        StubServer.route("comment/flag.json", this::flagComment);
        StubServer.route("user/suggestedInvite", Accounts.signed(this::suggestedInvite));
        StubServer.route("user/invited", Accounts.signed(this::invited));
    }

    private Accounts.User viewer(Request r) {
        return StubServer.accounts.byUuid(r.last("uuid"));
    }

    /** The caller of an unsigned call, by its uuid; code 98 when there is none. */
    private Accounts.User caller(Request r) {
        final Accounts.User u = viewer(r);
        if (u == null) {
            throw new StubServer.Refusal(98, "Please sign in");
        }
        return u;
    }

    /** The video's details: 121 when there is none, 96 once deleted, 120 before it is ready, unless it is the viewer's. */
    synchronized ObjectNode get(Request r) {
        final String id = r.required("id");
        final Store.Video v = Store.find(store.videos, x -> String.valueOf(x.id).equals(id));
        final Accounts.User viewer = viewer(r);
        if (v == null) {
            throw new StubServer.Refusal(121, "This video is not available");
        } else if (v.deleted) {
            throw new StubServer.Refusal(96, "This video has been removed");
        } else if (!v.ready && v.owner != viewer) {
            throw new StubServer.Refusal(120, "This video is not public yet");
        }
        final ObjectNode reply = StubServer.ok("").put("liked", store.liked(viewer, v))
                .put("is_followed", store.follows(viewer, v.owner)).put("time", Store.now());
        reply.set("video", store.video(v, viewer));
        return reply;
    }

    /** POST: the stream and the pre-roll ad, if the video has one ("" when not); nothing counted. */
    ObjectNode stream(Request r) {
        final Store.Video v = store.video(r, "id");
        return StubServer.ok("").put("url", Store.fileUrl(v.file)).put("adType", v.ad)
                .put("adUrl", v.ad.isEmpty() ? "" : StubServer.base() + "ads/" + v.ad + "?video_id=" + v.id);
    }

    /** GET: counts one view, a signed-out viewer's too. */
    ObjectNode view(Request r) {
        final Store.Video v = store.video(r, "id");
        synchronized (v) {
            v.views++;
        }
        viewlike(v);
        return StubServer.ok("");
    }

    /** Tells the screens that show the video (or every video: viewlike=0) its counts. */
    private void viewlike(Store.Video v) {
        StubServer.events.publish("viewlike", StubServer.JSON.createObjectNode().put("videoId", v.id)
                        .put("views", v.views).put("likes", Store.select(store.likes, l -> l.video == v).size()),
                p -> "0".equals(p.first("viewlike")) || String.valueOf(v.id).equals(p.first("viewlike")));
    }

    ObjectNode watchHalf(Request r) {
        final Store.Watch w = new Store.Watch(r.user, store.video(r, "id"), r.first("start_time"));
        store.watches.add(w);
        return StubServer.ok("").put("action_id", String.valueOf(w.id));
    }

    ObjectNode watchUpdate(Request r) {
        final String id = r.required("action_id");
        final Store.Watch w = Store.find(store.watches, x -> String.valueOf(x.id).equals(id));
        if (w == null) {
            throw new StubServer.Refusal(404, "No such watch action");
        }
        w.duration = r.required("duration");
        return StubServer.ok("");
    }

    ObjectNode wipeWatch(Request r) {
        store.watches.removeIf(w -> w.user == r.user);
        return StubServer.ok("Your watch list has been wiped");
    }

    ObjectNode impression(Request r) {
        final Store.Video v = store.video(r, "video_id");
        v.impressions.add(r.required("type") + (r.has("seconds") ? ":" + r.first("seconds") : ""));
        return StubServer.ok("");
    }

    /** Other listed videos, the same author's first, each part newest first; paged by from/limit. */
    ObjectNode related(Request r) {
        final Store.Video v = store.video(r, "id");
        final List<Store.Video> rows = Store.select(store.videos, x -> x.listed() && x != v && x.owner == v.owner);
        rows.addAll(Store.select(store.videos, x -> x.listed() && x.owner != v.owner));
        final Accounts.User viewer = viewer(r);
        return Store.page(r, "videos", rows, x -> x.id, x -> store.video(x, viewer));
    }

    /** Unsigned: the caller comes by uuid. A like shows among the comments too. */
    synchronized ObjectNode like(Request r) {
        final Accounts.User u = caller(r);
        final Store.Video v = store.video(r, "id");
        if (!store.liked(u, v)) {
            final Store.Like like = new Store.Like(u, v);
            store.likes.add(like);
            StubServer.events.publish("newcomment", StubServer.JSON.createObjectNode().set("comment", like(like)), comments(v));
            viewlike(v);
        }
        return StubServer.ok("Liked");
    }

    synchronized ObjectNode unlike(Request r) {
        final Store.Video v = store.video(r, "id");
        store.likes.removeIf(l -> l.user == r.user && l.video == v);
        viewlike(v);
        return StubServer.ok("Unliked");
    }

    ObjectNode flag(Request r) {
        caller(r);
        store.video(r, "id").flags.add(r.required("reason"));
        return StubServer.ok("Thank you for flagging");
    }

    ObjectNode delete(Request r) {
        final Store.Video v = store.video(r, "id");
        if (v.owner != r.user) {
            throw new StubServer.Refusal(120, "This is not your video");
        }
        v.deleted = true;
        StubServer.events.publish("dropvideo", StubServer.JSON.createObjectNode().put("videoId", v.id), p -> true);
        return StubServer.ok("Deleted");
    }

    // ---- comments

    /** The polls that show the video's comments. */
    private static Predicate<Request> comments(Store.Video v) {
        return p -> String.valueOf(v.id).equals(p.first("comments"));
    }

    private ObjectNode like(Store.Like l) {
        return StubServer.JSON.createObjectNode().put("id", l.id).put("time", l.time).put("type", "like")
                .put("body", "").put("author", l.user.username).put("uuid", l.user.uuid)
                .put("avatar", l.user.picture == null ? "" : l.user.picture);
    }

    /** The video's comments, newest first; its likes among them with likes=1, image comments with images=1. */
    ObjectNode comments(Request r) {
        final Store.Video v = store.video(r, "video_id");
        final boolean images = "1".equals(r.first("images"));
        final List<Object[]> rows = new ArrayList<>();
        for (Store.Comment c : Store.select(store.comments, c -> c.video == v && !c.deleted && (images || !c.type.equals("image")))) {
            rows.add(new Object[] {c.id, store.comment(c)});
        }
        if ("1".equals(r.first("likes"))) {
            for (Store.Like l : Store.select(store.likes, l -> l.video == v)) {
                rows.add(new Object[] {l.id, like(l)});
            }
        }
        rows.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
        final ObjectNode reply = StubServer.ok("").put("time", Store.now());
        final ArrayNode list = reply.putArray("comments");
        rows.forEach(row -> list.add((ObjectNode) row[1]));
        return reply;
    }

    ObjectNode comment(Request r) {
        final Store.Video v = store.video(r, "video_id");
        final Store.Comment c = store.addComment(r.user, v, "comment", r.required("body").trim(), null,
                r.has("lang") ? r.first("lang") : r.language());
        StubServer.events.publish("newcomment", StubServer.JSON.createObjectNode().set("comment", store.comment(c)), comments(v));
        final ObjectNode reply = StubServer.ok("Comment added");
        reply.set("comment", store.comment(c));
        if ("true".equals(r.first("invite")) && !doNotBug.contains(r.user)) {
            final ObjectNode invite = invite(r.user);
            if (invite != null) {
                reply.set("invite", invite);
            }
        }
        return reply;
    }

    private static String network(Accounts.User u) {
        return u.fbUid != null ? "facebook" : u.twUid != null ? "twitter" : u.googleId != null ? "google" : null;
    }

    private static String networkId(Accounts.User u, String network) {
        return network.equals("facebook") ? u.fbUid : network.equals("twitter") ? u.twUid : u.googleId;
    }

    /** Up to three accounts on the user's own network that the user has not invited yet; null when none. */
    private ObjectNode invite(Accounts.User u) {
        final String network = network(u);
        if (network == null) {
            return null;
        }
        final Set<String> done = invited.getOrDefault(u, Set.of());
        final ObjectNode invite = StubServer.JSON.createObjectNode().put("network", network);
        final ArrayNode friends = invite.putArray("friends");
        for (Accounts.User f : StubServer.accounts.users()) {
            final String id = networkId(f, network);
            if (f != u && id != null && !done.contains(network + ":" + id) && friends.size() < 3) {
                friends.addObject().put("id", id).put("username", f.username).put("thumbnail", f.picture == null ? "" : f.picture);
            }
        }
        return friends.size() == 0 ? null : invite;
    }

    ObjectNode suggestedInvite(Request r) {
        if (r.integer("suggested") == 2) {
            doNotBug.add(r.user);
        } else {
            doNotBug.remove(r.user);
        }
        return StubServer.ok("");
    }

    ObjectNode invited(Request r) {
        final String network = r.required("network");
        for (String id : r.all("invited[]")) {
            invited.computeIfAbsent(r.user, k -> ConcurrentHashMap.newKeySet()).add(network + ":" + id);
        }
        return StubServer.ok("");
    }

    synchronized ObjectNode deleteComment(Request r) {
        final String id = r.required("id");
        final Store.Comment c = Store.find(store.comments, x -> !x.deleted && String.valueOf(x.id).equals(id));
        if (c == null) {
            throw new StubServer.Refusal(404, "No such comment");
        } else if (c.author != r.user) {
            throw new StubServer.Refusal(120, "This is not your comment");
        }
        c.deleted = true;
        StubServer.events.publish("dropcomment", StubServer.JSON.createObjectNode().put("comment_id", c.id), comments(c.video));
        return StubServer.ok("Comment deleted");
    }

    ObjectNode flagComment(Request r) {
        caller(r);
        final String id = r.required("id");
        final Store.Comment c = Store.find(store.comments, x -> !x.deleted && String.valueOf(x.id).equals(id));
        if (c == null) {
            throw new StubServer.Refusal(404, "No such comment");
        }
        c.flags.add(r.required("reason"));
        return StubServer.ok("Thank you for flagging");
    }
}

// Part of the stand-in API server (see StubServer): user profiles and the lists on their tabs,
// follows, the profile picture, the password, top users and invitations.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Profiles {

    void routes() {
        StubServer.route("user/get.json", this::get);
        StubServer.route("video/uuid.json", this::videos);
        StubServer.route("video/liked.json", this::liked);
        StubServer.route("channel/uuid.json", this::channels);
        StubServer.route("channel/subscriptions.json", this::subscriptions);
        StubServer.route("user/userFollowers.json", r -> users(r, true));
        StubServer.route("user/userFollowing.json", r -> users(r, false));
        StubServer.route("user/follow.json", Accounts.signed(this::follow));
        StubServer.route("user/unfollow.json", Accounts.signed(this::unfollow));
        StubServer.route("user/uploadPicture.json", this::uploadPicture);
        StubServer.route("user/password.json", Accounts.signed(this::password));
        StubServer.route("user/top", this::top);
        StubServer.route("user/invite.json", Accounts.signed(this::invite));
        StubServer.page("user/getInvitationTemplate.html", this::invitationTemplate);
    }

    /** The user named by the param, else code 404. */
    private static Accounts.User user(Request r, String param) {
        final Accounts.User u = StubServer.accounts.byUuid(r.first(param));
        if (u == null) {
            throw new StubServer.Refusal(404, "No such user");
        }
        return u;
    }

    /** The viewer of a list: current_uuid, or null when not signed in. */
    private static Accounts.User viewer(Request r) {
        return StubServer.accounts.byUuid(r.first("current_uuid"));
    }

    /** UserActivity: the whole profile, by uuid or by a share link's user_id. */
    ObjectNode get(Request r) {
        Accounts.User u = null;
        if (r.has("uuid")) {
            u = user(r, "uuid");
        } else {
            final String id = r.required("user_id");
            for (Accounts.User each : StubServer.accounts.users()) {
                if (String.valueOf(each.id).equals(id)) {
                    u = each;
                }
            }
        }
        if (u == null) {
            throw new StubServer.Refusal(404, "No such user");
        }
        final ObjectNode reply = StubServer.ok("");
        reply.set("user", StubServer.accounts.json(u, viewer(r)));
        return reply;
    }

    /** A user's videos; with channel_id (a channel being edited) each says whether it is in it. */
    ObjectNode videos(Request r) {
        final Accounts.User owner = user(r, "uuid");
        final Accounts.User viewer = r.has("current_uuid") ? viewer(r) : owner;
        final Store.Channel channel = r.has("channel_id") && !"0".equals(r.first("channel_id"))
                ? StubServer.store.channel(r.first("channel_id")) : null;
        return Store.page(r, "videos", Store.select(StubServer.store.videos, v -> v.owner == owner && v.listed()),
                v -> v.id, v -> {
                    final ObjectNode j = StubServer.store.video(v, viewer);
                    return channel == null ? j : j.put("inChannel", channel.videos.contains(v));
                });
    }

    /** The videos a user liked, newest video first. */
    ObjectNode liked(Request r) {
        final Accounts.User u = user(r, "uuid");
        final List<Store.Video> videos = new ArrayList<>();
        for (Store.Like l : Store.select(StubServer.store.likes, l -> l.user == u && l.video.listed())) {
            videos.add(l.video);
        }
        videos.sort(Comparator.comparingInt((Store.Video v) -> v.id).reversed());
        final Accounts.User viewer = viewer(r);
        return Store.page(r, "videos", videos, v -> v.id, v -> StubServer.store.video(v, viewer));
    }

    /** The channels a user made. */
    ObjectNode channels(Request r) {
        final Accounts.User u = user(r, "uuid");
        final Accounts.User viewer = viewer(r);
        return Store.page(r, "channels", Store.select(StubServer.store.channels, c -> c.owner == u && !c.deleted),
                c -> c.id, c -> StubServer.store.channel(c, viewer));
    }

    /** The channels a user subscribed to, newest channel first. */
    ObjectNode subscriptions(Request r) {
        final Accounts.User u = user(r, "uuid");
        final List<Store.Channel> channels = new ArrayList<>();
        for (Store.Subscription s : Store.select(StubServer.store.subscriptions, s -> s.user == u && !s.channel.deleted)) {
            channels.add(s.channel);
        }
        channels.sort(Comparator.comparingInt((Store.Channel c) -> c.id).reversed());
        return Store.page(r, "channels", channels, c -> c.id, c -> StubServer.store.channel(c, u));
    }

    /** Who follows the user (followers) or whom the user follows, newest follow first. */
    ObjectNode users(Request r, boolean followers) {
        final Accounts.User u = user(r, "uuid");
        final Accounts.User viewer = viewer(r);
        final List<Store.Follow> follows = Store.select(StubServer.store.follows,
                f -> (followers ? f.followed : f.follower) == u);
        return Store.page(r, "users", follows, f -> f.id,
                f -> StubServer.accounts.json(followers ? f.follower : f.followed, viewer));
    }

    /** Follows the user follow_uuid; following again changes nothing; nobody follows oneself. */
    ObjectNode follow(Request r) {
        final Accounts.User followed = user(r, "follow_uuid");
        if (followed == r.user) {
            throw new StubServer.Refusal(101, "You cannot follow yourself");
        }
        synchronized (StubServer.store.follows) {
            if (!StubServer.store.follows(r.user, followed)) {
                StubServer.store.follows.add(new Store.Follow(r.user, followed));
            }
        }
        return StubServer.ok("You are now following " + followed.username);
    }

    /** Stops following the user follow_uuid; not following already changes nothing. */
    ObjectNode unfollow(Request r) {
        final Accounts.User followed = user(r, "follow_uuid");
        StubServer.store.follows.removeIf(f -> f.follower == r.user && f.followed == followed);
        return StubServer.ok("You no longer follow " + followed.username);
    }

    /** UploadService's multipart upload (query uuid, no sign): the picture, served back by URL. */
    synchronized ObjectNode uploadPicture(Request r) {
        final Accounts.User u = user(r, "uuid");
        final Store.StoredFile file = r.filePart();
        if (file == null || file.bytes.length == 0) {
            throw new StubServer.Refusal(101, "Missing file");
        }
        u.picture = u.chatPicture = Store.fileUrl(StubServer.store.addFile(file.type, file.bytes));
        return StubServer.ok("Picture updated").put("picture", u.picture).put("chatPicture", u.chatPicture);
    }

    /** EditPasswordActivity: the new password, once the old one is given. */
    synchronized ObjectNode password(Request r) {
        if (!r.user.password.equals(r.first("old_password"))) {
            throw new StubServer.Refusal(99, "The current password is wrong");
        }
        r.user.password = r.required("password");
        return StubServer.ok("Password changed");
    }

    /** The most followed users other than the caller, "limit" of them. */
    ObjectNode top(Request r) {
        final Accounts.User viewer = StubServer.accounts.byUuid(r.first("uuid"));
        final List<Accounts.User> users = StubServer.accounts.users();
        users.remove(viewer);
        users.sort(Comparator.comparingInt((Accounts.User u) -> -StubServer.store.stats(u).get("followers").asInt())
                .thenComparingInt(u -> u.id));
        final ObjectNode reply = StubServer.ok("");
        final ArrayNode list = reply.putArray("users");
        for (Accounts.User u : users.subList(0, Math.min(users.size(), r.has("limit") ? r.integer("limit") : 5))) {
            list.add(StubServer.accounts.json(u, viewer));
        }
        return reply;
    }

    /** ContactsPickerActivity: receiver is a JSON array of {email, name}; each is recorded. */
    ObjectNode invite(Request r) throws Exception {
        final JsonNode receivers = StubServer.JSON.readTree(r.required("receiver"));
        if (!receivers.isArray()) {
            throw new StubServer.Refusal(101, "Not a list: receiver");
        }
        for (JsonNode to : receivers) {
            final String email = to.path("email").asText("");
            if (email.isEmpty()) {
                throw new StubServer.Refusal(101, "Missing email");
            }
            StubServer.store.invitations.add(new Store.Invitation(r.user, r.first("sender_name"), email, to.path("name").asText("")));
        }
        return StubServer.ok("Invitations sent").put("count", receivers.size());
    }

    /** The e-mail an invitation sends, shown to its sender before sending. */
    String invitationTemplate(Request r) {
        final Accounts.User u = StubServer.accounts.byUuid(r.first("uuid"));
        final String name = u == null ? "A friend" : escape(u.username);
        return "<html><body style=\"background:transparent\"><p>Hi,</p><p>" + name
                + " invites you to share short videos with them. Install the app and follow " + name
                + " to see what they post.</p></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

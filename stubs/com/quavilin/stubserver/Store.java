// Part of the stand-in API server (see StubServer): the tables that several call groups share
// (follows, videos, likes, comments, channels, subscriptions, categories, stored files), their
// JSON as the app reads it, and list paging. Every row takes its id from one sequence, so rows of
// any table can be ordered by when they were made.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class Store {

    public static final class Follow {
        public final int id = next();
        public final long time = now();
        public final Accounts.User follower, followed;

        public Follow(Accounts.User follower, Accounts.User followed) {
            this.follower = follower;
            this.followed = followed;
        }
    }

    public static final class Video {
        public final int id = next();
        public final long time = now();
        public final Accounts.User owner;
        public String title, description = "", geotag, type = "upload", md5;
        public int duration, views, categoryId;
        public Double lat, lng;
        /** Stored files: the stream, the shown thumbnail; 0 when none yet. */
        public int file, thumb;
        /** Playable once its upload is complete; gone once deleted. */
        public boolean ready, deleted, promoted;
        /** The thumbnails it can show (stored file ids), oldest first. */
        public final List<Integer> thumbs = Collections.synchronizedList(new ArrayList<>());
        /** The pre-roll ad video/watch.json offers: "" (none), "yume" or "zoomin"; no call sets it. */
        public String ad = "";
        /** What impression/add and video/flag.json were told ("type" or "type:seconds"; reasons). */
        public final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
        public final List<String> flags = Collections.synchronizedList(new ArrayList<>());

        Video(Accounts.User owner, String title) {
            this.owner = owner;
            this.title = title;
        }

        public boolean listed() {
            return ready && !deleted;
        }
    }

    public static final class Like {
        public final int id = next();
        public final long time = now();
        public final Accounts.User user;
        public final Video video;

        public Like(Accounts.User user, Video video) {
            this.user = user;
            this.video = video;
        }
    }

    public static final class Comment {
        public final int id = next();
        public final long time = now();
        public final Accounts.User author;
        public final Video video;
        /** "comment" or "image". */
        public final String type;
        public final String body, image, lang;
        public boolean deleted;
        /** The reasons comment/flag.json was given. */
        public final List<String> flags = Collections.synchronizedList(new ArrayList<>());

        Comment(Accounts.User author, Video video, String type, String body, String image, String lang) {
            this.author = author;
            this.video = video;
            this.type = type;
            this.body = body;
            this.image = image;
            this.lang = lang;
        }
    }

    /** A half-watched video (video/watchHalf.json) and how far it went (video/watchUpdate.json). */
    public static final class Watch {
        public final int id = next();
        public final long time = now();
        public final Accounts.User user;
        public final Video video;
        public final String start;
        public String duration;

        Watch(Accounts.User user, Video video, String start) {
            this.user = user;
            this.video = video;
            this.start = start;
        }
    }

    public static final class Channel {
        public final int id = next();
        public final long time = now();
        public final Accounts.User owner;
        public String title, description = "";
        public final List<Video> videos = new ArrayList<>();
        /** The cover video's id as chosen; 0 (or a video no longer in it) shows the first one added. */
        public int front;
        public boolean deleted;

        Channel(Accounts.User owner, String title) {
            this.owner = owner;
            this.title = title;
        }
    }

    public static final class Subscription {
        public final int id = next();
        public final long time = now();
        public final Accounts.User user;
        public final Channel channel;

        public Subscription(Accounts.User user, Channel channel) {
            this.user = user;
            this.channel = channel;
        }
    }

    public static final class Category {
        public final int id;
        public final long time = now();
        public final String title, description;

        Category(int id, String title, String description) {
            this.id = id;
            this.title = title;
            this.description = description;
        }
    }

    /** An invitation sent by e-mail to a friend who is not yet a user. */
    public static final class Invitation {
        public final int id = next();
        public final long time = now();
        public final Accounts.User sender;
        public final String senderName, email, name;

        Invitation(Accounts.User sender, String senderName, String email, String name) {
            this.sender = sender;
            this.senderName = senderName;
            this.email = email;
            this.name = name;
        }
    }

    /** A stored upload, served back at files/<id>. */
    public static final class StoredFile {
        public final String type;
        public final byte[] bytes;

        StoredFile(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static int sequence;

    static synchronized int next() {
        return ++sequence;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public final List<Follow> follows = Collections.synchronizedList(new ArrayList<>());
    public final List<Video> videos = Collections.synchronizedList(new ArrayList<>());
    public final List<Like> likes = Collections.synchronizedList(new ArrayList<>());
    public final List<Comment> comments = Collections.synchronizedList(new ArrayList<>());
    public final List<Watch> watches = Collections.synchronizedList(new ArrayList<>());
    public final List<Channel> channels = Collections.synchronizedList(new ArrayList<>());
    public final List<Subscription> subscriptions = Collections.synchronizedList(new ArrayList<>());
    public final List<Category> categories = Collections.synchronizedList(new ArrayList<>());
    public final List<Invitation> invitations = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, StoredFile> files = new ConcurrentHashMap<>();

    // ---- rows

    public Video addVideo(Accounts.User owner, String title) {
        final Video v = new Video(owner, title);
        videos.add(v);
        return v;
    }

    public Channel addChannel(Accounts.User owner, String title) {
        final Channel c = new Channel(owner, title);
        channels.add(c);
        return c;
    }

    public Comment addComment(Accounts.User author, Video video, String type, String body, String image, String lang) {
        final Comment c = new Comment(author, video, type, body, image, lang);
        comments.add(c);
        return c;
    }

    public Category addCategory(int id, String title, String description) {
        final Category c = new Category(id, title, description);
        categories.add(c);
        return c;
    }

    /** Stores the bytes and returns the id they are served under. */
    public int addFile(String type, byte[] bytes) {
        final int id = next();
        files.put(id, new StoredFile(type, bytes));
        return id;
    }

    public StoredFile file(int id) {
        return files.get(id);
    }

    /** The address the app fetches a stored file from; "" for none. */
    public static String fileUrl(int id) {
        return id == 0 ? "" : StubServer.base() + "files/" + id;
    }

    /** The rows that pass, newest first. */
    public static <T> List<T> select(List<T> rows, Predicate<T> filter) {
        final List<T> found = new ArrayList<>();
        synchronized (rows) {
            for (T row : rows) {
                if (filter.test(row)) {
                    found.add(0, row);
                }
            }
        }
        return found;
    }

    public static <T> T find(List<T> rows, Predicate<T> filter) {
        final List<T> found = select(rows, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A listed video by "id" (or the given param), else code 121. */
    public Video video(Request r, String param) {
        final String id = r.first(param);
        final Video v = find(videos, x -> x.listed() && String.valueOf(x.id).equals(id));
        if (v == null) {
            throw new StubServer.Refusal(121, "This video is not available");
        }
        return v;
    }

    public Channel channel(String id) {
        final Channel c = find(channels, x -> !x.deleted && String.valueOf(x.id).equals(id));
        if (c == null) {
            throw new StubServer.Refusal(404, "No such channel");
        }
        return c;
    }

    public boolean follows(Accounts.User follower, Accounts.User followed) {
        return follower != null && find(follows, f -> f.follower == follower && f.followed == followed) != null;
    }

    public boolean liked(Accounts.User user, Video video) {
        return user != null && find(likes, l -> l.user == user && l.video == video) != null;
    }

    public boolean subscribed(Accounts.User user, Channel channel) {
        return user != null && find(subscriptions, s -> s.user == user && s.channel == channel) != null;
    }

    // ---- JSON as EntitiesFactory and Jackson read it

    /** The counters of a user's "stats". */
    public ObjectNode stats(Accounts.User u) {
        return StubServer.JSON.createObjectNode()
                .put("follows", select(follows, f -> f.follower == u).size())
                .put("followers", select(follows, f -> f.followed == u).size())
                .put("videos", select(videos, v -> v.owner == u && v.listed()).size())
                .put("likes_out", select(likes, l -> l.user == u && l.video.listed()).size())
                .put("channels", select(channels, c -> c.owner == u && !c.deleted).size())
                .put("subscriptions", select(subscriptions, s -> s.user == u && !s.channel.deleted).size());
    }

    public ObjectNode video(Video v, Accounts.User viewer) {
        final ObjectNode j = StubServer.JSON.createObjectNode()
                .put("videoId", v.id).put("time", v.time).put("author", v.owner.username)
                .put("avatar", v.owner.picture == null ? "" : v.owner.picture).put("geotag", v.geotag)
                .put("duration", String.valueOf(v.duration)).put("thumbnail", fileUrl(v.thumb))
                .put("uuid", v.owner.uuid).put("is_followed", follows(viewer, v.owner))
                .put("title", v.title).put("description", v.description).put("liked", liked(viewer, v))
                .put("views", v.views).put("likes", select(likes, l -> l.video == v).size())
                .put("thumb_id", v.thumb).put("type", v.type);
        if (v.lat != null && v.lng != null) {
            j.put("lat", v.lat).put("lng", v.lng);
        }
        return j;
    }

    public ObjectNode comment(Comment c) {
        return StubServer.JSON.createObjectNode()
                .put("id", c.id).put("time", c.time).put("type", c.type).put("body", c.body)
                .put("author", c.author.username).put("uuid", c.author.uuid)
                .put("avatar", c.author.picture == null ? "" : c.author.picture).put("image", c.image)
                .put("video_id", c.video.id);
    }

    public ObjectNode channel(Channel c, Accounts.User viewer) {
        final List<Video> shown = select(c.videos, Video::listed);
        Video front = find(shown, v -> v.id == c.front);
        if (front == null && !shown.isEmpty()) {
            front = shown.get(shown.size() - 1);
        }
        return StubServer.JSON.createObjectNode()
                .put("id", c.id).put("front", front == null ? 0 : front.id)
                .put("videos", shown.size()).put("subscribers", select(subscriptions, s -> s.channel == c).size())
                .put("description", c.description).put("canonical", canonical(c.title)).put("title", c.title)
                .put("thumbnail", front == null ? "" : fileUrl(front.thumb))
                .put("uuid", c.owner.uuid).put("author", c.owner.username)
                .put("avatar", c.owner.picture == null ? "" : c.owner.picture)
                .put("subscribed", subscribed(viewer, c)).put("i_time", String.valueOf(c.time));
    }

    public ObjectNode category(Category c) {
        final List<Video> in = select(videos, v -> v.listed() && v.categoryId == c.id);
        return StubServer.JSON.createObjectNode()
                .put("id", c.id).put("title", c.title).put("description", c.description)
                .put("canonical", canonical(c.title)).put("front", in.isEmpty() ? 0 : in.get(0).id)
                .put("thumbnail", in.isEmpty() ? "" : fileUrl(in.get(0).thumb)).put("videos", in.size())
                .put("i_time", String.valueOf(c.time));
    }

    static String canonical(String title) {
        return title == null ? "" : title.toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }

    // ---- paging

    /**
     * One page of a newest-first list under the key, as BaseLoadingListAdapter asks for it: after
     * the row whose id is "until", or page "p", or from "offset"/"from" rows on, "limit" rows
     * (20 when not sent); with total, more and the server's time.
     */
    public static <T> ObjectNode page(Request r, String key, List<T> rows, ToIntFunction<T> id, Function<T, ObjectNode> json) {
        final int limit = r.has("limit") ? r.integer("limit") : 20;
        int from = 0;
        if (r.has("until") && !r.first("until").isEmpty()) {
            final int until = r.integer("until");
            while (from < rows.size() && id.applyAsInt(rows.get(from)) >= until) {
                from++;
            }
        } else if (r.has("p")) {
            from = (Math.max(1, r.integer("p")) - 1) * limit;
        } else if (r.has("offset") || r.has("from")) {
            from = r.integer(r.has("offset") ? "offset" : "from");
        }
        final int to = Math.min(rows.size(), from + limit);
        final ObjectNode reply = StubServer.ok("");
        final ArrayNode list = reply.putArray(key);
        for (int i = from; i < to; i++) {
            list.add(json.apply(rows.get(i)));
        }
        return reply.put("total", rows.size()).put("more", to < rows.size()).put("time", now());
    }
}

// Part of the stand-in API server (see StubServer): the upload calls. video/create announces a
// file (its md5, duration and position); video/chunked_upload.json takes its bytes range by range
// under one Session-ID and, with the last range, assembles the file, checks it against the md5
// and makes the video playable and listed; video/update.json and video/thumbnails.json edit a
// video; video/thumb.json (a new thumbnail) and comment/image.json take a drawn picture.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.MessageDigest;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Uploads {

    /** A file being sent: the video it is for, its bytes, and which of them have come. */
    private static final class Assembly {
        final Store.Video video;
        final byte[] bytes;
        final BitSet received = new BitSet();

        Assembly(Store.Video video, int size) {
            this.video = video;
            this.bytes = new byte[size];
        }
    }

    /** Content-Range: bytes first-last/size, the last index inclusive. */
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final Map<String, Assembly> sessions = new ConcurrentHashMap<>();

    void routes() {
        StubServer.route("video/create", Accounts.signed(this::create));
        StubServer.route("video/chunked_upload.json", Accounts.signed(this::chunk));
        StubServer.route("video/update.json", Accounts.signed(this::update));
        StubServer.route("video/thumbnails.json", this::thumbnails);
        StubServer.route("video/thumb.json", Accounts.signed(this::thumb));
        StubServer.route("comment/image.json", Accounts.signed(this::imageComment));
    }

    /** The caller's own video by the param, uploaded or not, unless deleted; else code 121. */
    private static Store.Video own(Request r, String param) {
        final String id = r.first(param);
        final Store.Video v = Store.find(StubServer.store.videos,
                x -> !x.deleted && x.owner == r.user && String.valueOf(x.id).equals(id));
        if (v == null) {
            throw new StubServer.Refusal(121, "This video is not available");
        }
        return v;
    }

    /** Tells the polls about a changed video that they may show. */
    private static void updated(Store.Video v) {
        if (v.listed()) {
            StubServer.events.publish("updatevideo", StubServer.store.video(v, null), p -> true);
        }
    }

    private static void place(Store.Video v, Request r) {
        if (r.has("lat") && r.has("lng")) {
            v.lat = Double.valueOf(r.first("lat"));
            v.lng = Double.valueOf(r.first("lng"));
        }
    }

    ObjectNode create(Request r) {
        final Store.Video v = StubServer.store.addVideo(r.user, "");
        v.md5 = r.required("md5");
        v.duration = r.integer("duration");
        place(v, r);
        return StubServer.ok("Video created").put("videoId", v.id);
    }

    /**
     * One range of the file. A range sent again overwrites the same bytes; the last range ends the
     * upload once every byte has come (and, with validate=1, matches the md5 given at create).
     */
    synchronized ObjectNode chunk(Request r) throws Exception {
        final Store.Video v = own(r, "id");
        final String session = r.headers.getFirst("Session-ID");
        final Matcher range = RANGE.matcher(String.valueOf(r.headers.getFirst("Content-Range")));
        if (session == null || !range.matches()) {
            throw new StubServer.Refusal(101, "Missing Session-ID or Content-Range");
        }
        final int first = Integer.parseInt(range.group(1));
        final int last = Integer.parseInt(range.group(2));
        final int size = Integer.parseInt(range.group(3));
        if (first > last || last >= size || r.body.length != last - first + 1) {
            throw new StubServer.Refusal(101, "The range does not match the bytes sent");
        }
        final Assembly file = sessions.computeIfAbsent(session, k -> new Assembly(v, size));
        if (file.video != v || file.bytes.length != size) {
            throw new StubServer.Refusal(101, "This session uploads another file");
        }
        System.arraycopy(r.body, 0, file.bytes, first, r.body.length);
        file.received.set(first, last + 1);
        if (last < size - 1) {
            return StubServer.ok("Part received").put("received", file.received.cardinality());
        }
        if (file.received.cardinality() < size) {
            throw new StubServer.Refusal(131, "Parts of the file are missing");
        }
        sessions.remove(session);
        if ("1".equals(r.first("validate"))
                && !HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(file.bytes)).equals(v.md5)) {
            throw new StubServer.Refusal(132, "The file does not match the video created");
        }
        v.file = StubServer.store.addFile(r.headers.getFirst("Content-Type"), file.bytes);
        v.ready = true;
        StubServer.events.publish("newvideo", StubServer.store.video(v, null), p -> true);
        final ObjectNode reply = StubServer.ok("Your video is ready");
        reply.set("video", StubServer.store.video(v, r.user));
        return reply;
    }

    /** EditVideoActivity: title, description, a thumbnail of the video's and the position, each when sent. */
    ObjectNode update(Request r) {
        final Store.Video v = own(r, "id");
        if (r.has("title")) {
            v.title = r.first("title");
        }
        if (r.has("description")) {
            v.description = r.first("description");
        }
        if (r.has("thumb_id")) {
            final int thumb = r.integer("thumb_id");
            if (!v.thumbs.contains(thumb)) {
                throw new StubServer.Refusal(101, "No such thumbnail");
            }
            v.thumb = thumb;
        }
        place(v, r);
        updated(v);
        return StubServer.ok("Your video is saved");
    }

    ObjectNode thumbnails(Request r) {
        final Store.Video v = StubServer.store.video(r, "id");
        final ObjectNode reply = StubServer.ok("");
        final ArrayNode list = reply.putArray("thumbnails");
        synchronized (v.thumbs) {
            for (int id : v.thumbs) {
                list.addObject().put("id", id).put("path", Store.fileUrl(id));
            }
        }
        return reply;
    }

    /** The file of a multipart upload, refused when absent or empty. */
    private static byte[] picture(Request r) {
        final Store.StoredFile file = r.filePart();
        if (file == null || file.bytes.length == 0) {
            throw new StubServer.Refusal(101, "Missing file");
        }
        return file.bytes;
    }

    /** A drawn thumbnail: one more choice for the video, and the one it shows. */
    ObjectNode thumb(Request r) {
        final Store.Video v = own(r, "id");
        final int file = StubServer.store.addFile("image/jpeg", picture(r));
        v.thumbs.add(file);
        v.thumb = file;
        updated(v);
        return StubServer.ok("Thumbnail updated");
    }

    ObjectNode imageComment(Request r) {
        final Store.Video v = StubServer.store.video(r, "video_id");
        final Store.Comment c = StubServer.store.addComment(r.user, v, "image", "",
                Store.fileUrl(StubServer.store.addFile("image/jpeg", picture(r))), r.language());
        StubServer.events.publish("newcomment", StubServer.JSON.createObjectNode().set("comment", StubServer.store.comment(c)),
                p -> String.valueOf(v.id).equals(p.first("comments")));
        return StubServer.ok("Your picture is posted");
    }
}

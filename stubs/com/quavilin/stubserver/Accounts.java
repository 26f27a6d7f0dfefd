// Part of the stand-in API server (see StubServer): accounts with their tokens, the sign check of
// signed calls, and the user/ calls.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Accounts {

    public static final class User {
        public final int id;
        public final String uuid;
        public final String username;
        final String email;
        String password;
        /** Given to the owner as "password"; login accepts it as well as the password. */
        final String secret;
        final String token;
        String bio;
        String location = "";
        String picture;
        String chatPicture;
        int sex = -1;
        String lang;
        String fbUid;
        String twUid;
        String googleId;
        /** GCM registration ids bound to this account (android/bind.json, android/unregister.json). */
        final Set<String> devices = ConcurrentHashMap.newKeySet();

        User(int id, String username, String email, String password, String lang) {
            this.id = id;
            this.uuid = UUID.randomUUID().toString();
            this.username = username;
            this.email = email;
            this.password = password;
            this.secret = hex();
            this.token = hex();
            this.lang = lang;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();

    void routes() {
        StubServer.route("user/join.json", this::join);
        StubServer.route("user/login.json", this::login);
        StubServer.route("user/update.json", signed(this::update));
    }

    /** 32 hex digits. */
    static String hex() {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    public synchronized User byUuid(String uuid) {
        for (User u : users) {
            if (u.uuid.equals(uuid)) {
                return u;
            }
        }
        return null;
    }

    synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    /** The caller named by an unsigned call's "uuid"; null for a guest. */
    static User viewer(Request r) {
        return StubServer.accounts.byUuid(r.first("uuid"));
    }

    synchronized User byUsername(String username) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Runs the handler only for a call signed as SignedCall signs it: sign = Base64 HMAC-SHA1, keyed
     * with the token of the user named by the last uuid, of the raw params before sign (or the raw
     * token itself); otherwise code 98. The handler finds the caller in request.user.
     */
    static StubServer.Handler signed(StubServer.Handler handler) {
        return request -> {
            final User user = StubServer.accounts.byUuid(request.last("uuid"));
            final String sign = request.last("sign");
            final String data = request.signedData();
            if (user == null || sign == null || data == null || !(sign.equals(user.token) || sign.equals(hmac(data, user.token)))) {
                throw new StubServer.Refusal(98, "bad signature");
            }
            request.user = user;
            return handler.handle(request);
        };
    }

    private static String hmac(String data, String key) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** A user as the app reads it; the token and login secret go to the user alone. */
    public ObjectNode json(User u, User viewer) {
        final ObjectNode j = StubServer.JSON.createObjectNode()
                .put("userId", u.id).put("uuid", u.uuid).put("username", u.username)
                .put("bio", u.bio).put("picture", u.picture).put("chatPicture", u.chatPicture)
                .put("is_followed", StubServer.store.follows(viewer, u)).put("location", u.location).put("sex", u.sex).put("lang", u.lang)
                .put("fb_uid", u.fbUid).put("tw_uid", u.twUid).put("google_id", u.googleId);
        if (u == viewer) {
            j.put("password", u.secret).put("token", u.token);
        }
        j.set("stats", StubServer.store.stats(u));
        return j;
    }

    synchronized ObjectNode join(Request r) {
        final String username = r.required("username");
        final String email = r.required("email");
        final String password = r.required("password");
        if (byUsername(username) != null) {
            throw new StubServer.Refusal(103, "This username is already taken");
        }
        final User u = add(username, email, password, r.language());
        final ObjectNode reply = StubServer.ok("Welcome").put("new", true);
        reply.set("user", json(u, u));
        return reply;
    }

    /** A new account under a username that is free. */
    synchronized User add(String username, String email, String password, String lang) {
        final User u = new User(users.size() + 1, username, email, password, lang);
        users.add(u);
        return u;
    }

    synchronized ObjectNode login(Request r) {
        final User u = byUsername(r.first("username"));
        final String password = r.first("password");
        if (u == null || password == null || !(password.equals(u.password) || password.equals(u.secret))) {
            throw new StubServer.Refusal(99, "Wrong username or password");
        }
        final ObjectNode reply = StubServer.ok("Welcome back").put("new", false);
        reply.set("user", json(u, u));
        return reply;
    }

    /** EditProfileActivity: bio, location and sex, each only when sent. */
    synchronized ObjectNode update(Request r) {
        final User u = r.user;
        if (r.has("sex")) {
            u.sex = r.integer("sex");
        }
        if (r.has("bio")) {
            u.bio = r.first("bio");
        }
        if (r.has("location")) {
            u.location = r.first("location");
        }
        final ObjectNode reply = StubServer.ok("Profile updated");
        reply.set("user", json(u, u));
        return reply;
    }
}

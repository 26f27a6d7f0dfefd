// Part of the stand-in API server (see StubServer): the lists the main screen browses (latest,
// promoted, top and news videos, latest channels, categories and their videos, video and user
// search), the settings calls (share permissions, push subscriptions), and the rate and invite
// prompts, sent as "review" and "invite" events in the main screen's first updates/ poll.
// Categories are seeded from categories.json beside this file.
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class Browse {

    /** The seed of the categories, which no call creates. */
    static final Path CATEGORIES = Paths.get("stubs/com/quavilin/stubserver/categories.json");

    /** The push events a subscribed device is sent; android/subscribed.json lists them. */
    private static final String[] PUSH_TYPES = {"newvideo", "newcomment", "newlike", "follow", "loopmessage",
            "newchannel", "newsubscriber", "subscriptionupdate"};

    private static final String[] SHARING = {"fb_upload", "fb_view", "fb_comment", "tw_upload", "tw_view", "tw_comment"};

    /** The app start (android/subscribed.json) at which a user is asked to invite friends, and from which to rate the app. */
    static final int PROMPT_FROM_START = 3;

    /** Per user: sharing flags by name (1 when never set), push off, app starts, review answer (10 or -1). */
    private final Map<Accounts.User, Map<String, Integer>> sharing = new ConcurrentHashMap<>();
    private final Set<Accounts.User> pushOff = ConcurrentHashMap.newKeySet();
    private final Map<Accounts.User, Integer> starts = new ConcurrentHashMap<>();
    private final Map<Accounts.User, Integer> reviewAnswers = new ConcurrentHashMap<>();
    /** Per user: the app start whose prompts have been sent. */
    private final Map<Accounts.User, Integer> prompted = new ConcurrentHashMap<>();

    void routes() throws IOException {
        for (JsonNode c : StubServer.JSON.readTree(CATEGORIES.toFile())) {
            StubServer.store.addCategory(c.get("id").asInt(), c.get("title").asText(), c.get("description").asText());
        }
        StubServer.route("video/latest.json", r -> videos(r, v -> true));
        StubServer.route("video/promoted.json", r -> videos(r, v -> v.promoted));
        StubServer.route("video/toppromoted.json", r -> videoPage(r, byViews(Store.select(StubServer.store.videos, v -> v.listed() && v.promoted))));
        StubServer.route("video/topviewed.json", r -> videoPage(r, byViews(Store.select(StubServer.store.videos, Store.Video::listed))));
        StubServer.route("video/news", r -> videos(r, v -> v.categoryId == newsCategory()));
        StubServer.route("video/category", r -> {
            final int id = r.integer("category_id");
            return videos(r, v -> v.categoryId == id);
        });
        StubServer.route("video/search.json", r -> videos(r, v -> matches(r, v.title) || matches(r, v.description)));
        StubServer.route("channel/latest.json", r -> Store.page(r, "channels",
                Store.select(StubServer.store.channels, c -> !c.deleted), c -> c.id, c -> StubServer.store.channel(c, Accounts.viewer(r))));
        StubServer.route("category/latest", r -> Store.page(r, "categories",
                Store.select(StubServer.store.categories, c -> true), c -> c.id, StubServer.store::category));
        StubServer.route("category/random", this::randomCategories);
        StubServer.route("user/search.json", this::searchUsers);
        StubServer.route("user/sharePermissions.json", Accounts.signed(this::sharePermissions));
        StubServer.route("user/setSharePermissions.json", Accounts.signed(this::setSharePermissions));
        StubServer.route("android/subscribed.json", Accounts.signed(this::subscribed));
        StubServer.route("android/subscribe.json", Accounts.signed(this::subscribe));
        StubServer.route("user/suggestedReview.json", Accounts.signed(this::suggestedReview));
        // updates/ stays the events' long poll, with the prompts added to a first poll
        StubServer.route("updates/", this::updates);
    }

    private static boolean matches(Request r, String text) {
        return text != null && text.toLowerCase().contains(r.required("query").toLowerCase());
    }

    /** The id of the seeded "News" category, whose videos video/news lists; 0 when there is none. */
    private static int newsCategory() {
        final Store.Category news = Store.find(StubServer.store.categories, c -> "News".equalsIgnoreCase(c.title));
        return news == null ? 0 : news.id;
    }

    private static List<Store.Video> byViews(List<Store.Video> videos) {
        videos.sort(Comparator.comparingInt((Store.Video v) -> v.views).reversed());
        return videos;
    }

    /** The listed videos that pass, newest first, one page of them. */
    private static ObjectNode videos(Request r, Predicate<Store.Video> filter) {
        return videoPage(r, Store.select(StubServer.store.videos, v -> v.listed() && filter.test(v)));
    }

    private static ObjectNode videoPage(Request r, List<Store.Video> videos) {
        final Accounts.User viewer = Accounts.viewer(r);
        return Store.page(r, "videos", videos, v -> v.id, v -> StubServer.store.video(v, viewer));
    }

    /** category/random: up to "limit" categories in a random order. */
    private ObjectNode randomCategories(Request r) {
        final List<Store.Category> all = Store.select(StubServer.store.categories, c -> true);
        Collections.shuffle(all);
        final ObjectNode reply = StubServer.ok("");
        final ArrayNode list = reply.putArray("categories");
        for (Store.Category c : all.subList(0, Math.min(all.size(), r.has("limit") ? r.integer("limit") : all.size()))) {
            list.add(StubServer.store.category(c));
        }
        return reply;
    }

    /** user/search.json: the users whose name holds the query, page "p". */
    private ObjectNode searchUsers(Request r) {
        final List<Accounts.User> found = new ArrayList<>();
        for (Accounts.User u : StubServer.accounts.users()) {
            if (matches(r, u.username)) {
                found.add(u);
            }
        }
        final Accounts.User viewer = Accounts.viewer(r);
        return Store.page(r, "users", found, u -> u.id, u -> StubServer.accounts.json(u, viewer));
    }

    private Map<String, Integer> sharing(Accounts.User u) {
        return sharing.computeIfAbsent(u, k -> new ConcurrentHashMap<>());
    }

    private ObjectNode sharePermissions(Request r) {
        final ObjectNode reply = StubServer.ok("");
        final ObjectNode permissions = reply.putObject("sharePermissions");
        for (String name : SHARING) {
            permissions.put(name, sharing(r.user).getOrDefault(name, 1));
        }
        return reply;
    }

    /** Sets each flag sent as "1" or "0"; others (VideoInfoActivity sends "null" before it has loaded them) stay. */
    private ObjectNode setSharePermissions(Request r) {
        for (String name : SHARING) {
            final String value = r.first(name);
            if ("1".equals(value) || "0".equals(value)) {
                sharing(r.user).put(name, Integer.valueOf(value));
            }
        }
        return StubServer.ok("Sharing settings saved");
    }

    /** android/subscribed.json, which the app calls once at each start: the push events the user is subscribed to. */
    private ObjectNode subscribed(Request r) {
        starts.merge(r.user, 1, Integer::sum);
        final ObjectNode reply = StubServer.ok("");
        final ArrayNode types = reply.putArray("types");
        for (String type : pushOff.contains(r.user) ? new String[0] : PUSH_TYPES) {
            types.add(type);
        }
        return reply;
    }

    /**
     * A first poll of the main screen (lastId 0, which the events answer with no data, and which
     * carries "viewlike=0") brings the prompts of this app start: at the user's
     * PROMPT_FROM_START-th start the invite prompt, and from that start on the rate prompt, until
     * it is answered.
     */
    private ObjectNode updates(Request r) throws Exception {
        final ObjectNode reply = StubServer.events.updates(r);
        final Accounts.User u = Accounts.viewer(r);
        if (u != null && "0".equals(r.first("viewlike")) && r.path.endsWith("/0")) {
            final int started = starts.getOrDefault(u, 0);
            final ArrayNode data = (ArrayNode) reply.get("data");
            if (!Integer.valueOf(started).equals(prompted.put(u, started))) {
                if (started == PROMPT_FROM_START) {
                    data.addObject().put("type", "invite");
                }
                if (started >= PROMPT_FROM_START && !reviewAnswers.containsKey(u)) {
                    data.addObject().put("type", "review");
                }
            }
        }
        return reply;
    }

    private ObjectNode subscribe(Request r) {
        if (Boolean.parseBoolean(r.required("enabled"))) {
            pushOff.remove(r.user);
        } else {
            pushOff.add(r.user);
        }
        return StubServer.ok("");
    }

    /** RateDialog's answer: 10 when the user went to rate the app, -1 when declined. */
    private ObjectNode suggestedReview(Request r) {
        reviewAnswers.put(r.user, r.integer("suggested"));
        return StubServer.ok("");
    }
}

package com.quavilin.stubserver;

/** Rows of the stand-in server's shared tables, added the way their own calls add them. */
public final class Rows {

    private Rows() {
    }

    public static void follow(Accounts.User follower, Accounts.User followed) {
        StubServer.store.follows.add(new Store.Follow(follower, followed));
    }

    public static void like(Accounts.User user, Store.Video video) {
        StubServer.store.likes.add(new Store.Like(user, video));
    }

    public static void subscribe(Accounts.User user, Store.Channel channel) {
        StubServer.store.subscriptions.add(new Store.Subscription(user, channel));
    }
}

package com.quavilin.stubserver;

/** Rows of the stand-in server's shared tables, added the way their own calls add them. */
public final class Rows {

    private Rows() {
    }

    public static void like(Accounts.User user, Store.Video video) {
        StubServer.store.likes.add(new Store.Like(user, video));
    }

    public static void subscribe(Accounts.User user, Store.Channel channel) {
        StubServer.store.subscriptions.add(new Store.Subscription(user, channel));
    }
}

package com.quavilin.entities;

/**
 * A friend suggested for an invite: id, username and picture.
 */
public class MockFriend {

    private String id;
    private String thumbnail;
    private String username;

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getThumbnail() {
        return thumbnail;
    }

    public final void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }
}

/*
 * Parcelable holder for a suggested friend's id, thumbnail and username. writeToParcel and CREATOR
 * handle the three strings in the same order: id, thumbnail, username.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend suggested for an invite: id, username and picture.
 */
public class MockFriend implements Parcelable {

    /**
     * No constructor is declared, so these start null until set.
     */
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(thumbnail);
        dest.writeString(username);
    }

    /**
     * Creates instances from a parcel
     */
    public static final Parcelable.Creator<MockFriend> CREATOR = new Parcelable.Creator<MockFriend>() {
        @Override
        public MockFriend createFromParcel(Parcel source) {
            final MockFriend friend = new MockFriend();
            // Reads must follow writeToParcel's order. All three values are strings, so swapping
            // two reads would put a value in the wrong field with no error.
            friend.setId(source.readString());
            friend.setThumbnail(source.readString());
            friend.setUsername(source.readString());
            return friend;
        }

        @Override
        public MockFriend[] newArray(int size) {
            return new MockFriend[size];
        }
    };
}

/*
 * Holds a user's uuid, username and picture, filled by the JSONObject constructor or from a
 * parcel. The parcel carries the three strings in a fixed order, and CREATOR reads them back in
 * that order. Equality and hash use all three fields, with two nulls counting as equal.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The short form of a user carried by feed events: uuid, username and picture. The same keys are
 * read by Jackson and by the JSONObject constructor.
 */
public class LoopUser implements Parcelable {

    public static final Parcelable.Creator<LoopUser> CREATOR = new Parcelable.Creator<LoopUser>() {
        @Override
        public final LoopUser createFromParcel(Parcel source) {
            final LoopUser user = new LoopUser();
            // Reads follow writeToParcel's order: uuid, username, picture.
            user.uuid = source.readString();
            user.username = source.readString();
            user.picture = source.readString();
            return user;
        }

        @Override
        public final LoopUser[] newArray(int size) {
            return new LoopUser[size];
        }
    };

    private String uuid;
    private String username;
    private String picture;

    public LoopUser() {
    }

    /**
     * Missing or JSON null values stay null.
     */
    public LoopUser(JSONObject json) {
        // isNull is true both for an absent key and for JSON null, so neither case reaches
        // optString, which returns a string rather than null.
        this.uuid = json.isNull("uuid") ? null : json.optString("uuid");
        this.username = json.isNull("username") ? null : json.optString("username");
        this.picture = json.isNull("picture") ? null : json.optString("picture");
    }

    public final String getUuid() {
        return uuid;
    }

    /**
     * Only the uuid has a setter; username and picture are set only when the object is built.
     */
    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final String getUsername() {
        return username;
    }

    public final String getPicture() {
        return picture;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(username);
        dest.writeString(picture);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoopUser that = (LoopUser) o;

        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;
        if (username != null ? !username.equals(that.username) : that.username != null) return false;
        return picture != null ? picture.equals(that.picture) : that.picture == null;
    }

    @Override
    public int hashCode() {
        // Built in the same field order as equals checks; with all three fields null the hash is
        // 0.
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (picture != null ? picture.hashCode() : 0);
        return result;
    }
}

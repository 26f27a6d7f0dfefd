/*
 * Parcelable pair of an id and an image path. The id is written as an int and the path as a
 * string, and CREATOR reads them back in that order.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a video thumbnail choice: its id and the image URL
 */
public class Thumbnail implements Entity {

    private int id;
    private String path;

    public Thumbnail() {
    }

    public Thumbnail(int id, String path) {
        this.id = id;
        this.path = path;
    }

    @Override
    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
    }

    /**
     * Creates instances from a parcel
     */
    public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so readInt runs before readString, matching
            // the write order.
            return new Thumbnail(source.readInt(), source.readString());
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };
}

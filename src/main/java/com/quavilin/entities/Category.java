/*
 * Holds one category record whose fields are filled through setters, either by hand or from JSON,
 * where the annotated field is bound by Jackson. The record is sent across Android parcels by
 * flattening its three int fields into one array and four of its strings into a second array.
 * CREATOR reads those two arrays back in the same order and rebuilds the object through the
 * setters. equals and hashCode cover the same eight fields, so equal categories hash alike.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a Category entity
 *
 */
public class Category implements Entity {

    /**
     * Jackson binds this field to the JSON key named in the annotation instead of to the field
     * name.
     */
    @JsonProperty("i_time")
    private String time;

    private int front;
    private String description;
    private String canonical;
    private String title;
    private String thumbnail;
    private int videos;
    private int id;

    /**
     * Satisfies the Entity contract, so any entity can be looked up by its numeric id.
     */
    @Override
    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setFront(int front) {
        this.front = front;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setCanonical(String canonical) {
        this.canonical = canonical;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setTime(String time) {
        this.time = time;
    }

    public final String getThumbnail() {
        return thumbnail;
    }

    public final void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public final void setVideos(int videos) {
        this.videos = videos;
    }

    /**
     * Zero tells the parcel framework that the flattened data holds no file descriptors or other
     * special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes exactly two arrays: ints at positions id 0, front 1, videos 2, then strings at
     * description 0, canonical 1, title 2, thumbnail 3.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Note that order and amount is important and must match during deserialization code
        dest.writeIntArray(new int[] { id, front, videos });
        dest.writeStringArray(new String[] { description, canonical, title, thumbnail });
    }

    /**
     * Creates instances from a parcel
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            // Note that order and amount is important and must match serialization code
            final int[] ints = new int[3];
            // readIntArray needs the array length to match the count that was written, so the size
            // three above must track writeToParcel.
            source.readIntArray(ints);

            final String[] strings = new String[4];
            source.readStringArray(strings);

            // Each index maps back to the field that writeToParcel put at that position;
            // reordering either side swaps values silently.
            final Category category = new Category();
            category.setId(ints[0]);
            category.setFront(ints[1]);
            category.setVideos(ints[2]);
            category.setDescription(strings[0]);
            category.setCanonical(strings[1]);
            category.setTitle(strings[2]);
            category.setThumbnail(strings[3]);

            return category;
        }

        // Lets the parcel framework allocate typed arrays of categories when unparcelling lists.
        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Category category = (Category) o;

        // The negated ternaries treat two nulls as equal, so canonical, description and time may
        // be null on both sides and still match.
        return front == category.front && id == category.id && videos == category.videos
                && !(canonical != null ? !canonical.equals(category.canonical) : category.canonical != null)
                && !(description != null ? !description.equals(category.description) : category.description != null)
                && thumbnail.equals(category.thumbnail)
                && !(time != null ? !time.equals(category.time) : category.time != null) && title.equals(category.title);

    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals with a multiplier of 31, and a null string adds 0. For
        // example, id 2 and front 1 give 31 * 2 + 1 = 63 before description is folded in.
        int result = id;
        result = 31 * result + front;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (canonical != null ? canonical.hashCode() : 0);
        result = 31 * result + title.hashCode();
        result = 31 * result + thumbnail.hashCode();
        result = 31 * result + videos;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }
}

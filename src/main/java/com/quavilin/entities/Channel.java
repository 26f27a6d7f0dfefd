/*
 * Holds one channel record: counts, texts, owner details and a subscription flag, filled through
 * setters or from JSON via the annotated field. For parceling it flattens four ints, seven strings
 * and one boolean into three arrays in a fixed order. CREATOR reads the three arrays back in that
 * same order and sets each field from its index. equals and hashCode cover the same thirteen
 * fields, so equal channels always produce the same hash. Adding a field means extending the write
 * order, the read array sizes and the index mapping together, or values shift between fields.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a Channel entity
 *
 */
public class Channel implements Entity {

    /**
     * Jackson binds this field to the JSON key named in the annotation instead of to the field
     * name.
     */
    @JsonProperty("i_time")
    private String time;

    /**
     * These three counts take int array positions front 1, videos 2 and subscribers 3 when
     * parceled, with id at 0.
     */
    private int front, videos, subscribers;
    private String description;
    private String canonical;
    private String title;
    /**
     * These four strings sit at positions 3 to 6 of the parcelled string array, after description,
     * canonical and title.
     */
    private String thumbnail, uuid, author, avatar;
    /**
     * Parcel has no single boolean writer here, so this flag travels as a one-element boolean
     * array.
     */
    private boolean subscribed;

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

    public final int getFront() {
        return front;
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

    public final String getUuid() {
        return uuid;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final String getThumbnail() {
        return thumbnail;
    }

    public final void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public final int getVideos() {
        return videos;
    }

    public final void setVideos(int videos) {
        this.videos = videos;
    }

    public final String getAuthor() {
        return author;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final boolean isSubscribed() {
        return subscribed;
    }

    public final void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public final int getSubscribers() {
        return subscribers;
    }

    public final void setSubscribers(int subscribers) {
        this.subscribers = subscribers;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Zero tells the parcel framework that the flattened data holds no file descriptors or other
     * special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Note that order and amount is important and must match during deserialization code
        dest.writeIntArray(new int[] { id, front, videos, subscribers });
        // Array order fixes the index each string is read back from, for example uuid at 4 and
        // avatar at 6.
        dest.writeStringArray(new String[] { description, canonical, title, thumbnail, uuid, author, avatar });
        // Written last, so it must also be read last, after the int and string arrays.
        dest.writeBooleanArray(new boolean[] { subscribed });
    }

    /**
     * Creates instances from a parcel
     */
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            // Note that order and amount is important and must match serialization code
            final int[] ints = new int[4];
            // readIntArray needs the array length to match the count that was written, so four
            // here must equal the length written by writeToParcel.
            source.readIntArray(ints);

            final String[] strings = new String[7];
            source.readStringArray(strings);

            final boolean[] bools = new boolean[1];
            source.readBooleanArray(bools);

            // Rebuilds the channel from array positions that mirror the write order exactly.
            final Channel channel = new Channel();
            channel.setId(ints[0]);
            channel.setFront(ints[1]);
            channel.setVideos(ints[2]);
            channel.setSubscribers(ints[3]);
            channel.setDescription(strings[0]);
            channel.setCanonical(strings[1]);
            channel.setTitle(strings[2]);
            channel.setThumbnail(strings[3]);
            channel.setUuid(strings[4]);
            channel.setAuthor(strings[5]);
            channel.setAvatar(strings[6]);
            channel.setSubscribed(bools[0]);

            return channel;
        }

        // Lets the parcel framework allocate typed arrays of channels when unparcelling lists.
        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Channel channel = (Channel) o;

        // Primitive fields are compared first. The negated ternaries let avatar, canonical,
        // description and time match when both sides are null.
        return front == channel.front && id == channel.id && subscribed == channel.subscribed
                && subscribers == channel.subscribers && videos == channel.videos && author.equals(channel.author)
                && !(avatar != null ? !avatar.equals(channel.avatar) : channel.avatar != null)
                && !(canonical != null ? !canonical.equals(channel.canonical) : channel.canonical != null)
                && !(description != null ? !description.equals(channel.description) : channel.description != null)
                && thumbnail.equals(channel.thumbnail)
                && !(time != null ? !time.equals(channel.time) : channel.time != null) && title.equals(channel.title)
                && uuid.equals(channel.uuid);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, folded with a multiplier of 31, and a null string adds
        // 0.
        int result = id;
        result = 31 * result + front;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (canonical != null ? canonical.hashCode() : 0);
        result = 31 * result + title.hashCode();
        result = 31 * result + thumbnail.hashCode();
        result = 31 * result + uuid.hashCode();
        result = 31 * result + videos;
        result = 31 * result + author.hashCode();
        result = 31 * result + (avatar != null ? avatar.hashCode() : 0);
        // The boolean adds 1 or 0; with a running result of 5, a subscribed channel gives 31 * 5 +
        // 1 = 156.
        result = 31 * result + (subscribed ? 1 : 0);
        result = 31 * result + subscribers;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }
}

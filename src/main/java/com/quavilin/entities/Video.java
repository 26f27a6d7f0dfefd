/*
 * Holds a video's metadata, counters, flags and coordinates as a Parcelable entity. writeToParcel
 * writes six ints, a long, two doubles, eight strings and three booleans. initFromParcel, which
 * CREATOR calls, reads them back in that same order, so the two methods must change together. The
 * type is kept as an int constant from the nested Type class. In the parcel it travels as a
 * zero-based index into Type.values(), with -1 meaning unset. Likes and views are raised only
 * through setViewsLikes or the parcel, and equality compares all fields while the hash is just the
 * id.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Video implements Entity {
    /**
     * Builds an empty Video with the no-argument constructor and lets initFromParcel assign every
     * parcelled field.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            Video video = new Video();
            initFromParcel(video, source);
            return video;
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
    private int id;
    private long time;
    private String author;
    private String avatar;
    private String duration;
    private String thumbnail;
    private boolean isFollowed;
    private int likes;
    private int views;
    private String uuid;
    private boolean liked = false;

    private String geotag;
    private int seconds;
    private String title;
    private String description;
    /**
     * Holds one of the Type constants (1 to 3), or 0 when no type has been set.
     */
    private int type;
    /**
     * A value of 0 or NaN in either coordinate makes hasCoordinates return false.
     */
    private double lat;
    private double lng;
    private int thumbId;
    private boolean inChannel;

    /**
     * Leaves every field at its Java default, with type 0 meaning unset. CREATOR relies on this
     * before initFromParcel fills the fields in.
     */
    public Video() {
    }

    public Video(final int id, final long time, final String author, final String avatar,
                 final String geotag,
                 final String duration,
                 final String thumbnail,
                 final String uuid,
                 final boolean isFollowed, final String title) {
        this.id = id;
        this.time = time;
        this.author = author;
        this.avatar = avatar;
        this.geotag = geotag;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.uuid = uuid;
        this.isFollowed = isFollowed;
        this.title = title;
    }

    @Override
    public final int getId() {
        return id;
    }

    public final String getAuthor() {
        return author;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final long getTime() {
        return time;
    }

    /**
     * Multiplies the stored time by 1000 and adds realUtcDiff, which must already be in the scaled
     * unit. For example, time 1700 with diff 250 gives 1700250.
     */
    public final long getTime(final long realUtcDiff) {
        return this.time * 1000 + realUtcDiff;
    }

    public final String getDuration() {
        return duration;
    }

    public final String getThumbnail() {
        return thumbnail;
    }

    public final void setThumbnail(final String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public final int getViews() {
        return views;
    }

    public final int getLikes() {
        return likes;
    }

    public final String getUuid() {
        return uuid;
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * True unless title is null or empty.
     */
    public final boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    /**
     * Keeps the larger of the stored and given value for each counter independently, so a smaller
     * count never lowers a stored one. For example, with likes 10 and views 40, a call with likes
     * 8 and views 50 leaves likes at 10 and raises views to 50. The method is synchronized so that
     * concurrent calls of it cannot interleave a compare with a write.
     */
    public synchronized final void setViewsLikes(int views, int likes) {
        if (likes > this.likes) {
            this.likes = likes;
        }

        if (views > this.views) {
            this.views = views;
        }
    }

    public final boolean isFollowed() {
        return isFollowed;
    }

    public final void setFollowed(final boolean followed) {
        isFollowed = followed;
    }

    public final boolean isLiked() {
        return liked;
    }

    public final void setLiked(boolean liked) {
        this.liked = liked;
    }

    public final boolean isInChannel() {
        return inChannel;
    }

    public final void setInChannel(boolean inChannel) {
        this.inChannel = inChannel;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final double getLat() {
        return lat;
    }

    public final void setLat(double lat) {
        this.lat = lat;
    }

    public final double getLng() {
        return lng;
    }

    public final void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * False when either coordinate is exactly 0 or is NaN. For example, lat 0 with lng 30 gives
     * false, while lat 10 with lng 30 gives true.
     */
    public final boolean hasCoordinates() {
        return !(lat == 0 || lng == 0 || Double.isNaN(lat) || Double.isNaN(lng));
    }

    public final void setCoordinates(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public final int getThumbId() {
        return thumbId;
    }

    public final void setThumbId(int thumbId) {
        this.thumbId = thumbId;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public final String getGeotag() {
        return geotag;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public final int getType() {
        return type;
    }

    /**
     * Maps the name through Type.fromName, so any unrecognised name becomes UPLOAD. A null name
     * throws NullPointerException from the string switch.
     */
    public final void setType(final String type) {
        this.type = Type.fromName(type);
    }

    /**
     * Uses only id, which equal videos always share, so the hash stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The doubles are compared with Double.compare. As a result, NaN equals NaN, while 0.0 and
     * -0.0 are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Video video = (Video) o;

        return id == video.id
                && inChannel == video.inChannel
                && isFollowed == video.isFollowed
                && Double.compare(video.lat, lat) == 0
                && liked == video.liked
                && likes == video.likes
                && Double.compare(video.lng, lng) == 0
                && seconds == video.seconds
                && thumbId == video.thumbId
                && time == video.time
                && views == video.views
                && !(author != null ? !author.equals(video.author) : video.author != null)
                && !(avatar != null ? !avatar.equals(video.avatar) : video.avatar != null)
                && !(description != null ? !description.equals(video.description) : video.description != null)
                && !(duration != null ? !duration.equals(video.duration) : video.duration != null)
                && !(geotag != null ? !geotag.equals(video.geotag) : video.geotag != null)
                && !(thumbnail != null ? !thumbnail.equals(video.thumbnail) : video.thumbnail != null)
                && !(title != null ? !title.equals(video.title) : video.title != null)
                && type == video.type
                && !(uuid != null ? !uuid.equals(video.uuid) : video.uuid != null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first five ints are read back by position. The sixth turns the 1-based type constant
        // into a zero-based index, so IVA (2) is written as 1.
        dest.writeIntArray(new int[]{
                id,
                likes,
                views,
                thumbId,
                seconds,
                // an unset type (0) is written as -1
                type == 0 ? -1 : type - 1
        });
        // Written between the int array and the double array, which is exactly where
        // initFromParcel reads it.
        dest.writeLong(time);
        dest.writeDoubleArray(
                new double[]{
                        lat,
                        lng
                }
        );
        // initFromParcel sizes its String array to eight, so this count and the order of the
        // entries must match it.
        dest.writeStringArray(new String[]{
                author,
                avatar,
                geotag,
                duration,
                uuid,
                thumbnail,
                title,
                description,
        });
        dest.writeBooleanArray(new boolean[]{isFollowed, liked, inChannel});
    }

    /**
     * Reads the parcel in exactly the order writeToParcel wrote it, with each array sized to the
     * count written there. Fields are assigned directly rather than through setters, except the
     * coordinates, which go through setCoordinates at the end.
     */
    protected static void initFromParcel(Video video, Parcel source) {
        final int[] ints = new int[6];
        source.readIntArray(ints);
        final long time = source.readLong();
        final double[] doubles = new double[2];
        source.readDoubleArray(doubles);
        final String[] strings = new String[8];
        source.readStringArray(strings);
        final boolean[] booleans = new boolean[3];
        source.readBooleanArray(booleans);

        video.id = ints[0];
        video.likes = ints[1];
        video.views = ints[2];
        video.thumbId = ints[3];
        video.seconds = ints[4];
        // A value of -1 leaves type at its default 0. Any other value indexes Type.values(),
        // undoing the minus one from writeToParcel: for example, 1 gives values()[1], which is IVA
        // (2).
        if (ints[5] != -1) {
            video.type = Type.values()[ints[5]];
        }

        video.time = time;

        video.author = strings[0];
        video.avatar = strings[1];
        video.geotag = strings[2];
        video.duration = strings[3];
        video.uuid = strings[4];
        video.thumbnail = strings[5];
        video.title = strings[6];
        video.description = strings[7];

        video.isFollowed = booleans[0];
        video.liked = booleans[1];
        video.inChannel = booleans[2];

        video.setCoordinates(doubles[0], doubles[1]);
    }

    /**
     * Plain int constants starting at 1, so that 0 in Video.type can mean unset. VALUES lists them
     * in index order for the parcel mapping.
     */
    public static final class Type {
        public static final int UPLOAD = 1;
        public static final int IVA = 2;
        public static final int VIDEOJUG = 3;
        private static final int[] VALUES = new int[]{UPLOAD, IVA, VIDEOJUG};

        /**
         * Protected constructor, and the class is final, so the constants are used only through
         * static access.
         */
        protected Type() {
        }

        /**
         * Returns a copy, so callers cannot change the shared table that initFromParcel indexes.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        /**
         * Matching is case-sensitive. The name upload and any unmatched name both give UPLOAD, so
         * "IVA" in capitals also yields UPLOAD.
         */
        public static int fromName(final String name) {
            int type;
            switch(name) {
                case "videojug":
                    type = VIDEOJUG;
                    break;
                case "iva":
                    type = IVA;
                    break;
                case "upload":
                default:
                    type = UPLOAD;
            }

            return type;
        }
    }
}

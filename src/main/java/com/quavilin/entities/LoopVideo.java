/*
 * Carries a video's int id and seven string fields. Parcelling writes the id, then the seven
 * strings as one array whose positions CREATOR maps back to fields, so both sides must list them
 * in the same order. Equality and hash look only at the id, the thumbnail and the title.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The short form of a video carried by feed events. Jackson fills it from the keys of the same
 * names.
 */
public class LoopVideo implements Parcelable {

    public static final Parcelable.Creator<LoopVideo> CREATOR = new Parcelable.Creator<LoopVideo>() {
        @Override
        public final LoopVideo createFromParcel(Parcel source) {
            final LoopVideo video = new LoopVideo();
            video.videoId = source.readInt();
            // Sized for the seven strings that writeToParcel puts in its array. Adding a field
            // means changing this size, the index mapping below and the written array together.
            final String[] strings = new String[7];
            source.readStringArray(strings);
            video.author = strings[0];
            video.avatar = strings[1];
            video.geotag = strings[2];
            video.duration = strings[3];
            video.thumbnail = strings[4];
            video.uuid = strings[5];
            video.title = strings[6];
            return video;
        }

        @Override
        public final LoopVideo[] newArray(int size) {
            return new LoopVideo[size];
        }
    };

    private int videoId;
    private String author;
    private String avatar;
    private String geotag;
    private String duration;
    private String thumbnail;
    private String uuid;
    private String title;

    public LoopVideo() {
    }

    public final int getVideoId() {
        return videoId;
    }

    public final String getAuthor() {
        return author;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final String getGeotag() {
        return geotag;
    }

    public final String getDuration() {
        return duration;
    }

    public final String getThumbnail() {
        return thumbnail;
    }

    public final String getUuid() {
        return uuid;
    }

    public final String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the id, then the strings in this order.
        dest.writeInt(videoId);
        dest.writeStringArray(new String[]{author, avatar, geotag, duration, thumbnail, uuid, title});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoopVideo that = (LoopVideo) o;

        // Author, avatar, geotag, duration and uuid are ignored: two videos with the same id,
        // thumbnail and title are equal even if those differ.
        return videoId == that.videoId
                && (thumbnail != null ? thumbnail.equals(that.thumbnail) : that.thumbnail == null)
                && (title != null ? title.equals(that.title) : that.title == null);
    }

    @Override
    public int hashCode() {
        // Starts from the id itself. For example, id 7 with a null thumbnail and title hashes to 7
        // × 31 × 31 = 6727.
        int result = videoId;
        result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}

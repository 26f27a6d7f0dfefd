/*
 * Adds one video to the base loop item. The video is written after the base fields, and
 * initFromParcel reads it back in that order. CREATOR uses that reader, and getGroupCreator hands
 * the same CREATOR to the base so grouped entries are rebuilt as this type.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * New video event. The video is parcelled after the base fields.
 */
public class LoopItemNewVideo extends LoopItem {

    public static Parcelable.Creator<LoopItemNewVideo> CREATOR = new Parcelable.Creator<LoopItemNewVideo>() {
        @Override
        public final LoopItemNewVideo createFromParcel(Parcel source) {
            LoopItemNewVideo event = new LoopItemNewVideo();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemNewVideo[] newArray(int size) {
            return new LoopItemNewVideo[size];
        }
    };

    private LoopVideo video;

    public LoopItemNewVideo() {
        super();
    }

    public LoopVideo getVideo() {
        return video;
    }

    public void setVideo(LoopVideo video) {
        this.video = video;
    }

    @Override
    public Type getType() {
        return Type.NEWVIDEO;
    }

    @Override
    public List<LoopItemNewVideo> getGroup() {
        // The cast is unchecked, so an element of another type fails only where it is used as a
        // LoopItemNewVideo.
        return (List<LoopItemNewVideo>) super.getGroup();
    }

    /**
     * Grouped entries come back as LoopItemNewVideo.
     */
    @Override
    protected <T extends LoopItem> Parcelable.Creator<T> getGroupCreator() {
        return (Parcelable.Creator<T>) CREATOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable stores the class name with the video; a null video is written and read
        // back as null.
        dest.writeParcelable(video, flags);
    }

    public static void initFromParcel(Parcel source, LoopItemNewVideo event) {
        LoopItem.initFromParcel(source, event);
        event.video = source.readParcelable(LoopVideo.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance pass this step; super.equals then compares the base
        // fields.
        if (!(o instanceof LoopItemNewVideo)) return false;
        if (!super.equals(o)) return false;

        LoopItemNewVideo that = (LoopItemNewVideo) o;

        return video != null ? video.equals(that.video) : that.video == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (video != null ? video.hashCode() : 0);
        return result;
    }
}

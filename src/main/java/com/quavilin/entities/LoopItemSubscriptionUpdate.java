/*
 * Channel event that also carries a list of new-video items. It is parcelled in three parts: base
 * fields, channel, then the videos as a typed list. CREATOR reads the first two through the
 * initFromParcel it inherits from LoopItemWithChannel, then reads the list, mirroring
 * writeToParcel.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

/**
 * New videos in a subscribed channel. The channel and videos are set by hand from the metadata.
 */
public class LoopItemSubscriptionUpdate extends LoopItemWithChannel {

    public static Parcelable.Creator<LoopItemSubscriptionUpdate> CREATOR = new Parcelable.Creator<LoopItemSubscriptionUpdate>() {
        @Override
        public final LoopItemSubscriptionUpdate createFromParcel(Parcel source) {
            LoopItemSubscriptionUpdate event = new LoopItemSubscriptionUpdate();
            initFromParcel(source, event);
            // Must come after initFromParcel, because writeToParcel writes the list last; each
            // entry is rebuilt by LoopItemNewVideo.CREATOR.
            source.readTypedList(event.videos, LoopItemNewVideo.CREATOR);
            return event;
        }

        @Override
        public final LoopItemSubscriptionUpdate[] newArray(int size) {
            return new LoopItemSubscriptionUpdate[size];
        }
    };

    /**
     * Starts empty, so CREATOR has a list to read into and equals and hashCode always see a list.
     */
    private List<LoopItemNewVideo> videos = new LinkedList<>();

    public LoopItemSubscriptionUpdate() {
    }

    public final List<LoopItemNewVideo> getVideos() {
        return videos;
    }

    public final void setVideos(List<LoopItemNewVideo> videos) {
        this.videos = videos;
    }

    @Override
    public final Type getType() {
        return Type.SUBSCRIPTIONUPDATE;
    }

    @Override
    public final List<LoopItemSubscriptionUpdate> getGroup() {
        return (List<LoopItemSubscriptionUpdate>) super.getGroup();
    }

    @Override
    protected final Parcelable.Creator<LoopItemSubscriptionUpdate> getGroupCreator() {
        return CREATOR;
    }

    /**
     * The videos follow the channel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(videos);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        // super.equals in LoopItemWithChannel has already rejected null and other classes, so the
        // cast runs only on a LoopItemSubscriptionUpdate. The lists compare element by element
        // with LoopItemNewVideo.equals.
        return videos.equals(((LoopItemSubscriptionUpdate) o).videos);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + videos.hashCode();
    }
}

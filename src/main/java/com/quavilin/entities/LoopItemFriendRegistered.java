/*
 * Feed item for a registered friend that adds a mutable followed flag to the base item. The flag
 * is parceled as an int after the base fields, and initFromParcel reads it back after
 * LoopItem.initFromParcel. CREATOR uses that read and also serves for grouped entries.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class LoopItemFriendRegistered extends LoopItem {
    public static Parcelable.Creator<LoopItemFriendRegistered> CREATOR = new Parcelable.Creator<LoopItemFriendRegistered>() {
        @Override
        public final LoopItemFriendRegistered createFromParcel(Parcel source) {
            LoopItemFriendRegistered event = new LoopItemFriendRegistered();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemFriendRegistered[] newArray(int size) {
            return new LoopItemFriendRegistered[size];
        }
    };
    private boolean followed;

    public LoopItemFriendRegistered() {
        super();
    }

    @Override
    public Type getType() {
        return Type.FRIENDREGISTERED;
    }

    public final boolean isFollowed() {
        return followed;
    }

    public final void setFollowed(boolean followed) {
        this.followed = followed;
    }

    @Override
    protected <T extends LoopItem> Parcelable.Creator<T> getGroupCreator() {
        return (Parcelable.Creator<T>) CREATOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written as 1 or 0; on reading, any value other than 1 gives false.
        dest.writeInt(followed ? 1 : 0);
    }

    public static void initFromParcel(Parcel source, LoopItemFriendRegistered event) {
        LoopItem.initFromParcel(source, event);
        event.followed = (source.readInt() == 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets subclasses such as LoopItemFriendExists compare equal to this type when
        // all fields match, since getType is not compared.
        if (!(o instanceof LoopItemFriendRegistered)) return false;
        if (!super.equals(o)) return false;

        LoopItemFriendRegistered that = (LoopItemFriendRegistered) o;

        if (followed != that.followed) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (followed ? 1 : 0);
        return result;
    }
}

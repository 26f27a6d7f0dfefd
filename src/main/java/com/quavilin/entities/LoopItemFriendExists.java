/*
 * Feed item reporting FRIENDEXISTS that otherwise behaves as LoopItemFriendRegistered, keeping its
 * followed flag and parcel layout. Because the parent's equals uses instanceof, an instance can
 * equal a LoopItemFriendRegistered with the same fields. CREATOR also rebuilds this class's
 * grouped entries.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class LoopItemFriendExists extends LoopItemFriendRegistered {

    public static Parcelable.Creator<LoopItemFriendExists> CREATOR = new Parcelable.Creator<LoopItemFriendExists>() {
        @Override
        public final LoopItemFriendExists createFromParcel(Parcel source) {
            LoopItemFriendExists event = new LoopItemFriendExists();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemFriendExists[] newArray(int size) {
            return new LoopItemFriendExists[size];
        }
    };

    public LoopItemFriendExists() {
    }

    @Override
    public final Type getType() {
        return Type.FRIENDEXISTS;
    }

    @Override
    protected final <T extends LoopItem> Parcelable.Creator<T> getGroupCreator() {
        return (Parcelable.Creator<T>) CREATOR;
    }
}

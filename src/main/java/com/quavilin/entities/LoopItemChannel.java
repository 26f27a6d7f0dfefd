/*
 * Feed item for a new channel: it reports NEWCHANNEL, adds no fields of its own, and re-declares
 * getChannel only to bind it to the json property. CREATOR rebuilds instances through the
 * inherited initFromParcel and also serves as the creator for grouped entries.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoopItemChannel extends LoopItemWithChannel {

    public static Parcelable.Creator<LoopItemChannel> CREATOR = new Parcelable.Creator<LoopItemChannel>() {
        @Override
        public final LoopItemChannel createFromParcel(Parcel source) {
            LoopItemChannel event = new LoopItemChannel();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemChannel[] newArray(int size) {
            return new LoopItemChannel[size];
        }
    };

    public LoopItemChannel() {

    }

    @Override
    @JsonProperty("json")
    public final Channel getChannel() {
        return super.getChannel();
    }

    @Override
    public Type getType() {
        return Type.NEWCHANNEL;
    }

    @Override
    protected final Parcelable.Creator<LoopItemChannel> getGroupCreator() {
        return CREATOR;
    }
}

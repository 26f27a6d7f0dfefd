/*
 * Base for loop items that name a channel. It writes the channel after the base item's fields and
 * reads it back in initFromParcel, which LoopItemSubscriptionUpdate's creator calls before reading
 * its own list.
 */
package com.quavilin.entities;

import android.os.Parcel;

/**
 * Base of feed events about a channel. The channel is parcelled after the base fields.
 */
public abstract class LoopItemWithChannel extends LoopItem {

    private Channel channel;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(channel, flags);
    }

    public static void initFromParcel(Parcel source, LoopItemWithChannel event) {
        LoopItem.initFromParcel(source, event);
        // Needs Channel's loader to resolve the class name that writeParcelable stored.
        event.channel = source.readParcelable(Channel.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact-class check: items of two different subclasses never match, even with the same
        // channel.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LoopItemWithChannel that = (LoopItemWithChannel) o;

        return channel != null ? channel.equals(that.channel) : that.channel == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (channel != null ? channel.hashCode() : 0);
        return result;
    }
}

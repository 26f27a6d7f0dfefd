package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Someone subscribed to a channel. Read like a new channel event: the "json" object is the
 * channel.
 */
public class LoopItemNewSubscriber extends LoopItemChannel {

    public static Parcelable.Creator<LoopItemNewSubscriber> CREATOR = new Parcelable.Creator<LoopItemNewSubscriber>() {
        @Override
        public final LoopItemNewSubscriber createFromParcel(Parcel source) {
            LoopItemNewSubscriber event = new LoopItemNewSubscriber();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemNewSubscriber[] newArray(int size) {
            return new LoopItemNewSubscriber[size];
        }
    };

    public LoopItemNewSubscriber() {
    }

    @Override
    public final Type getType() {
        return Type.NEWSUBSCRIBER;
    }

    /**
     * True when the owner of the loop owns the channel, i.e. the subscribers came to them.
     */
    public final boolean isReceiverOfEvent(String ownerUuid) {
        return ownerUuid != null && getChannel() != null && ownerUuid.equals(getChannel().getUuid());
    }

    /**
     * This item's user first, then the user of each grouped item.
     */
    public final List<LoopUser> getSubscribers() {
        final List<LoopUser> users = new ArrayList<>(getGroup().size() + 1);
        users.add(getUser());
        for (LoopItem item : getGroup()) {
            users.add(item.getUser());
        }
        return users;
    }
}

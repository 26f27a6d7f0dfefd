/*
 * Feed item for a new like: it reports NEWLIKE and adds no fields, so its parcel layout is
 * LoopItemNewVideo's, read back through the inherited initFromParcel. CREATOR rebuilds both
 * parceled items and the entries in a group of likes.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class LoopItemLike extends LoopItemNewVideo {

    public static Parcelable.Creator<LoopItemLike> CREATOR = new Parcelable.Creator<LoopItemLike>() {
        @Override
        public final LoopItemLike createFromParcel(Parcel source) {
            LoopItemLike event = new LoopItemLike();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemLike[] newArray(int size) {
            return new LoopItemLike[size];
        }
    };

    public LoopItemLike() {
        super();
    }

    @Override
    public final Type getType() {
        return Type.NEWLIKE;
    }

    @Override
    protected final Parcelable.Creator<LoopItemLike> getGroupCreator() {
        return CREATOR;
    }
}

/*
 * Feed item for a follow: it carries the followed user and can absorb other follow items into its
 * group. getLoopUsers flattens this item and its group into one list of followed users, cached
 * until addToGroup adds another item. Along the way, getLoopUser stamps each user with its item's
 * recipient uuid. The parcel is the base layout plus userFollowed, which CREATOR reads right after
 * initFromParcel.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LoopItemFollow extends LoopItem {

    public static Parcelable.Creator<LoopItemFollow> CREATOR = new Parcelable.Creator<LoopItemFollow>() {
        @Override
        public final LoopItemFollow createFromParcel(Parcel source) {
            LoopItemFollow event = new LoopItemFollow();
            initFromParcel(source, event);
            event.userFollowed = source.readParcelable(getClass().getClassLoader());
            return event;
        }

        @Override
        public final LoopItemFollow[] newArray(int size) {
            return new LoopItemFollow[size];
        }
    };

    private LoopUser userFollowed;
    /**
     * Cached result of getLoopUsers; null means the list must be rebuilt.
     */
    private List<LoopUser> loopUsers;

    public LoopItemFollow() {
    }

    @Override
    public final void addToGroup(LoopItem item) {
        super.addToGroup(item);
        // Drops the cache so the next getLoopUsers call includes the new item.
        this.loopUsers = null;
    }

    public final void setUserFollowed(final LoopUser user) {
        this.userFollowed = user;
    }

    public final List<LoopUser> getLoopUsers() {
        if (loopUsers == null) {
            // Sized for this item plus its group: two grouped items give a list of three, with
            // this item's user first and then each grouped item's user in group order. Entries can
            // be null when an item has no userFollowed.
            final List<LoopUser> users = new ArrayList<>(super.getGroup().size() + 1);
            users.add(getLoopUser());
            for (LoopItemFollow item : (List<LoopItemFollow>) super.getGroup()) {
                users.add(item.getLoopUser());
            }
            loopUsers = users;
        }
        return loopUsers;
    }

    private LoopUser getLoopUser() {
        if (userFollowed != null) {
            // A followed user with no recipient uuid throws IllegalStateException. With no
            // followed user, null is returned and nothing is checked.
            if (getRecipientUuid() == null) {
                throw new IllegalStateException("Recipient uuid can not be null");
            }
            userFollowed.setUuid(getRecipientUuid());
        }
        return userFollowed;
    }

    @Override
    public final List<LoopItemFollow> getGroup() {
        return (List<LoopItemFollow>) super.getGroup();
    }

    @Override
    public final Type getType() {
        return Type.FOLLOW;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(userFollowed, flags);
    }

    @Override
    protected final Parcelable.Creator<LoopItemFollow> getGroupCreator() {
        return CREATOR;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LoopItemFollow that = (LoopItemFollow) o;

        if (!userFollowed.equals(that.userFollowed)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + userFollowed.hashCode();
        return result;
    }
}

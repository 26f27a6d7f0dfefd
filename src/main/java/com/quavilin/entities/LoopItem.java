/*
 * Base type for feed items: Jackson fills its fields from JSON, each subclass reports a Type, and
 * items of the same kind can be merged by appending others to group. Parceling writes the ints id,
 * itemId and time, then the recipient and sender uuids, then the user and the group, and
 * initFromParcel reads them back in that order. Each subclass appends its own fields after
 * super.writeToParcel and reads them after the base read, so the writing and reading sides must
 * change together.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class LoopItem implements Entity {

    private int id;
    @JsonProperty("item_id")
    private int itemId;
    @JsonProperty("sender_uuid")
    private String senderUuid;
    @JsonProperty("recipient_uuid")
    private String recipientUuid;
    private int time;
    private boolean read;
    /**
     * Holds other items merged into this one. They are read back with the creator from
     * getGroupCreator, so entries must be of the subclass's own type.
     */
    private List<LoopItem> group;
    private LoopUser user;

    /**
     * The group list exists from construction, so addToGroup and isGroup work before any parcel
     * read. Items start as read.
     */
    protected LoopItem() {
        this.group = new LinkedList<>();
        this.read = true;
    }

    public void addToGroup(final LoopItem item) {
        group.add(item);
    }

    public final void clearGroup() {
        group.clear();
    }

    public List<? extends LoopItem> getGroup() {
        return group;
    }

    public final boolean isGroup() {
        return group.size() > 0;
    }

    // Getters

    public abstract Type getType();

    /**
     * Supplies the creator that readTypedList uses to rebuild group entries, so each subclass
     * returns its own CREATOR.
     */
    @SuppressWarnings("unchecked")
    protected abstract <T extends LoopItem> Parcelable.Creator<T> getGroupCreator();

    public final String getRecipientUuid() {
        return recipientUuid;
    }

    @Override
    public final int getId() {
        return id;
    }

    public final String getSenderUuid() {
        return senderUuid;
    }

    public final int getItemId() {
        return itemId;
    }

    public final int getTime() {
        return time;
    }

    /**
     * Converts seconds to milliseconds, then adds timeDiff, the local minus server clock
     * difference. The 1000L keeps the product in long: time 3,000,000 gives 3,000,000,000, beyond
     * int range.
     */
    public final long getTime(long timeDiff) {
        return time * 1000L + timeDiff;
    }

    public LoopUser getUser() {
        return user;
    }

    public final void setUser(LoopUser user) {
        this.user = user;
    }

    public final boolean isRead() {
        return read;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // read is neither written nor read back, so a recreated item keeps the constructor default
        // of true.
        dest.writeIntArray(new int[]{id, itemId, time});
        dest.writeStringArray(new String[]{recipientUuid, senderUuid});
        dest.writeParcelable(user, flags);
        dest.writeTypedList(group);
    }

    /**
     * Fills an item that is already constructed; the arrays are sized 3 and 2 to match what
     * writeToParcel wrote.
     */
    public static void initFromParcel(Parcel source, LoopItem event) {
        int[] intValues = new int[3];
        String[] stringValues = new String[2];
        source.readIntArray(intValues);
        source.readStringArray(stringValues);
        event.id = intValues[0];
        event.itemId = intValues[1];
        event.time = intValues[2];
        event.recipientUuid = stringValues[0];
        event.senderUuid = stringValues[1];
        event.user = source.readParcelable(event.getClass().getClassLoader());
        source.readTypedList(event.group, event.getGroupCreator());
    }

    /**
     * Compares every parceled field but not read, so marking an item read leaves equality and
     * hashCode unchanged. senderUuid is dereferenced directly, while recipientUuid and user are
     * compared null-safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoopItem)) return false;

        LoopItem that = (LoopItem) o;

        if (id != that.id) return false;
        if (itemId != that.itemId) return false;
        if (time != that.time) return false;
        if (!group.equals(that.group)) return false;
        if (recipientUuid != null ? !recipientUuid.equals(that.recipientUuid) : that.recipientUuid != null)
            return false;
        if (!senderUuid.equals(that.senderUuid)) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = recipientUuid != null ? recipientUuid.hashCode() : 0;
        result = 31 * result + senderUuid.hashCode();
        result = 31 * result + group.hashCode();
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + id;
        result = 31 * result + (time ^ (time >>> 32));
        result = 31 * result + (itemId ^ (itemId >>> 32));
        return result;
    }

    public static enum Type {
        NEWCOMMENT,
        NEWLIKE,
        FOLLOW,
        UNFOLLOW,
        NEWVIDEO,
        LOOPMESSAGE,
        NEWCOMMENTIMAGE,
        NEWCHANNEL,
        NEWSUBSCRIBER,
        SUBSCRIPTIONUPDATE,
        FRIENDREGISTERED,
        FRIENDEXISTS,
        FOLLOW_ITEM_GROUP_TYPE,
        LIKE_ITEM_GROUP_TYPE;

        /**
         * Uppercases with Locale.US so a name maps to its constant whatever the device locale is;
         * for example, newlike becomes NEWLIKE. An unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        public static Type getLoopItemType(final String name) {
            return Type.valueOf(name.toUpperCase(Locale.US));
        }
    }
}

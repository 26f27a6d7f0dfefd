/*
 * Adds a message text and an optional recipient to the base loop item and writes them to a parcel
 * after the base fields. The static initFromParcel reads them back in the same order, so CREATOR
 * stays in step with writeToParcel. Equality and hash extend the base ones with both fields.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message left in a loop. The recipient is set only when the message answers someone.
 */
public class LoopItemMessage extends LoopItem {

    /**
     * Builds an empty item and lets initFromParcel fill it, base fields first.
     */
    public static Parcelable.Creator<LoopItemMessage> CREATOR = new Parcelable.Creator<LoopItemMessage>() {
        @Override
        public final LoopItemMessage createFromParcel(Parcel source) {
            LoopItemMessage event = new LoopItemMessage();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemMessage[] newArray(int size) {
            return new LoopItemMessage[size];
        }
    };

    private String message;
    private LoopUser recipient;

    public LoopItemMessage() {
        super();
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final LoopUser getRecipient() {
        return recipient;
    }

    public final void setRecipient(LoopUser recipient) {
        this.recipient = recipient;
    }

    @Override
    public final Type getType() {
        return Type.LOOPMESSAGE;
    }

    @Override
    protected final Parcelable.Creator<LoopItemMessage> getGroupCreator() {
        // Grouped entries are read back with this CREATOR, so they come back as LoopItemMessage.
        return CREATOR;
    }

    /**
     * message, then recipient, after the base fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(message);
        dest.writeParcelable(recipient, flags);
    }

    public static void initFromParcel(Parcel source, LoopItemMessage event) {
        LoopItem.initFromParcel(source, event);
        event.message = source.readString();
        // readParcelable needs LoopUser's loader to resolve the class name that writeParcelable
        // stored; a null recipient reads back as null.
        event.recipient = source.readParcelable(LoopUser.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a plain LoopItemMessage.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LoopItemMessage that = (LoopItemMessage) o;

        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        return recipient != null ? recipient.equals(that.recipient) : that.recipient == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null field hashes as 0, which matches equals, where two nulls count as equal.
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (recipient != null ? recipient.hashCode() : 0);
        return result;
    }
}

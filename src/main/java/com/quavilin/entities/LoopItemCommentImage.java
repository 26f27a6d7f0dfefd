/*
 * Comment feed item with an image: it declares its own body of type LoopItemCommentImageBody
 * mapped to json, returns it from getComment, and reports NEWCOMMENTIMAGE. The parcel holds the
 * LoopItemComment layout followed by this body. CREATOR reads the inherited part with
 * initFromParcel before reading body.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoopItemCommentImage extends LoopItemComment {

    public static Parcelable.Creator<LoopItemCommentImage> CREATOR = new Parcelable.Creator<LoopItemCommentImage>() {
        @Override
        public final LoopItemCommentImage createFromParcel(Parcel source) {
            LoopItemCommentImage event = new LoopItemCommentImage();
            initFromParcel(source, event);
            // Must run after initFromParcel, because writeToParcel writes body after all of the
            // parent's fields.
            event.body = source.readParcelable(getClass().getClassLoader());
            return event;
        }

        @Override
        public final LoopItemCommentImage[] newArray(int size) {
            return new LoopItemCommentImage[size];
        }
    };

    @JsonProperty("json")
    private LoopItemCommentImageBody body;

    public LoopItemCommentImage() {
        super();
    }

    @Override
    public final LoopItemCommentBody getComment() {
        return body;
    }

    @Override
    public final Type getType() {
        return Type.NEWCOMMENTIMAGE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(body, flags);
    }

    @Override
    protected final <T extends LoopItem> Parcelable.Creator<T> getGroupCreator() {
        return (Parcelable.Creator<T>) CREATOR;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LoopItemCommentImage that = (LoopItemCommentImage) o;

        // Adds body to the parent's comparison, so body must be non-null.
        if (!body.equals(that.body)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + body.hashCode();
        return result;
    }
}

/*
 * Comment body that also carries an image string: it writes the parent's int and string arrays and
 * then image. CREATOR reads the arrays through the inherited initFromParcel before reading image.
 * equals and hashCode extend the parent's versions with image, and the getClass check keeps an
 * instance from equalling a plain LoopItemCommentBody.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class LoopItemCommentImageBody extends LoopItemCommentBody {

    public static Parcelable.Creator<LoopItemCommentImageBody> CREATOR = new Parcelable.Creator<LoopItemCommentImageBody>() {
        @Override
        public final LoopItemCommentImageBody createFromParcel(Parcel source) {
            LoopItemCommentImageBody event = new LoopItemCommentImageBody();
            initFromParcel(source, event);
            event.image = source.readString();
            return event;
        }

        @Override
        public final LoopItemCommentImageBody[] newArray(int size) {
            return new LoopItemCommentImageBody[size];
        }
    };
    private String image;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(image);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LoopItemCommentImageBody that = (LoopItemCommentImageBody) o;

        // image is dereferenced without a null check, so it must be set for equals and hashCode to
        // work.
        if (!image.equals(that.image)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + image.hashCode();
        return result;
    }
}

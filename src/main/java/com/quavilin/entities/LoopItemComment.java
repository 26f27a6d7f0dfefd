/*
 * Comment feed item that extends LoopItemNewVideo with the comment's language and body; Jackson
 * reads the body from the json property. Parceling appends lang and then comment after the
 * parent's fields. initFromParcel reads them back in the same order after
 * LoopItemNewVideo.initFromParcel.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoopItemComment extends LoopItemNewVideo {

    public static Parcelable.Creator<LoopItemComment> CREATOR = new Parcelable.Creator<LoopItemComment>() {
        @Override
        public final LoopItemComment createFromParcel(Parcel source) {
            LoopItemComment event = new LoopItemComment();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemComment[] newArray(int size) {
            return new LoopItemComment[size];
        }
    };

    private String lang;
    @JsonProperty("json")
    private LoopItemCommentBody comment;

    public LoopItemComment() {
        super();
    }

    public LoopItemCommentBody getComment() {
        return comment;
    }

    @Override
    public Type getType() {
        return Type.NEWCOMMENT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(lang);
        dest.writeParcelable(comment, flags);
    }

    public static void initFromParcel(Parcel source, LoopItemComment event) {
        // Reads the parent's fields first, because writeToParcel writes them first.
        LoopItemNewVideo.initFromParcel(source, event);
        event.lang = source.readString();
        event.comment = source.readParcelable(event.getClass().getClassLoader());
    }

    @Override
    protected <T extends LoopItem> Parcelable.Creator<T> getGroupCreator() {
        // The unchecked cast satisfies the generic signature; CREATOR builds LoopItemComment,
        // which matches the grouped entries.
        return (Parcelable.Creator<T>) CREATOR;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a LoopItemComment never equals a LoopItemCommentImage,
        // even when the fields are equal. lang and comment are dereferenced, so both must be set.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LoopItemComment that = (LoopItemComment) o;

        if (!comment.equals(that.comment)) return false;
        if (!lang.equals(that.lang)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + lang.hashCode();
        result = 31 * result + comment.hashCode();
        return result;
    }
}

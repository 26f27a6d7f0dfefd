/*
 * Parcelable payload of a comment: the id, time and user id travel as one int array, and the body,
 * type and ucanonical strings travel as one string array. CREATOR builds an empty instance, and
 * initFromParcel unpacks both arrays by position. The order in writeToParcel and in initFromParcel
 * must therefore stay identical. equals and hashCode cover all six fields.
 */
package com.quavilin.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class LoopItemCommentBody implements Parcelable {

    public static Parcelable.Creator<LoopItemCommentBody> CREATOR = new Parcelable.Creator<LoopItemCommentBody>() {
        @Override
        public final LoopItemCommentBody createFromParcel(Parcel source) {
            LoopItemCommentBody event = new LoopItemCommentBody();
            initFromParcel(source, event);
            return event;
        }

        @Override
        public final LoopItemCommentBody[] newArray(int size) {
            return new LoopItemCommentBody[size];
        }
    };
    private int id;
    private String body;
    private int time;
    private String ucanonical;
    private int userId;
    private String type;

    public final String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[]{id, time, userId});
        dest.writeStringArray(new String[]{body, type, ucanonical});
    }

    public static void initFromParcel(Parcel source, LoopItemCommentBody event) {
        // The arrays are sized 3 and 3 to match the written arrays. Index order is id, time,
        // userId for the ints and body, type, ucanonical for the strings.
        int[] intValues = new int[3];
        String[] stringValues = new String[3];
        source.readIntArray(intValues);
        source.readStringArray(stringValues);
        event.id = intValues[0];
        event.time = intValues[1];
        event.userId = intValues[2];
        event.body = stringValues[0];
        event.type = stringValues[1];
        event.ucanonical = stringValues[2];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so any subclass instance reaches the field checks. body, type and
        // ucanonical are dereferenced, so they must be non-null.
        if (!(o instanceof LoopItemCommentBody)) return false;

        LoopItemCommentBody that = (LoopItemCommentBody) o;

        if (id != that.id) return false;
        if (time != that.time) return false;
        if (userId != that.userId) return false;
        if (!body.equals(that.body)) return false;
        if (!type.equals(that.type)) return false;
        if (!ucanonical.equals(that.ucanonical)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + body.hashCode();
        result = 31 * result + time;
        result = 31 * result + ucanonical.hashCode();
        result = 31 * result + userId;
        result = 31 * result + type.hashCode();
        return result;
    }
}

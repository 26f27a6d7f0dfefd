package com.quavilin.entities;

import android.os.Parcel;

/**
 * A row of the comments list: a single Comment or a LikesGroup. Rows are not parceled, so
 * nothing is written.
 */
public abstract class AbstractComment implements Entity
{
    public abstract boolean isLikesGroup();

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
}

/*
 * A grid of users subscribed to one channel, fetched with a single request to "user/subscribers"
 * since paging is switched off. The channel id is written to the parcel ahead of the grid state,
 * and CREATOR reads it first.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;

public class ChannelSubscribersAdapter extends UserGridAdapter {

    public static final Creator<ChannelSubscribersAdapter> CREATOR =
            new Creator<ChannelSubscribersAdapter>() {

                @Override
                public ChannelSubscribersAdapter createFromParcel(Parcel in) {

                    // The channel id comes first because writeToParcel writes it before the
                    // superclass state. The context stays null until setContext.
                    ChannelSubscribersAdapter adapter = new ChannelSubscribersAdapter(null, in.readInt());
                    UserGridAdapter.initFromParcel(adapter, in);

                    return adapter;
                }

                @Override
                public ChannelSubscribersAdapter[] newArray(final int size) {
                    return new ChannelSubscribersAdapter[size];
                }
            };

    private final int channelId;

    public ChannelSubscribersAdapter(Context context, int channelId) {
        super(context, null, null);
        this.channelId = channelId;
        // With paging off, the grid count is just the loaded items, so no loading cells or
        // follow-up requests appear.
        setDynamicLoading(false);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeInt(channelId);

        super.writeToParcel(out, flags);
    }

    @Override
    protected final Object[] getParams() {
        // No "until" cursor is sent, since only one request is made.
        return new Object[]{"user/subscribers", "GET", "channel_id", channelId};
    }

    @Override
    protected final String getResultSetListName() {
        return "subscribers";
    }
}

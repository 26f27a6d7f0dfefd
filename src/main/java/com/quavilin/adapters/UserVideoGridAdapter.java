/*
 * Video grid for one user that requests an endpoint, by default the user's own videos, with
 * comment and like data switched on. It keeps uuid and endpoint across parcelling.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavilin.utils.UserUtil;

public class UserVideoGridAdapter extends VideoGridAdapter {

    public static final Parcelable.Creator<UserVideoGridAdapter> CREATOR = new Parcelable.Creator<UserVideoGridAdapter>() {

        @Override
        public UserVideoGridAdapter createFromParcel(Parcel source) {
            UserVideoGridAdapter adapter = new UserVideoGridAdapter();
            initFromParcel(adapter, source);
            return adapter;
        }

        @Override
        public UserVideoGridAdapter[] newArray(int size) {
            return new UserVideoGridAdapter[size];
        }
    };

    private String uuid;
    private String endpoint;

    private UserVideoGridAdapter() {
        // The null endpoint first selects the default; initFromParcel then overwrites uuid and
        // endpoint with the saved values.
        this(null, null, null);
    }

    public UserVideoGridAdapter(Context context, String endpoint, String uuid) {

        super(context);

        this.uuid = uuid;
        this.endpoint = endpoint == null ? "video/uuid.json" : endpoint;
    }

    @Override
    protected Object[] getParams() {

        // The limit request scales with columns: with 3 columns, 24 is passed to
        // getLimitByColumns. Paging uses the until value rather than an offset.
        return new Object[]{endpoint, "GET",
                "uuid", uuid,
                "until", getUntilValue(),
                "current_uuid", UserUtil.getUUID(),
                "comments", 1,
                "limit", getLimitByColumns(8 * getColumns()),
                "likes", 1};
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written ahead of the base state as [uuid, endpoint]; initFromParcel reads the same
        // two-element array in the same order.
        dest.writeStringArray(new String[]{uuid, endpoint});
        super.writeToParcel(dest, flags);
    }

    static void initFromParcel(UserVideoGridAdapter adapter, Parcel source) {

        // Length must be two to match the array writeToParcel wrote; the base state is read only
        // after it.
        String[] arr = new String[2];
        source.readStringArray(arr);
        adapter.uuid = arr[0];
        adapter.endpoint = arr[1];

        BaseGridAdapter.initFromParcel(adapter, source);
    }
}

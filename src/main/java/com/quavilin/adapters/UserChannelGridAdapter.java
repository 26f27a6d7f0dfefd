/*
 * Channel grid for one user's profile. It requests the given endpoint with that user's uuid and
 * the signed-in user's uuid, and keeps endpoint and uuid across parcelling.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavilin.R;
import com.quavilin.utils.UserUtil;

public class UserChannelGridAdapter extends ChannelGridAdapter {

	private static final String[] APPLICABLE_UPDATES = {"updatechannel", "dropchannel"};
	public static final Parcelable.Creator<UserChannelGridAdapter> CREATOR = new Parcelable.Creator<UserChannelGridAdapter>() {

		@Override
		public UserChannelGridAdapter createFromParcel(Parcel source) {

			// The array must have length two, to match the two strings writeToParcel writes first.
			// They are read before the base state for the same ordering reason.
			String[] arr = new String[2];
			source.readStringArray(arr);
			UserChannelGridAdapter adapter = new UserChannelGridAdapter(arr[0], arr[1]);
			BaseLoadingListAdapter.initFromParcel(adapter, source);
			return adapter;
		}

		@Override
		public UserChannelGridAdapter[] newArray(int size) {
			return new UserChannelGridAdapter[size];
		}
	};
	private final String endpoint;
	private final String uuid;

	/**
	 * Used only by CREATOR, so a restored adapter starts without a context.
	 */
	private UserChannelGridAdapter(String endpoint, String uuid) {
		this(null, endpoint, uuid);
	}

	public UserChannelGridAdapter(Context context, String endpoint, String uuid) {
		super(context);
		this.endpoint = endpoint;
		this.uuid = uuid;
	}

	@Override
	protected final String[] applicableUpdates() {
		// Returns the shared static array naming the two update kinds, "updatechannel" and
		// "dropchannel".
		return APPLICABLE_UPDATES;
	}

	@Override
	protected final Object[] getParams() {

		// Paging uses the until value from the base class rather than an offset; "uuid" is the
		// profile owner and "current_uuid" is the signed-in user.
		return new Object[]{endpoint, "GET",
				"until", getUntilValue(),
				"uuid", uuid,
				"current_uuid", UserUtil.getUUID()};
	}

	@Override
	protected final int getColumnResId() {
		return R.integer.user_channel_grid_columns;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Endpoint and uuid are written ahead of the base state, so createFromParcel can read them
		// before initFromParcel.
		dest.writeStringArray(new String[]{endpoint, uuid});
		super.writeToParcel(dest, flags);
	}


}

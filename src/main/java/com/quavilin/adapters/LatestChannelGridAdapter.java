/*
 * Loads the latest channels into a channel grid by requesting "channel/latest.json" with the
 * current until value, the user's UUID and a limit of eight rows' worth of columns. After each
 * update, postUpdate sorts data with latestComparator. The Parcelable creator rebuilds the adapter
 * with a null context and restores its state through BaseLoadingListAdapter.initFromParcel.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavilin.entities.Channel;
import com.quavilin.utils.UserUtil;

import java.util.Collections;
import java.util.Comparator;

public class LatestChannelGridAdapter extends ChannelGridAdapter {
	
	/**
	 * This comparator returns 0 for every pair, so every channel compares as equal.
	 */
	private static final Comparator<Channel> latestComparator = new Comparator() {
		@Override
		public final int compare(Object object1, Object object2) {
			return 0;
		}
		
	};
	
	public LatestChannelGridAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected final void postUpdate() {
		// Runs after each update and sorts data in place with latestComparator.
		Collections.sort(data, latestComparator);
	}

	/*
	 * ================= Parcelable Section ==================
	 */
	public static Parcelable.Creator<LatestChannelGridAdapter> CREATOR
			= new Parcelable.Creator<LatestChannelGridAdapter>() {
		@Override
		public final LatestChannelGridAdapter createFromParcel(Parcel parcel) {
			LatestChannelGridAdapter adapter = new LatestChannelGridAdapter(null);
			BaseLoadingListAdapter.initFromParcel(adapter, parcel);
			return adapter;
		}

		@Override
		public final LatestChannelGridAdapter[] newArray(int size) {
			return new LatestChannelGridAdapter[size];
		}
	};

	@Override
	protected final Object[] getParams() {
		// The array is the endpoint, the HTTP method, then key/value pairs. The limit is eight per
		// column, so 3 columns request 24 channels.
		return new Object[]{"channel/latest.json", "GET", "until", getUntilValue(), "uuid", UserUtil.getUUID(), "limit", getColumns() * 8};
	}

}

/*
 * Pages videos related to a single video id from "video/related.json" into a grid. The next page
 * is requested by offset, from the number of videos already loaded. The video id is written to the
 * parcel before the inherited state and read back first in createFromParcel, so those two must
 * keep the same order.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class RelatedVideoLoadingListAdapter extends VideoGridAdapter {

	private final int videoId;

	public RelatedVideoLoadingListAdapter(Context context, int videoId) {
		super(context);
		this.videoId = videoId;
	}

	@Override
	protected final Object[] getParams() {
		// "from" is data.size(), so each request continues after the loaded items; for example, 16
		// loaded videos request from 16.
		return new Object[]{"video/related.json", "GET", "id", videoId, "from", data.size(), "limit", getLimitByColumns(getColumns() * 8)};
	}

	/*
	 * ================= Parcelable Section ==================
	 */
	public static final Parcelable.Creator<RelatedVideoLoadingListAdapter> CREATOR
			= new Parcelable.Creator<RelatedVideoLoadingListAdapter>() {
		@Override
		public final RelatedVideoLoadingListAdapter createFromParcel(Parcel parcel) {
			// The id must be read before initFromParcel because writeToParcel writes it first.
			RelatedVideoLoadingListAdapter adapter = new RelatedVideoLoadingListAdapter(null, parcel.readInt());
			BaseLoadingListAdapter.initFromParcel(adapter, parcel);
			return adapter;
		}

		@Override
		public final RelatedVideoLoadingListAdapter[] newArray(int size) {
			return new RelatedVideoLoadingListAdapter[size];
		}
	};

    @Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(videoId);
		super.writeToParcel(parcel, flags);
	}
    
}

/*
 * Sets up the shared video grid to load the most viewed videos a page at a time. The list is
 * capped at 100 items and sorted again by views after every update.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavilin.utils.UserUtil;
import com.quavilin.utils.VideoHelper;

import java.util.Collections;

/**
 * Grid of the most viewed videos, loaded page by page through the page field.
 */
public class TopVideoGridAdapter extends VideoGridAdapter {

	public static final Parcelable.Creator<TopVideoGridAdapter> CREATOR = new Parcelable.Creator<TopVideoGridAdapter>() {

		@Override
		public TopVideoGridAdapter createFromParcel(Parcel source) {
			// The null context is all this constructor needs; the saved list state is then
			// restored by BaseLoadingListAdapter.initFromParcel.
			TopVideoGridAdapter adapter = new TopVideoGridAdapter(null);
			BaseLoadingListAdapter.initFromParcel(adapter, source);
			return adapter;
		}

		@Override
		public TopVideoGridAdapter[] newArray(int size) {
			return new TopVideoGridAdapter[size];
		}
	};

	public TopVideoGridAdapter(Context context) {
		super(context);
	}

	@Override
	protected final Object[] getParams() {

		// A page of 0 or below is raised to 1, so the request asks for page 1.
		if (page <= 0) {
			page = 1;
		}
		// Page size grows with the column count: 3 columns request 3 * 24 = 72 videos.
		return new Object[]{"video/topviewed.json", "GET",
			"p", page,
			"uuid", UserUtil.getUUID(),
			"limit", getColumns() * 24};
	}

	@Override
	protected final int getMaxListItemsCount(int limit) {
		// The cap is 100 whatever limit is passed in.
		return 100;
	}

	@Override
	protected final void postUpdate() {
		// top videos list must be always sorted by views
		Collections.sort(data, VideoHelper.sortByViewsComparator);
	}
}

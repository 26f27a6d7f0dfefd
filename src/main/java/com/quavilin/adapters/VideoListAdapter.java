/*
 * Lays out videos as an optional title row, the video rows, and an optional "more" row at the end.
 * getCount adds one slot for each extra row, ViewTypes.detectType maps a position to its kind, and
 * getView hands it to the subclass factory for that kind. Row positions are shifted so that
 * subclasses get indices into the data list. hasMore should be changed only through its setter,
 * which also tells the list to redraw.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.quavilin.entities.Video;
import com.quavilin.utils.VideoHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;

public abstract class VideoListAdapter extends BaseListAdapter<Video> {
	protected final ImageLoader imageLoader = ImageLoader.getInstance();
	private boolean hasMore;

	public VideoListAdapter(final Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		final int count = super.getCount();

		// An empty list also drops the title and more rows, so nothing is shown; 5 videos with
		// both a title and a more row give 7.
		if (count > 0) {
			return count + (hasTitle() ? 1 : 0) + (hasMore ? 1 : 0);
		} else {
			return count;
		}
	}

	@Override
	public final int getViewTypeCount() {
		// getItemViewType returns an ordinal of 0 to 2, which must stay below this count, and
		// recycled views only come back for the same kind.
		return ViewTypes.values().length;
	}

	@Override
	public final int getItemViewType(final int position) {
		return ViewTypes.detectType(this, position).ordinal();
	}

	public final void hasMore(final boolean hasMore) {
		this.hasMore = hasMore;
		notifyDataSetChanged();
	}

	@Override
	protected final Parcelable.Creator<Video> getCreator() {
		return Video.CREATOR;
	}

	@Override
	protected final boolean doApplyUpdates(final JSONArray json) {
		return VideoHelper.applyPollingUpdates(json, data);
	}

	protected abstract boolean hasTitle();

	protected abstract View getTitleView(View convertView, ViewGroup parent);

	protected abstract View getRowView(int position, View convertView, ViewGroup parent);

	protected abstract View getMoreView(View convertView, ViewGroup parent);

	private enum ViewTypes {
		TITLE, ROW, MORE_BUTTON;

		public static ViewTypes detectType(final VideoListAdapter instance, final int position) {
			if (position == 0 && instance.hasTitle()) {
				return TITLE;
			}
			// This relies on getCount counting the more row, so with a count of 7 the more row is
			// position 6.
			if (instance.hasMore && position == instance.getCount() - 1) {
				return MORE_BUTTON;
			}
			return ROW;
		}
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final ViewTypes type = ViewTypes.detectType(this, position);
		switch (type) {
			case TITLE:
				return getTitleView(convertView, parent);
			case ROW:
				// With a title, position 1 becomes data index 0.
				return getRowView(hasTitle() ? position - 1 : position, convertView, parent);
			case MORE_BUTTON:
				return getMoreView(convertView, parent);
			default:
				throw new IllegalArgumentException("Unknown type " + type);
		}
	}
}

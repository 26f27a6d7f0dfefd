/*
 * Binds a list of Video entities into grid cells and builds that list from server JSON. Rows come
 * from the "videos" array of a result set and are converted by VideoHelper together with the
 * current data list; later polling updates are merged into the same list, limited to the types
 * that applicableUpdates returns. Each cell stores its Video under the R.id.video tag, so onClick
 * can read it back through ThumbnailHelper and open that video's info screen.
 */
package com.quavilin.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Video;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.VideoHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;

public abstract class VideoGridAdapter extends BaseGridAdapter<Video> implements View.OnClickListener {
	protected final ImageLoader imageLoader = ImageLoader.getInstance();

	public VideoGridAdapter(final Context context) {
		super(context);
	}

	@Override
	protected final String getResultSetListName() {
		return "videos";
	}

	@Override
	protected final List<Video> toList(final JSONArray arr) {
		return VideoHelper.toAdapterList(arr, data);
	}

	@SuppressLint("InflateParams")
	@Override
	protected View doGetView(final int position, final View convertView, final ViewGroup parent) {
		final View row;

		if (convertView == null) {
			// The parent is passed so the layout params resolve, but attachToRoot is false because
			// the grid attaches the returned cell itself.
			row = inflater.inflate(R.layout.video_thumbnail_cell, parent, false);
		} else {
			row = convertView;
		}

		final Video video = getItem(position);
		row.setTag(R.id.video, video);
		final ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		// The image request is queued on the thumbnail's UI message queue instead of running
		// during getView; video and thumbnail are final locals so the Runnable can capture them.
		thumbnail.post(new Runnable() {
			@Override
			public final void run() {
				imageLoader.displayImage(video.getThumbnail(), thumbnail);
			}
		});
		((TextView) row.findViewById(R.id.duration)).setText(video.getDuration());

		// Cells in the last column get the left padding on their right side as well
		if ((position + 1) % getColumns() == 0) {
			// With 3 columns, positions 2, 5 and 8 pass (position + 1) % 3 == 0, so those cells
			// get equal left and right padding.
			row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingLeft(), row.getPaddingBottom());
		}
		row.setOnClickListener(this);

		return row;
	}

	/**
	 * Subclasses can override this to change which update types doApplyUpdates merges into the
	 * data list.
	 */
	protected String[] applicableUpdates() {
		return VideoHelper.DEFAULT_UPDATE_TYPES;
	}

	@Override
	protected final boolean doApplyUpdates(final JSONArray json) {
		return VideoHelper.applyPollingUpdates(json, data, applicableUpdates());
	}

	@Override
	protected final Parcelable.Creator<Video> getCreator() {
		return Video.CREATOR;
	}

	@Override
	public void onClick(final View v) {
		final Video video = ThumbnailHelper.getEntityFromView(v, R.id.video);

		// Only a view with id R.id.row is handled here; any other view wired to this listener
		// throws UnsupportedOperationException.
		switch (v.getId()) {
			case R.id.row:
				NavigateTo.videoInfo(context, video);
				break;
			default:
				throw new UnsupportedOperationException("Listener for " + v + " is not set");
		}
	}
}

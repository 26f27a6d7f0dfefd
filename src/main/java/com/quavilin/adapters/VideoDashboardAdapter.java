/*
 * Dashboard list of videos laid out as one large first row, then rows of two thumbnails, then a
 * footer with a more button. getView picks the layout from getItemViewType and maps each row to
 * data indices. A thumbnail click goes to NavigateTo.videoInfo with a copy of the whole list; the
 * more button starts loadMoreActivity with up to the first twelve videos. Polling updates go
 * through VideoHelper with the adapter's filters, and the list is sorted again after each update
 * when a comparator is set.
 */
package com.quavilin.adapters;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Video;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.VideoHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

public class VideoDashboardAdapter extends BaseListAdapter<Video> implements View.OnClickListener {

	private String title;
	private String[] filters;
	private Class<?> loadMoreActivity;
	private Comparator<? super Video> comparator;

	protected VideoDashboardAdapter() {
		super(null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int viewType = getItemViewType(position);

		View view = convertView;

		int createPosition;

		switch (viewType) {

			case 0:
				if (view == null) {

					view = inflater.inflate(R.layout.dashboard_video_first_row, parent, false);
				}

				Video video = getItem(position);
				// The first row always shows the video at index 0 alone, filled by
				// ThumbnailHelper.initVideoItemView.
				ThumbnailHelper.initVideoItemView(view, video);
				view.setOnClickListener(this);

				break;

			case 1:
				if (view == null) {

					view = inflater.inflate(R.layout.dashboard_video_row, parent, false);
				}

				// every row after the first one shows two videos
				createPosition = position * 2 - 1;

				// Row 1 shows indices 1 and 2, row 2 shows 3 and 4, and so on, because index 0
				// sits alone in the first row.
				ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail1);
				View clickableArea = view.findViewById(R.id.clickable_area);
				video = getItem(createPosition);
				clickableArea.setTag(R.id.tag_video, video);
				ImageLoader.getInstance().displayImage(video.getThumbnail(), thumbnail);
				clickableArea.setOnClickListener(this);

				thumbnail = (ImageView) view.findViewById(R.id.thumbnail2);
				clickableArea = view.findViewById(R.id.clickable_area2);
				// With an even count the last row has one video. For 4 videos, row 2 holds index 3
				// and the second slot is made invisible, keeping its space.
				if (createPosition + 1 < data.size()) {

					video = getItem(createPosition + 1);
					clickableArea.setTag(R.id.tag_video, video);
					ImageLoader.getInstance().displayImage(video.getThumbnail(), thumbnail);
					clickableArea.setOnClickListener(this);
					clickableArea.setVisibility(View.VISIBLE);
				}
				else {

					clickableArea.setVisibility(View.INVISIBLE);
				}
				break;

			case 2:
				if (view == null) {

					view = inflater.inflate(R.layout.dashboard_video_footer, parent, false);
				}

				// The footer is always the last row, after every video row.
				view.findViewById(R.id.more_button).setOnClickListener(this);
				break;

			default:
				throw new IllegalArgumentException("Unknown view type " + viewType);
		}
		return view;
	}

	@Override
	public int getCount() {

		// data.size() / 2 is integer division, plus one for the first row and one for the footer.
		// 5 videos give 2 + 2 = 4 rows: first row, indices 1-2, indices 3-4, footer. 4 videos also
		// give 4 rows, with the last video row half full. 1 video gives 2 rows, and an empty list
		// gives 0, so no footer shows.
		return data.size() == 0 ? 0 : (int) Math.round(Math.floor(data.size() / 2) + 2);
	}

	@Override
	protected final Parcelable.Creator<Video> getCreator() {
		return Video.CREATOR;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {

		// Any non-empty list has at least two rows, so position 0 and the footer position never
		// coincide.
		if (position == 0) {

			return 0;
		}
		else if (position == getCount() - 1) {

			return 2;
		}

		return 1;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.clickable_area:
			case R.id.clickable_area2:
			case R.id.clickable_area3:
				Video item = ThumbnailHelper.getEntityFromView(v, R.id.tag_video);

				// The list passed on is a new ArrayList copied from data, and the more intent is
				// built as well so the next screen can offer the same action.
				NavigateTo.videoInfo(context, new ArrayList<Video>(data), item.getId(), title, getMoreIntent(), false);
				break;

			case R.id.more_button:
				context.startActivity(getMoreIntent());

			default:
				;
		}
	}

	private Intent getMoreIntent() {

		Intent intent = new Intent(context, loadMoreActivity);
		// At most 12 videos are passed: 20 loaded give the first 12, and 5 give all 5.
		intent.putParcelableArrayListExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA", new ArrayList<Video>(data.subList(0, Math.min(data.size(), 12))));
		return intent;
	}

	@Override
	protected final boolean doApplyUpdates(JSONArray updates) {

		// Updates are filtered by the adapter's filters before VideoHelper applies them to data.
		return VideoHelper.applyPollingUpdates(updates, data, filters);
	}

	@Override
	protected final void postUpdate() {

		// Without a comparator the list keeps the order it had after the update.
		if (comparator != null)
			Collections.sort(data, comparator);
	}
}

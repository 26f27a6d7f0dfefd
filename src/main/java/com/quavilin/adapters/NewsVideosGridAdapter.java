/*
 * Pages news videos from "video/news" into a grid, using the until value and a column-based limit;
 * unlike the other feeds, it sends no user UUID. doGetView binds each video's thumbnail, duration
 * and title, and tags the row with the video so a click handler can find it later. An empty
 * update-type list means polling updates name no types for this feed.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.R;
import com.quavilin.entities.Video;

public class NewsVideosGridAdapter extends VideoGridAdapter {
	
	public NewsVideosGridAdapter(Context context) {
		super(context);
	}

    @Override
    protected Object[] getParams() {
        return new Object[]{"video/news", "GET", 
            "limit", getLimitByColumns(getColumns() * 24), 
            "until", getUntilValue()};
    }

	@Override
	protected final View doGetView(int position, View view, ViewGroup container) {
		if (view == null) {
			view = inflater.inflate(R.layout.video_grid_item, container, false);
		}

		final Video video = getItem(position);
		final ImageView imageView = (ImageView) view.findViewById(R.id.imageThumbnail);
		// Stores the video under R.id.video so the click listener, which is this adapter, can
		// recover which video was tapped.
		view.setTag(R.id.video, video);
		// Posting queues the image load on the ImageView's message queue instead of running it
		// inside getView.
		imageView.post(new Runnable() {
			@Override
			public final void run() {
				imageLoader.displayImage(video.getThumbnail(), imageView);
			}
		});

		((TextView)view.findViewById(R.id.video_length)).setText(video.getDuration());
		((TextView) view.findViewById(R.id.item_title)).setText(video.getTitle());

		// Matches the last item in each row: with 3 columns, that is positions 2, 5, 8 and so on.
		// Its right padding is set equal to its left padding.
		if ((position + 1) % getColumns() == 0) {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingLeft(), view.getPaddingBottom());
		}
		
		view.setOnClickListener(this);

		return view;
	}

    @Override
    protected String[] applicableUpdates() {
        // An empty array means no update type applies to this feed.
        return new String[0];
    }
    
    /*
	 * ================= Parcelable Section ==================
	 */
	public static Parcelable.Creator<NewsVideosGridAdapter> CREATOR
			= new Parcelable.Creator<NewsVideosGridAdapter>() {
		@Override
		public final NewsVideosGridAdapter createFromParcel(Parcel parcel) {
			NewsVideosGridAdapter adapter = new NewsVideosGridAdapter(null);
			BaseLoadingListAdapter.initFromParcel(adapter, parcel);
			return adapter;
		}

		@Override
		public final NewsVideosGridAdapter[] newArray(int size) {
			return new NewsVideosGridAdapter[size];
		}
	};
    
}

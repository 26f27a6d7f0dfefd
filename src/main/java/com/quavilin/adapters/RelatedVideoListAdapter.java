/*
 * Shows videos related to one video as a list with a header, full-width video rows and a "more"
 * footer, whose layout is chosen by the VideoListAdapter callbacks overridden here. Tapping a row
 * logs a "watch"/"related" analytics event and opens video info over a copy of all loaded videos.
 * Tapping "show more" opens RelatedVideosActivity with those videos and the source video. Row
 * timestamps shift each video's time by timeDiff, which callers set through setTimeDiff.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavilin.Quavilin;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.activities.RelatedVideosActivity;
import com.quavilin.entities.Video;
import com.quavilin.utils.StringsUtil;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RelatedVideoListAdapter extends VideoListAdapter implements View.OnClickListener {

	/**
	 * An offset passed to Video.getTime when rendering relative timestamps; it is 0 until
	 * setTimeDiff is called.
	 */
	private long timeDiff;
	/**
	 * The video these results relate to; it is passed to RelatedVideosActivity when "show more" is
	 * tapped.
	 */
	private Video video;
    
    private final ImageLoader imageLoader;

	public RelatedVideoListAdapter(Context context, Video video) {
		super(context);
        this.video = video;
        imageLoader = ImageLoader.getInstance();
	}

	public final void setTimeDiff(long timeDiff) {
		this.timeDiff = timeDiff;
	}

	public final void setVideo(Video video) {
		this.video = video;
	}

    @Override
	protected final boolean hasTitle() {
		return true;
	}

    @Override
	protected final View getTitleView(View view, ViewGroup container) {
		return view == null ? inflater.inflate(R.layout.included_related_videos_header, container, false) : view;
	}

    @Override
	protected final View getRowView(int position, View view, ViewGroup container) {
		if (view == null) {
			view = inflater.inflate(R.layout.video_list_item_full, container, false);
		}

        // This local variable is the row's own video and shadows the field holding the source
        // video.
        final Video video = getItem(position);
        VideoRowViewHolder holder = VideoRowViewHolder.get(view);
		imageLoader.displayImage(video.getThumbnail(), holder.thumbnail);

		// A video without a title has its title view hidden, so a recycled row never shows the
		// previous video's title.
		if (video.hasTitle()) {
            holder.title.setText(video.getTitle());
            holder.title.setVisibility(View.VISIBLE);
		} else {
            holder.title.setVisibility(View.GONE);
		}

        holder.author.setText(video.getAuthor());
        holder.timestamp.setText(StringsUtil.getRelativeTimestamp(video.getTime(timeDiff), System.currentTimeMillis(), context));
        holder.position.setVisibility(View.GONE);

		view.setOnClickListener(this);
		// The tag lets onClick look up the tapped video with ThumbnailHelper.getEntityFromView.
		view.setTag(R.id.model_object, video);

		return view;
	}

    @Override
	protected final View getMoreView(View view, ViewGroup container) {
		if (view == null) {
			view = inflater.inflate(R.layout.related_more, container, false);
		}

		view.setOnClickListener(this);

		return view;
	}

    @Override
	public void onClick(View view) {
        switch (view.getId()) {
		case R.id.video_list_item:
			EasyTracker.getInstance(context).send(MapBuilder.createEvent(Quavilin.TrackingEventCategory.VIDEO.toString(), Quavilin.TrackingEventAction.WATCH.toString(), "related", 0L).build());
			// Passes a copy of the whole list plus the tapped video's id, so the destination
			// receives every loaded video along with which one was chosen.
			NavigateTo.videoInfo(context, new ArrayList<Video>(data), ((Video) ThumbnailHelper.getEntityFromView(view, R.id.model_object)).getId(), false);
			break;
            
		case R.id.show_more:
			// Sends every loaded related video and the source video, so the activity can show them
			// without reloading.
			Intent intent = new Intent(context, RelatedVideosActivity.class).putParcelableArrayListExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA", new ArrayList<Video>(data)).putExtra("com.quavilin.related_activity.VIDEO", video);
			context.startActivity(intent);
			break;
            
		default:
			break;
		}
	}

}

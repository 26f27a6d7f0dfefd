/*
 * Shows a playlist of videos inside an activity, with optional title and "more videos" rows, and
 * can be collapsed so that it shows nothing. Tapping a row opens that video's info with a copy of
 * the whole playlist, and tapping the more row starts moreIntent; both then finish the current
 * activity, which is why the context has to be an Activity. writeToParcel stores this class's
 * state after the base state, and CREATOR reads it back in the same order.
 */
package com.quavilin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Video;
import com.quavilin.utils.StringsUtil;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class VideoPlaylistAdapter extends VideoListAdapter implements View.OnClickListener {
	/**
	 * The adapter starts collapsed, so getCount reports 0 until setCollapsed(false) is called.
	 */
	private boolean collapsed = true;
	private final ImageLoader imageLoader;
	private String title;
	/**
	 * This offset is passed to Video.getTime before the relative timestamp is worked out against
	 * the current clock.
	 */
	private long timeDiff;
	private Intent moreIntent;
	private Video currentVideo;

	public VideoPlaylistAdapter(final Activity context, final String title, final Intent moreIntent) {
		super(context);
		imageLoader = ImageLoader.getInstance();
		this.title = title;
		this.moreIntent = moreIntent;
		// The more row exists only when an intent was supplied.
		hasMore(moreIntent != null);
	}

	@Override
	public final void setContext(final Context context) {
		// onClick casts the context to Activity in order to finish it, so any other context is
		// rejected here.
		if (context instanceof Activity) {
			super.setContext(context);
		} else {
			throw new IllegalArgumentException("You should pass context of class Activity");
		}
	}

	public final void setCollapsed(final boolean collapsed) {
		this.collapsed = collapsed;
		// The list has to be notified because getCount changes with this flag.
		notifyDataSetChanged();
	}

	public final void setTimeDiff(final long timeDiff) {
		// The list is not notified; the new offset shows up the next time a row is bound, and
		// setCurrentVideo below works the same way.
		this.timeDiff = timeDiff;
	}

	public final void setCurrentVideo(final Video currentVideo) {
		this.currentVideo = currentVideo;
	}

	@Override
	public int getCount() {
		// When expanded, the parent count already includes the title and more rows.
		return collapsed ? 0 : super.getCount();
	}

	@Override
	protected final boolean hasTitle() {
		return title != null;
	}

	@Override
	protected final View getTitleView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.playlist_title_cell, parent, false);
		}

		((TextView) convertView).setText(title);
		return convertView;
	}

	@Override
	protected final View getRowView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.playlist_video_cell, parent, false);
		}

		// position is already a data index, because VideoListAdapter.getView shifted it past the
		// title row.
		final Video video = getItem(position);
		final VideoRowViewHolder holder = VideoRowViewHolder.get(convertView);
		imageLoader.displayImage(video.getThumbnail(), holder.thumbnail);

		if (video.hasTitle()) {
			holder.title.setText(video.getTitle());
			holder.title.setVisibility(View.VISIBLE);
		} else {
			holder.title.setVisibility(View.GONE);
		}
		holder.author.setText(video.getAuthor());
		holder.timestamp.setText(StringsUtil.getRelativeTimestamp(video.getTime(timeDiff), System.currentTimeMillis(),
				context));
		// Numbering is one-based, so data index 0 shows "1.".
		holder.position.setText((position + 1) + ".");

		// Only the row equal to currentVideo gets the blue shade; every other row is set back to
		// white, because a recycled view may still carry the highlight.
		if (video.equals(currentVideo)) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.ll_blue_shade6));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
		}

		convertView.setOnClickListener(this);
		// This tag is what onClick reads through ThumbnailHelper under R.id.playlistVideo.
		convertView.setTag(R.id.playlistVideo, video);
		return convertView;
	}

	@Override
	protected final View getMoreView(View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.playlist_more_videos_cell, parent, false);
		}

		convertView.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.row:
				final Video video = ThumbnailHelper.getEntityFromView(v, R.id.playlistVideo);
				// The navigation gets a new list holding the current items, not the adapter's own
				// list.
				final ArrayList<Video> newPlaylist = new ArrayList<Video>(data);
				NavigateTo.videoInfo(context, newPlaylist, video.getId(), false);
				((Activity) context).finish();
				break;
			case R.id.more:
				context.startActivity(moreIntent);
				((Activity) context).finish();
				break;
		}
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// The write order here must match the read order in createFromParcel: collapsed, timeDiff,
		// currentVideo, title, moreIntent.
		dest.writeInt(collapsed ? 1 : 0);
		dest.writeLong(timeDiff);
		dest.writeParcelable(currentVideo, flags);
		dest.writeString(title);
		dest.writeParcelable(moreIntent, flags);
	}

	public static final Parcelable.Creator<VideoPlaylistAdapter> CREATOR = new Parcelable.Creator<VideoPlaylistAdapter>() {
		@Override
		public VideoPlaylistAdapter createFromParcel(final Parcel p) {
			// Built with nulls, then initFromParcel restores the base state before the fields
			// below are read in write order.
			final VideoPlaylistAdapter instance = new VideoPlaylistAdapter(null, null, null);
			BaseListAdapter.initFromParcel(instance, p);
			instance.collapsed = p.readInt() == 1;
			instance.timeDiff = p.readLong();
			instance.currentVideo = p.readParcelable(getClass().getClassLoader());
			instance.title = p.readString();
			instance.moreIntent = p.readParcelable(getClass().getClassLoader());
			// hasMore is not written to the parcel, so it is rebuilt from whether an intent came
			// back.
			instance.hasMore(instance.moreIntent != null);
			return instance;
		}

		@Override
		public VideoPlaylistAdapter[] newArray(final int size) {
			return new VideoPlaylistAdapter[size];
		}
	};
}

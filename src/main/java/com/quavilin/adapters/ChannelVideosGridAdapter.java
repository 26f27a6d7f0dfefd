/*
 * A grid of one channel's videos. The channel's front video is kept out of the grid and held apart
 * as the cover video. Pages come from "video/channel.json" sized to whole rows of the grid.
 * Clicking a grid video opens the info screen with the cover first, then all grid videos, and the
 * current activity's intent. The channel and cover are written to the parcel after the superclass
 * state, and CREATOR reads them back after the loading-list state.
 */
package com.quavilin.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Video;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChannelVideosGridAdapter extends VideoGridAdapter {

    public static final Creator<ChannelVideosGridAdapter> CREATOR =
            new Creator<ChannelVideosGridAdapter>() {

                @Override
                public ChannelVideosGridAdapter createFromParcel(Parcel in) {

                    // Built with null context and channel. Both fields are filled from the parcel
                    // after the list state.
                    ChannelVideosGridAdapter adapter = new ChannelVideosGridAdapter(null, null);
                    BaseLoadingListAdapter.initFromParcel(adapter, in);
                    adapter.channel = in.readParcelable(getClass().getClassLoader());
                    adapter.coverVideo = in.readParcelable(getClass().getClassLoader());
                    return adapter;
                }

                @Override
                public ChannelVideosGridAdapter[] newArray(final int size) {
                    return new ChannelVideosGridAdapter[size];
                }
            };

    private Channel channel;
    private Video coverVideo;

    public ChannelVideosGridAdapter(Activity context, Channel channel) {
        super(context);
        this.channel = channel;
    }

    public final void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public final void setContext(final Context context) {

        // A null context is allowed for parcel restores. Any other non-Activity context is
        // rejected because onClick casts the context to Activity.
        if (context != null && !(context instanceof Activity)) {
            throw new IllegalArgumentException("Activity is required");
        }

        super.setContext(context);
    }

    @Override
    protected final Object[] getParams() {
        // Asks for 8 rows' worth, rounded so the grid fills whole rows. With 3 columns and 10
        // items held, 24 becomes 26, and 10+26 fills 12 rows.
        return new Object[]{"video/channel.json", "GET", "until", getUntilValue(),
                "uuid", UserUtil.getUUID(), "channel_id", channel.getId(), "limit",
                getLimitByColumns(getColumns() * 8)
        };
    }

    @Override
    public final boolean add(Collection<Video> elements) {

        // The front video is taken out of the incoming batch before it reaches the grid, and is
        // kept as coverVideo. The collection must allow removal.
        Iterables.removeIf(elements, new Predicate<Video>() {
            @Override
            public boolean apply(Video input) {
                if (input.getId() == channel.getFront()) {
                    coverVideo = input;
                    return true;
                }
                return false;
            }
        });

        return super.add(elements);
    }

    public final Video getCoverVideo() {
        return coverVideo;
    }

    @Override
    protected final View doGetView(final int position, View view, final ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.grid_channel_video_with_title, null);
        }

        Video video = getItem(position);
        rowView.setTag(R.id.video_on_page_id, video);
        imageLoader.displayImage(video.getThumbnail(), (ImageView) rowView.findViewById(R.id.grid_item_video_thumbnail));

        TextView title = (TextView) rowView.findViewById(R.id.grid_item_video_title);
        String titleText = video.getTitle();
        // Hidden when empty or null, so the cell does not keep blank title space.
        if (titleText == null || titleText.isEmpty()) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(titleText);
        }

        // Only the last column's right padding is set, made equal to its left padding.
        if ((position + 1) % getColumns() == 0) {
            rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(),
                    rowView.getPaddingLeft(), rowView.getPaddingBottom());
        }

        rowView.setOnClickListener(this);

        return rowView;
    }

    @Override
    public void onClick(final View v) {

        // Reads the video stored under the tag set in doGetView.
        final Video video = ThumbnailHelper.getEntityFromView(v, R.id.video_on_page_id);

        switch (v.getId()) {
            case R.id.grid_channel_video_item:
                // One extra slot for the cover video, which goes first so it leads the list passed
                // on.
                ArrayList<Video> newVideosList = new ArrayList<>(data.size() + 1);
                if (coverVideo != null) {
                    newVideosList.add(coverVideo);
                }
                newVideosList.addAll(data);
                NavigateTo.videoInfo(context, newVideosList,
                        video.getId(), channel.getTitle(), ((Activity) context).getIntent(), false);
                break;
            default:
                // Clicks on any other view id fall through to VideoGridAdapter's handling.
                super.onClick(v);
                break;
        }
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);

        // Written after the superclass state, in the same order CREATOR reads channel and then
        // coverVideo.
        parcel.writeParcelable(channel, flags);
        parcel.writeParcelable(coverVideo, flags);
    }
}

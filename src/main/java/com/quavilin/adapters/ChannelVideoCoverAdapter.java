/*
 * Shows a channel's videos as thumbnails and marks the one that is the channel's front video. The
 * adapter starts with the videos it is given. For a channel with id 0 it treats that list as
 * complete and never loads. Otherwise, showing the loading row fetches more from
 * "video/channel.json". The channel is written to the parcel before the list state, and CREATOR
 * reads it back in that order.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavilin.R;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Video;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.UserUtil;
import com.quavilin.utils.VideoHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class ChannelVideoCoverAdapter extends BaseLoadingListAdapter<Video> {

    public static final Creator<ChannelVideoCoverAdapter> CREATOR =
            new Creator<ChannelVideoCoverAdapter>() {

                @Override
                public ChannelVideoCoverAdapter createFromParcel(final Parcel in) {

                    // The list starts empty here because the videos come from the parcel in
                    // initFromParcel. The context is null until setContext.
                    ChannelVideoCoverAdapter result = new ChannelVideoCoverAdapter(null,
                            Collections.<Video>emptyList(), in.<Channel>readParcelable(this.getClass().getClassLoader()));
                    // Resolves to the loading adapter's initFromParcel, which restores the list,
                    // paging flags, time offset and page.
                    initFromParcel(result, in);

                    return result;
                }

                @Override
                public ChannelVideoCoverAdapter[] newArray(final int size) {
                    return new ChannelVideoCoverAdapter[size];
                }
            };

    /**
     * The channel is dereferenced in the constructor, getView and getParams, so it must not be
     * null.
     */
    private final ImageLoader imageLoader;
    private Channel channel;

    public ChannelVideoCoverAdapter(Context context, List<Video> videos, Channel channel) {
        super(context);
        this.channel = channel;
        this.imageLoader = ImageLoader.getInstance();
        data.addAll(videos);
        // Id 0 turns off paging and marks the data as loaded, so getCount shows exactly the given
        // videos with no loading row.
        if (channel.getId() == 0) {
            setDynamicLoading(false);
            initialDataLoaded = true;
        }
    }

    public final void setChannel(Channel channel) {
        // Redraws so the front marker follows the new channel's front id.
        this.channel = channel;
        notifyDataSetChanged();
    }

    /**
     * Sets the channel's front video
     *
     * @param front     the new channel's front video id
     * @param thumbnail the new channel's front video thumbnail
     */
    public final void setFront(int front, String thumbnail) {
        // Changes the held channel object itself, so anyone else holding it sees the new front and
        // thumbnail.
        channel.setFront(front);
        channel.setThumbnail(thumbnail);
        this.notifyDataSetChanged();
    }

    public final void updateVideos(List<Video> newVideos, List<Video> deletedVideos) {
        //removing duplicates
        data.addAll(EntitiesFactory.filterExisting(newVideos, data));

        // There is no notifyDataSetChanged here, so the view shows these changes only after the
        // next notify.
        data.removeAll(deletedVideos);
    }

    @Override
    protected final boolean doApplyUpdates(final JSONArray updateInfo) {
        return false;
    }

    @Override
    protected final Creator<Video> getCreator() {
        return Video.CREATOR;
    }

    // ---------------- private part of work with views ----------------

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        final View rowView;
        if (isLoadingIndicator(position)) {
            // Runs only for a channel with a non-zero id, since otherwise no loading row is
            // counted.
            if (!isDataLoading.get()) {
                loadMore();
            }
            rowView = inflater.inflate(R.layout.loading_more, parent, false);
        } else {
            rowView = view != null ? view : inflater.inflate(R.layout.grid_channel_video, parent, false);

            Video video = getItem(position);
            imageLoader.displayImage(video.getThumbnail(),
                    (ImageView) rowView.findViewById(R.id.grid_item_video_thumbnail));

            // The marker is set on every bind, so a recycled view never keeps a stale front
            // marker.
            rowView.findViewById(R.id.grid_item_channel_video_front).setVisibility(video.getId() == channel.getFront() ? View.VISIBLE : View.GONE);
        }

        return rowView;
    }

    @Override
    protected final Object[] getParams() {
        return new Object[]{"video/channel.json", "GET", "until", getUntilValue(), "uuid", UserUtil.getUUID(), "channel_id", channel.getId()};
    }

    @Override
    protected final String getResultSetListName() {
        return "videos";
    }

    // ---------------------------- to be implemented by individual adapters -------------------------

    @Override
    protected final List<Video> toList(final JSONArray jsonArray) {
        return VideoHelper.toAdapterList(jsonArray, data);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // Written before the superclass state, since CREATOR reads the channel first.
        out.writeParcelable(channel, flags);

        super.writeToParcel(out, flags);
    }
}

/*
 * Lets the user pick a channel's cover from a grid of its videos and shows the chosen thumbnail in
 * a large image. After recreation the adapter comes from saved state; otherwise it is built from
 * the video list and channel in the arguments. A tap makes that video the front, and a long press
 * opens its info. updateCover keeps the adapter's front and the displayed image in step. The host
 * calls updateVideos to apply added and removed videos, and the view switches to an empty message
 * when none remain.
 */
package com.quavilin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.adapters.ChannelVideoCoverAdapter;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Video;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ChannelCoverFragment extends QuavilinFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ChannelVideoCoverAdapter adapter;
    private ImageView cover;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.channel_edit_cover, container, false);

        cover = (ImageView) root.findViewById(R.id.ivCover);

        Channel channel = getArguments().getParcelable("EXTRA_CHANNEL");

        if (savedInstanceState != null) {
            // The parcelled adapter brings back the earlier video list and front; the context is
            // set again for the new activity.
            adapter = savedInstanceState.getParcelable("com.quavilin.channel_cover.ADAPTER");
            adapter.setContext(getActivity());
        } else {
            List<Video> videos = getArguments().getParcelableArrayList("com.quavilin.channel_edit.VIDEOS");
            adapter = new ChannelVideoCoverAdapter(getActivity(), videos, channel);
        }

        // Runs on every creation, restored or not, with the thumbnail and front id of the channel
        // from the arguments.
        updateCover(channel.getThumbnail(), channel.getFront());

        GridView gridView = RenderUtil.getView(root, R.id.grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        return root;
    }

    public final void setChannel(Channel channel) {
        adapter.setChannel(channel);
    }

    /**
     * Needs onCreateView to have run, since adapter and root are set there.
     */
    public final void updateVideos(List<Video> added, List<Video> removed) {
        adapter.updateVideos(added, removed);

        // With no videos, the progress and cover views are hidden and the empty text is shown;
        // otherwise the reverse.
        if (adapter.isEmpty()) {
            RenderUtil.gone(root, R.id.progress, R.id.ivCover);
            RenderUtil.show(root, R.id.tvEmpty);
        } else {
            RenderUtil.show(root, R.id.progress, R.id.ivCover);
            RenderUtil.gone(root, R.id.tvEmpty);

            // When exactly one video is left, for example after removing all others, it becomes
            // the cover automatically. With two or more, the front is left as it is.
            if (adapter.getCount() == 1) {
                Video video = adapter.getItem(0);
                updateCover(video.getThumbnail(), video.getId());
            }
        }
    }

    /**
     * Here front is a video id and coverUrl is its thumbnail URL. The adapter is updated before the
     * image is shown.
     */
    private void updateCover(String coverUrl, int front) {
        // The adapter learns the new front before the image loader starts showing its thumbnail.
        adapter.setFront(front, coverUrl);
        ImageLoader.getInstance().displayImage(coverUrl, cover, ThumbnailHelper.VIDEO_DISPLAY_WITH_MOCK);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Video item = adapter.getItem(position);
        updateCover(item.getThumbnail(), item.getId());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Video item = adapter.getItem(position);
        NavigateTo.videoInfo(getActivity(), item);
        // Returning true consumes the long press, so no item click is delivered for it.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView, so the chosen front and changed video list survive
        // recreation.
        outState.putParcelable("com.quavilin.channel_cover.ADAPTER", adapter);
    }

}

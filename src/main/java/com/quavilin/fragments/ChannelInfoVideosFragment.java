/*
 * Shows a channel's header card and its videos, laid out as list rows by wrapping a grid adapter
 * in a list adapter. The adapter loads videos and reports through AdapterCallbacks, attached while
 * resumed, to switch between loading, list and error views. The cover video is kept apart: it is
 * taken from the adapter after a load, and getVideos merges it back with the rest, sorted, for
 * Play all. A memory trim while not resumed drops the data and cover, and the next onResume
 * reloads them.
 */
package com.quavilin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.adapters.BaseLoadingListAdapter;
import com.quavilin.adapters.ChannelVideosGridAdapter;
import com.quavilin.adapters.GridToListAdapterWrapper;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Video;
import com.quavilin.utils.RenderUtil;
import com.quavilin.utils.VideoHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelInfoVideosFragment extends QuavilinFragment implements View.OnClickListener, BaseLoadingListAdapter.AdapterCallbacks {

    private static final String TAG = ChannelInfoVideosFragment.class.getSimpleName();

    private ChannelVideosGridAdapter videosAdapter;
    private View root;
    private Channel channel;
    /**
     * Set when onTrimMemory cleared the data; saved with the state, so a trim before recreation
     * still causes a reload in onResume.
     */
    private boolean trimmed;
    /**
     * Held apart from the adapter's data. It stays null until a load completes, and becomes null
     * again after a reload or a trim.
     */
    private Video coverVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        channel = getArguments().getParcelable("EXTRA_CHANNEL");
        if (channel == null) {
            throw new IllegalArgumentException("Channel should be set via extra EXTRA_CHANNEL");
        }

        root = inflater.inflate(R.layout.channel_info, container, false);

        ListView listView = (ListView) root.findViewById(R.id.videos);
        listView.addHeaderView(inflater.inflate(R.layout.include_channel_info_card_header, listView, false));

        if (savedInstanceState != null) {
            videosAdapter = savedInstanceState.getParcelable("com.quavilin.channel_info.ADAPTER");
            videosAdapter.setContext(getActivity());
            coverVideo = savedInstanceState.getParcelable("com.quavilin.channel_info.COVER");
            trimmed = savedInstanceState.getBoolean("com.quavilin.channel_info.TRIMMED");

            // The restored adapter already holds its videos, so the completed state is shown at
            // once.
            onLoadComplete();
        } else {
            videosAdapter = new ChannelVideosGridAdapter(getActivity(), channel);
            // Set here as well as in onResume, so the first loadMore's start and completion reach
            // this fragment.
            videosAdapter.setCallbacks(this);
            videosAdapter.loadMore();
        }

        // The integer resource gives the number of videos per row passed to the wrapper.
        listView.setAdapter(new GridToListAdapterWrapper(videosAdapter, getResources().getInteger(R.integer.channel_videos_in_row)));

        // Called only after root exists, so the header card is filled and the adapter gets the
        // channel.
        setChannel(channel);

        root.findViewById(R.id.retry).setOnClickListener(this);
        root.findViewById(R.id.playAll).setOnClickListener(this);

        return root;
    }

    @Override
    public final void onLoadStart() {
        // The loading view replaces only an empty list; loading further pages leaves the shown
        // rows in place.
        if (videosAdapter.isEmpty()) {
            RenderUtil.gone(root, R.id.videos, R.id.error);
            RenderUtil.show(root, R.id.loading, R.id.video_wrapper);
        }
    }

    @Override
    public final void onLoadComplete() {
        RenderUtil.gone(root, R.id.loading);
        RenderUtil.show(root, R.id.videos);

        if (coverVideo == null) {
            // cover is unset after the first load or a memory trim
            coverVideo = videosAdapter.getCoverVideo();
        }
    }

    @Override
    public final void onLoadError() {
        // An error with videos already shown changes nothing; only an empty list switches to the
        // error panel.
        if (videosAdapter.isEmpty()) {
            RenderUtil.show(root, R.id.loading, R.id.error);
            RenderUtil.gone(root, R.id.videos, R.id.video_wrapper);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Callbacks are cleared before the adapter is saved; onResume sets them again.
        videosAdapter.setCallbacks(null);

        outState.putParcelable("com.quavilin.channel_info.ADAPTER", videosAdapter);
        outState.putParcelable("com.quavilin.channel_info.COVER", coverVideo);
        outState.putBoolean("com.quavilin.channel_info.TRIMMED", trimmed);
    }

    @Override
    public void onResume() {
        super.onResume();

        videosAdapter.setCallbacks(this);

        // The trim emptied the adapter while paused, so it fetches its videos again now that
        // callbacks are attached.
        if (trimmed) {
            videosAdapter.reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        videosAdapter.setCallbacks(null);
    }

    public final void setChannel(Channel channel) {
        this.channel = channel;

        // Before onCreateView only the field changes; onCreateView then calls this again with it.
        if (root != null) {
            // The grid tells the cover from the other videos by this channel's front.
            videosAdapter.setChannel(channel);
            new RenderUtil.Builder(root)
                    .add(R.id.tvTitle, channel.getTitle())
                    .add(R.id.tvDescription, channel.getDescription())
                    .add(R.id.ivThumbnail, channel.getThumbnail())
                    .add(R.id.ivAvatar, channel.getAvatar())
                    .render();
        }
    }

    public final void reloadVideos() {
        // the cover is taken again from the reloaded videos
        coverVideo = null;
        videosAdapter.reload();
    }

    public final ArrayList<Video> getVideos() {
        // The extra slot is for the cover video.
        ArrayList<Video> videos = new ArrayList<>(videosAdapter.getData().size() + 1);
        if (coverVideo != null) {
            videos.add(coverVideo);
        }
        videos.addAll(videosAdapter.getData());

        // Play all starts at index 0, the video that newToOldComparator places first.
        Collections.sort(videos, VideoHelper.newToOldComparator);

        return videos;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Data is dropped only when the fragment is not resumed, so a visible list never loses its
        // rows; otherwise the request is just logged.
        if (!isResumed()) {
            videosAdapter.clearData();
            coverVideo = null;
            trimmed = true;
        } else {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Unable to clear memory as fragment is visible");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                videosAdapter.reload();
                break;
            case R.id.playAll:
                ArrayList<Video> videos = getVideos();
                // With no videos loaded, Play all opens a single video: the stored cover, or one
                // built from the channel's front id, author, avatar, thumbnail and uuid with empty
                // text fields.
                if (videos.size() == 0) {
                    Video cover;
                    if (coverVideo == null) {
                        cover = new Video(channel.getFront(), 0L, channel.getAuthor(), channel.getAvatar(), "", "", channel.getThumbnail(), channel.getUuid(), false, "");
                    } else {
                        cover = coverVideo;
                    }
                    NavigateTo.videoInfo(getActivity(), cover, true);
                } else {
                    // Passes the whole sorted list, starting at the first video's id and titled
                    // with the channel name.
                    NavigateTo.videoInfo(getActivity(), videos, videos.get(0).getId(), channel.getTitle(), getActivity().getIntent(), true);
                }
                break;
            default:
                throw new IllegalArgumentException("Unable to handle click for view " + v);
        }
    }

}

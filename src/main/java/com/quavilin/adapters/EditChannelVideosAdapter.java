/*
 * Lets the user pick which videos belong to a channel, recording pending changes rather than
 * applying them: videos to add and to remove sit in two sparse arrays keyed by video id, which
 * callers read through the getters. A tap flips a video's in-channel flag and its pending entry,
 * and a long press opens the video's details.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Channel;
import com.quavilin.entities.Video;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserUtil;

public class EditChannelVideosAdapter extends VideoGridAdapter implements View.OnLongClickListener {

  private SparseArray<Video> videosToAdd = new SparseArray<Video>();
  private SparseArray<Video> videosToRemove = new SparseArray<Video>();
  private final Channel channel;

  public EditChannelVideosAdapter(Context context, Channel channel) {
    super(context);
    this.channel = channel;
  }

  @Override
  protected final Object[] getParams() {
    return new Object[] {
        "video/uuid.json", "GET",
        "until", getUntilValue(),
        "uuid", UserUtil.getUUID(),
        "channel_id", channel.getId()
    };
  }

  @Override
  public final View doGetView(int position, View view, ViewGroup parent) {
    if (view == null) {
      view = inflater.inflate(R.layout.grid_edit_channel_item, parent, false);
    }

    Video video = getItem(position);

    view.setTag(R.id.tag_key_entity, video);

    imageLoader.displayImage(video.getThumbnail(),
        (ImageView) view.findViewById(R.id.grid_item_img));

    // Selected when the video is in the channel and not pending removal, or pending addition; an
    // in-channel video tapped once sits in videosToRemove with its flag false, so it shows
    // unselected.
    boolean isSelected = video.isInChannel() && videosToRemove.indexOfKey(video.getId()) < 0 ||
        videosToAdd.indexOfKey(video.getId()) >= 0;

    view.setOnClickListener(this);
    view.setOnLongClickListener(this);
    view.findViewById(R.id.grid_edit_channel_item_container)
        .setVisibility(isSelected ? View.VISIBLE : View.GONE);

    return view;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  protected final String[] applicableUpdates() {
    return new String[] {
        "viewlike", "unlist", "updatevideo"
    };
  }

  public final SparseArray<Video> getVideosToAdd() {
    return videosToAdd;
  }

  public final SparseArray<Video> getVideosToRemove() {
    return videosToRemove;
  }

  @Override
  public boolean onLongClick(View v) {
    Video video = ThumbnailHelper.getEntityFromView(v, R.id.tag_key_entity);
    NavigateTo.videoInfo(context, video);
    // Returning true consumes the long press so no click follows it.
    return true;
  }

  @Override
  public void onClick(View v) {
    Video video = ThumbnailHelper.getEntityFromView(v, R.id.tag_key_entity);
    if (video.isInChannel()) {
      // The channel's front video can't be taken out; the toast is shown and nothing changes.
      if (channel.getFront() == video.getId()) {
        Toast.makeText(context, R.string.cannot_remove_front_video, Toast.LENGTH_LONG).show();
        return;
      }

      // Each id sits in at most one of the two arrays; a tap undoes a pending change, or else
      // records a new one.
      if (videosToAdd.indexOfKey(video.getId()) >= 0) {
        videosToAdd.remove(video.getId());
      } else {
        videosToRemove.put(video.getId(), video);
      }
    } else if (videosToRemove.indexOfKey(video.getId()) >= 0) {
      videosToRemove.remove(video.getId());
    } else {
      videosToAdd.put(video.getId(), video);
    }
    // The flag is flipped after the arrays so the checks above see the state from before the tap.
    video.setInChannel(!video.isInChannel());
    notifyDataSetChanged();
  }
}

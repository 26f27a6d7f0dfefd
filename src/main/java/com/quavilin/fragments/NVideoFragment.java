/*
 * Builds a row of video items from the video list in the fragment arguments, one inflated item per
 * video, each loading its thumbnail through the shared image loader. Each item carries its Video
 * as a view tag, and onClick reads that tag back to open the video's info screen.
 */
package com.quavilin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.entities.Video;
import com.quavilin.utils.ThumbnailHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NVideoFragment extends QuavilinFragment implements View.OnClickListener {
private final ImageLoader imageLoader;

  public NVideoFragment() {
    imageLoader = ImageLoader.getInstance();
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final List<Video> videos;
    final ViewGroup root;

    videos = getArguments().getParcelableArrayList("com.quavilin.SimpleFragmentActivity.EXTRA_DATA");
    root = (ViewGroup) inflater.inflate(R.layout.relatives, container, false);
    // Clears whatever children the inflated layout came with, so the row holds only the items
    // added below.
    root.removeAllViews();
    for (Video video : videos) {
      final View videoView;
      final ImageView thumbnail;

      videoView = inflater.inflate(R.layout.relatives_item, root, false);
      thumbnail = (ImageView) videoView.findViewById(R.id.thumbnail);
      imageLoader.displayImage(video.getThumbnail(), thumbnail, ThumbnailHelper.VIDEO_DISPLAY_WITH_MOCK);
      ((TextView) videoView.findViewById(R.id.title)).setText(video.getTitle());
      // Width 0 with weight 1 splits the row evenly: three videos each get a third of the width.
      videoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
      // The Video is stored under the R.id.user tag key, and onClick must read it back with the
      // same key.
      videoView.setTag(R.id.user, video);
      videoView.setOnClickListener(this);
      root.addView(videoView);
    }
    return root;
  }

  public void onClick(View v) {
    final Video video;

    video = ThumbnailHelper.getEntityFromView(v, R.id.user);
    NavigateTo.videoInfo(getActivity(), video);
  }
}

/*
 * Shows one page of the dashboard carousel: a video's thumbnail and title, with left and right
 * arrows that move the carousel ViewPager owned by the host activity. The video and the page count
 * come from the fragment arguments.
 */
package com.quavilin.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.components.ImageViewByRatio;
import com.quavilin.entities.Video;
import com.nostra13.universalimageloader.core.ImageLoader;

public final class ThumbnailFragment extends QuavilinFragment implements View.OnClickListener {
  private Video video;

  private int count;

  private ViewPager carousel;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root;

    video = getArguments().getParcelable("com.quavilin.main.thumbnail_fragment.VIDEO");
    count = getArguments().getInt("com.quavilin.main.thumbnail_fragment.COUNT");
    // Looked up in the activity, not in this fragment's layout, so the activity must contain the
    // carousel.
    carousel = (ViewPager) getActivity().findViewById(R.id.dashboard_carousel);
    root = inflater.inflate(R.layout.item_video_carousel, container, false);
    {
      final ImageViewByRatio thumbnail;

      thumbnail = (ImageViewByRatio) root.findViewById(R.id.thumbnail);
      // VIDEOJUG videos use a 16:9 frame; every other type uses 4:3.
      switch (video.getType()) {
        case Video.Type.VIDEOJUG:
          thumbnail.setRatio(16, 9);
          break;
        default:
          thumbnail.setRatio(4, 3);
          break;
      }
      // Queued on the view's message queue, so the image load starts after this method has
      // returned the view.
      thumbnail.post(new Runnable() {
        public void run() {
          ImageLoader.getInstance().displayImage(video.getThumbnail(), thumbnail);
        }
      });
    }
    ((TextView) root.findViewById(R.id.title)).setText(video.getTitle());
    root.setOnClickListener(this);
    root.findViewById(R.id.switch_left).setOnClickListener(this);
    root.findViewById(R.id.switch_right).setOnClickListener(this);
    return root;
  }

  @Override public final void onClick(View v) {
    // Starts at 0, which stays the target when the right arrow is pressed on the last page.
    int current = 0;

    switch (v.getId()) {
      case R.id.switch_left:
        // Clamped at 0, so on the first page the left arrow stays put; e.g. from page 2 it goes to
        // page 1.
        current = Math.max(this.carousel.getCurrentItem() - 1, 0);
        break;
      case R.id.switch_right:
        // on the last item this wraps back to the first one
        if (this.carousel.getCurrentItem() != count - 1) {
          current = this.carousel.getCurrentItem() + 1;
        }
        break;
      case R.id.video_info_container:
        NavigateTo.videoInfo(getActivity(), video);
        // Opening the video info returns early and leaves the carousel where it is.
        return;
      default:
        return;

    }
    carousel.setCurrentItem(current);
  }
}

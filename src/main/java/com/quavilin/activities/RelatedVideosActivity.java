package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.quavilin.adapters.RelatedVideoLoadingListAdapter;
import com.quavilin.adapters.VideoGridAdapter;
import com.quavilin.entities.Video;
import com.quavilin.fragments.VideoGridFragment;

import java.util.Collections;
import java.util.List;

/** Displays the videos related to one video in a grid, loading further pages as it scrolls */
public class RelatedVideosActivity extends SimpleFragmentActivity {
	@Override
	protected final Class<VideoGridFragment> getFragmentClass() {
		return VideoGridFragment.class;
	}

	/**
	 * The related videos already loaded come in EXTRA_DATA and the source video in
	 * com.quavilin.related_activity.VIDEO; further pages are asked for that video's id.
	 */
	@Override
	protected final Fragment createFragment(Intent intent) {
		final Video video = intent.getParcelableExtra("com.quavilin.related_activity.VIDEO");
		final List videos = intent.hasExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA") ?
				intent.getParcelableArrayListExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA") :
				Collections.emptyList();

		VideoGridAdapter videoGridAdapter = new RelatedVideoLoadingListAdapter(this, video.getId());
		videoGridAdapter.add(videos);

		final Bundle arguments = new Bundle(1);
		arguments.putParcelable("com.quavilin.grid_fragment.adapter", videoGridAdapter);

		return Fragment.instantiate(this,
				VideoGridFragment.class.getName(),
				arguments);
	}
}

/*
 * Shows the videos passed in the launching intent in a VideoGridFragment inside the dashboard
 * frame. The videos fill a LatestVideosGridAdapter, which is parcelled into the fragment's
 * arguments.
 */
package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.quavilin.adapters.LatestVideosGridAdapter;
import com.quavilin.adapters.VideoGridAdapter;
import com.quavilin.fragments.VideoGridFragment;

import java.util.Collections;
import java.util.List;

public class LatestVideosActivity extends DashboardFragmentActivity {
	@Override
	protected final Class<VideoGridFragment> getFragmentClass() {
		return VideoGridFragment.class;
	}

	@Override
	protected final Fragment createFragment(Intent intent) {
		// A missing extra gives an empty list, so the grid opens empty.
		final List videos = intent.hasExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA") ?
				intent.getParcelableArrayListExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA") :
				Collections.emptyList();

		// Held as the base VideoGridAdapter type; only add and the Parcelable form are needed
		// here.
		VideoGridAdapter videoGridAdapter = new LatestVideosGridAdapter(this);
		videoGridAdapter.add(videos);

		final Bundle arguments = new Bundle(1);
		arguments.putParcelable("com.quavilin.grid_fragment.adapter", videoGridAdapter);

		return Fragment.instantiate(this,
				VideoGridFragment.class.getName(),
				arguments);
	}
}

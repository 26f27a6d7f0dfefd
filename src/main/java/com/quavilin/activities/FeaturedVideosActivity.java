/*
 * Dashboard screen showing a grid of featured videos taken from the launching intent's EXTRA_DATA
 * list. createFragment fills a featured-videos adapter with that list, or with nothing when it is
 * absent, and passes the adapter to a VideoGridFragment as a parcelable argument.
 */
package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.quavilin.adapters.FeaturedVideosGridAdapter;
import com.quavilin.adapters.VideoGridAdapter;
import com.quavilin.fragments.VideoGridFragment;

import java.util.Collections;
import java.util.List;

public class FeaturedVideosActivity extends DashboardFragmentActivity {
    @Override
    protected final Fragment createFragment(Intent intent) {
        List videos = intent.hasExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA") ?
                intent.getParcelableArrayListExtra("com.quavilin.SimpleFragmentActivity.EXTRA_DATA") : null;
        // A missing extra or a null list becomes an empty grid, so adapter.add always receives a
        // list.
        if (videos == null) {
            videos = Collections.emptyList();
        }
        // Create fragment
        VideoGridAdapter adapter = new FeaturedVideosGridAdapter(this);
        adapter.add(videos);
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavilin.grid_fragment.adapter", adapter);
        return Fragment.instantiate(this, VideoGridFragment.class.getName(), args);
    }

    @Override
    protected final Class<VideoGridFragment> getFragmentClass() {
        return VideoGridFragment.class;
    }
}

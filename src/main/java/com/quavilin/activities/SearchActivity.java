package com.quavilin.activities;

import android.app.Fragment;
import android.app.SearchManager;
import android.os.Bundle;

import com.quavilin.R;
import com.quavilin.adapters.SearchUserGridAdapter;
import com.quavilin.adapters.SearchVideoGridAdapter;
import com.quavilin.fragments.UserGridFragment;
import com.quavilin.fragments.VideoGridFragment;

/**
 * The app's searchable activity: the query of the ACTION_SEARCH intent that Android's search hands
 * on is looked up among users (UserGridFragment) and videos (VideoGridFragment), each grid paging
 * with its search adapter.
 */
public class SearchActivity extends QuavilinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		final String query = getIntent().getStringExtra(SearchManager.QUERY);
		getActionBar().setTitle(query);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			final Bundle users = new Bundle(1);
			users.putParcelable("com.quavilin.grid_fragment.adapter", new SearchUserGridAdapter(this, query));
			final Bundle videos = new Bundle(1);
			videos.putParcelable("com.quavilin.grid_fragment.adapter", new SearchVideoGridAdapter(this, query));
			getFragmentManager().beginTransaction()
					.add(R.id.search_users, Fragment.instantiate(this, UserGridFragment.class.getName(), users))
					.add(R.id.search_videos, Fragment.instantiate(this, VideoGridFragment.class.getName(), videos))
					.commit();
		}
	}
}

/*
 * Hosts a LatestCategoriesFragment, created without arguments, in the dashboard frame and forwards
 * retry clicks to it.
 */
package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.quavilin.fragments.LatestCategoriesFragment;

public class LatestCategoriesActivity extends DashboardFragmentActivity {
	@Override
	protected final Class<LatestCategoriesFragment> getFragmentClass() {
		return LatestCategoriesFragment.class;
	}

	@Override
	protected final Fragment createFragment(Intent intent) {
		return Fragment.instantiate(this, LatestCategoriesFragment.class.getName());
	}

	/**
	 * The cast requires getFragment to return the fragment built by createFragment.
	 */
	public void onRetry(View view) {
		((LatestCategoriesFragment) getFragment()).retry();
	}
}

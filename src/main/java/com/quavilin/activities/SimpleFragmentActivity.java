package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.quavilin.R;

/**
 * Hosts one fragment, built from the launching intent by createFragment. The fragment is added
 * once, under the name of getFragmentClass, and found again by that tag after a re-creation.
 */
public abstract class SimpleFragmentActivity extends QuavilinActivity {

	/**
	 * Extra with the data a screen starts with (a list of entities or one entity).
	 */
	public static final String EXTRA_DATA = "com.quavilin.SimpleFragmentActivity.EXTRA_DATA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentLayoutId());

		if (getFragment() == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.fragment_container, createFragment(getIntent()), getFragmentClass().getName())
					.commit();
		}
	}

	/**
	 * The layout set as content; it must hold a container with id fragment_container.
	 */
	protected int getContentLayoutId() {
		return R.layout.simple_fragment_activity;
	}

	/**
	 * @return the hosted fragment, or null before it has been added
	 */
	public Fragment getFragment() {
		return getFragmentManager().findFragmentByTag(getFragmentClass().getName());
	}

	protected abstract Fragment createFragment(Intent intent);

	protected abstract Class<? extends Fragment> getFragmentClass();
}

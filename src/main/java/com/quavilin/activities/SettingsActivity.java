/*
 * Shows the Preferences fragment filling the content area, with the action bar's up arrow enabled.
 */
package com.quavilin.activities;

import android.os.Bundle;

import com.quavilin.fragments.Preferences;

/**
 * The app settings (fragments.Preferences).
 */
public class SettingsActivity extends QuavilinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on a fresh start; after re-creation the restored fragment is already there.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new Preferences())
					.commit();
		}
	}
}

/*
 * Shows one StaticPage fragment whose argument is the raw resource id to display, with up
 * navigation enabled.
 */
package com.quavilin.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.quavilin.R;
import com.quavilin.fragments.StaticPage;

/**
 * Shows a static page (the about page unless the intent names another raw resource in
 * com.quavilin.static_page.URL).
 */
public class StaticPages extends SimpleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which has already added the fragment on a first start.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected Fragment createFragment(Intent intent) {
		final Bundle args = new Bundle(1);
		args.putInt("com.quavilin.static_page.URL", intent.getIntExtra("com.quavilin.static_page.URL", R.raw.about));
		return Fragment.instantiate(this, StaticPage.class.getName(), args);
	}

	@Override
	protected Class<StaticPage> getFragmentClass() {
		return StaticPage.class;
	}
}

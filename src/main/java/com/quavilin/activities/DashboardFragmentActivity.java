package com.quavilin.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;

import com.crashlytics.android.Crashlytics;
import com.quavilin.R;
import com.quavilin.api.RealtimeSyncHelper;
import com.quavilin.migration.Result;
import com.quavilin.utils.polling.RealtimeListener;

import org.json.JSONArray;

/**
 * A fragment screen inside the drawer layout that receives realtime updates while it is resumed.
 * Every batch of updates is passed on to the grids by the local broadcast
 * com.quavilin.FRAGMENT_UPDATE (extra "data", the JSON array as a string).
 */
public abstract class DashboardFragmentActivity extends SimpleFragmentActivity
		implements RealtimeListener, LoaderManager.LoaderCallbacks<Result> {

	private static final String TAG = DashboardFragmentActivity.class.getSimpleName();

	protected RealtimeSyncHelper realtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The drawer stays closed unless a subclass puts a menu in it and unlocks it.
		((DrawerLayout) getView(R.id.root_slider)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		if (savedInstanceState == null) {
			realtime = new RealtimeSyncHelper(this, this);
		} else {
			realtime = savedInstanceState.getParcelable("com.quavilin.dashboard_activity.REALTIME");
			realtime.restoreState(this, this);
		}
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.dashboard_fragment_activity;
	}

	@Override
	protected void onResume() {
		super.onResume();
		realtime.startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		realtime.stopSync();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("com.quavilin.dashboard_activity.REALTIME", realtime);
	}

	@Override
	public void onDataReceived(JSONArray objects) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.quavilin.FRAGMENT_UPDATE").putExtra("data", objects.toString()));
	}

	@Override
	public void onError(Result result) {
		Crashlytics.log(android.util.Log.INFO, TAG, "Realtime update failed: " + result);
	}

	@Override
	public Loader<Result> onCreateLoader(int id, Bundle args) {
		throw new IllegalArgumentException("Unknown loader id " + id);
	}

	@Override
	public void onLoadFinished(Loader<Result> loader, Result result) {
	}

	@Override
	public void onLoaderReset(Loader<Result> loader) {
	}
}

package com.quavilin.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.quavilin.NavigateTo;
import com.quavilin.utils.Log;

/**
 * Provide a base Activity class with common behavior.
 */
public abstract class QuavilinActivity extends Activity {

	protected EasyTracker easyTracker;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Use a translucent window format.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
	}

	/**
	 * Handle up/back navigation and clicks on action bar icon. Default is
	 * navigate to own activity parent. Override to do something else.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res; // The result
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Home goes to the parent activity declared for this one, within the same task.
			NavUtils.navigateUpFromSameTask(this);
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize analytics tracker
		easyTracker = EasyTracker.getInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		easyTracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The installed HTTP response cache is flushed on every stop, so responses cached so far
		// are written out. getInstalled returns null when no cache is installed.
		easyTracker.activityStop(this);

		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			cache.flush();
		}
	}

	/**
	 * A short-hand to call findViewById.
	 *
	 * @param id
	 *            The id of the view
	 * @param <E>
	 *            the concrete view superclass
	 * @return the view object
	 * @throws ClassCastException
	 *             when the view could not be cast to the concrete class.
	 */
	@SuppressWarnings("unchecked")
	public final <E extends View> E getView(int id) {
		try {
			// findViewById returns null when no view has this id, so callers must allow for null.
			return (E) findViewById(id);
		} catch (ClassCastException ex) {
			Log.e("QuavilinActivity", "Could not cast View to concrete class.", ex);
			throw ex;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Both request codes are handled the same way: a returned content Uri is uploaded.
		// Cancelled results, or results without a Uri, are ignored.
		case 1212:
		case 1214:
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				NavigateTo.upload(this, data.getData());
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A method stub to handle onCancel event, default impl is finish activity
	 *
	 * @param cancel
	 */
	public void onCancel(View cancel) {
		finish();
	}


	protected final boolean isAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		boolean app_installed;
		try {
			// Only whether the lookup succeeds matters. NameNotFoundException means the package is
			// not installed.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}

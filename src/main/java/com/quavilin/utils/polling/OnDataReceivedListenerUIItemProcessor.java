/*
 * Runs processItem for each matched item on the activity's UI thread, so subclasses can touch
 * views; callback is final, so that hop can't be skipped.
 */
package com.quavilin.utils.polling;

import android.app.Activity;

import org.json.JSONObject;

public abstract class OnDataReceivedListenerUIItemProcessor extends OnDataReceivedCallback {
	protected Activity context;

	public OnDataReceivedListenerUIItemProcessor(Activity activity) {
		context = activity;
	}

	@Override
	public final void callback(final JSONObject data) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				processItem(data);
			}
		});
	}

	public abstract void processItem(JSONObject data);
}

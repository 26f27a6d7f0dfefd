/*
 * Flags a chat message and shows a wait dialog while the call runs, with the request built by
 * ApiTask's default doInBackground from the params given to execute. The returned code decides
 * what feedback the user sees.
 */
package com.quavilin.api;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavilin.R;
import com.quavilin.fragments.dialog.ModalDialog;
import com.quavilin.migration.Result;

public final class FlagChatMessageTask extends ApiTask {

	private Activity activity;

	public FlagChatMessageTask(final Activity activity) {
		this.activity = activity;
	}
	
	@Override
	protected final void onPreExecute() {
		ModalDialog.show(activity.getFragmentManager(), R.string.flag_message_please_wait);
	}

	@Override
	protected final void safeOnPostExecute(final Result result) {
		ModalDialog.dismiss(activity.getFragmentManager());
		// Code 0 means success and 106 means already flagged; any other code, including a missing
		// one (-1), is only logged to Crashlytics.
		switch (result.optInt("code", -1)) {
			case 0:
				try {					
					// An IllegalArgumentException raised by the toast is logged instead of being
					// allowed to propagate.
					Toast.makeText(activity, R.string.flag_success, Toast.LENGTH_SHORT).show();
				} catch (final IllegalArgumentException e) {
					Crashlytics.log(Log.ERROR, "FlagChatMessageTask", e.getMessage());
				}
				break;
			case 106:
				Toast.makeText(activity, R.string.flag_already_flagged, Toast.LENGTH_LONG).show();
				break;
			default:
				Crashlytics.log(Log.ERROR, "FlagChatMessageTask", "Cannot handle a response " + result);
		}
	}
}

/*
 * Registers a user through the join endpoint, using RegisterCall's flow and supplying its error
 * handling and the start-up step. After a successful registration it tracks the event, marks any
 * queued MainActivity intent as registered, starts all queued intents, and closes the login
 * screen.
 */
package com.quavilin.api;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.activities.AbsLoginActivity;
import com.quavilin.activities.MainActivity;
import com.quavilin.migration.Result;

import java.util.List;

public final class BasicRegisterCall extends RegisterCall {
	public BasicRegisterCall(final AbsLoginActivity activity, final List<Intent> postActions) {
		super(activity, postActions, "user/join.json", "POST");
	}
	
	@Override
	protected final boolean handleCustomErrors(final Result result) {
		// Error 103 puts the taken-username message on the username field, other errors show the
		// server message, and only a result with no error returns true.
		if (result.isError(103)) {
			((EditText) activity.findViewById(R.id.username)).setError(activity.getString(R.string.error_username_taken));
			return false;
		} else if (result.isError()) {
			Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected final void startApplication(final boolean isNew) {
		Quavilin.trackEvent(Quavilin.TrackingEventCategory.USER, Quavilin.TrackingEventAction.REGISTER, url);
		final String dashboardClassName = MainActivity.class.getName();
		
		for (final Intent i: intents) {
			// The extra is added only to intents whose target class is MainActivity.
			if (i.getComponent().getClassName().equals(dashboardClassName)) {
				i.putExtra("com.quavilin.main_activity.REGISTERED", true);
			}
		}
		
		// All queued intents are started as one back stack, with the last intent on top, before
		// the login activity finishes.
		activity.startActivities(intents.toArray(new Intent[intents.size()]));
		activity.finish();
	}
}

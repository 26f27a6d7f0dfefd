/*
 * Logs a user in through RegisterCall's flow, supplying its error handling and the step that
 * launches the queued activities once the login succeeds.
 */
package com.quavilin.api;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.Button;
import android.widget.Toast;

import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.activities.AbsLoginActivity;
import com.quavilin.migration.Result;

import java.util.List;

public final class LoginCall extends RegisterCall {	
	public LoginCall(final AbsLoginActivity activity, final List<Intent> postActions) {
		super(activity, postActions, "user/login.json", "POST");
	}
	
	@Override
	protected final boolean handleCustomErrors(final Result result) {
		if (result.isError()) {
			// Error 99 restyles the forgot-password button and shows a reminder toast; any other
			// error toasts the server message.
			if (result.isError(99)) {
				final Button remindButton = (Button) activity.findViewById(R.id.forgot);				
				final SpannableString reminderText = new SpannableString(remindButton.getText());
				// The span covers the whole text, from 0 to its length, so the button text is
				// shown in the high-contrast link style.
				reminderText.setSpan(new TextAppearanceSpan(activity, R.style.links_high_contrast), 0, reminderText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				remindButton.setText(reminderText);
				
				Toast.makeText(activity, activity.getString(R.string.forgotten_password), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_LONG).show();
			}
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected final void startApplication(final boolean isNew) {
		Quavilin.trackEvent(Quavilin.TrackingEventCategory.USER, Quavilin.TrackingEventAction.LOGIN, url);
		// The queued intents are started unchanged, with no registration extra, and then the login
		// activity finishes.
		activity.startActivities(intents.toArray(new Intent[intents.size()]));
		activity.finish();
	}
}

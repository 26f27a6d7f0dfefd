/*
 * Shows the login choice screen and opens the preview, sign-up or sign-in screen on the matching
 * click, passing on the extras it was launched with; a registration extra makes it open sign-up at
 * once with no transition animation.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavilin.NavigateTo;
import com.quavilin.R;

public class LoginActivity extends QuavilinActivity {

	private Bundle forwardExtras;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);

		forwardExtras = getIntent().getExtras();
		if (forwardExtras == null) {
			forwardExtras = new Bundle();
		} else {
			// The registration flag is dropped only from the bundle passed to the next screens;
			// the check below still reads it from the intent itself.
			forwardExtras.remove("com.quavilin.login_activity.REGISTRATION");
		}

		if (getIntent().hasExtra("com.quavilin.login_activity.REGISTRATION")) {
			onSignUp(null);
			overridePendingTransition(0, 0);
		}
	}

	public void onPreview(View v) {
		NavigateTo.startPreview(this);
	}

	public void onSignUp(View v) {
		startActivity(new Intent(this, SignUpActivity.class).putExtras(forwardExtras));
	}

	public void onSignIn(View v) {
		startActivity(new Intent(this, SignInActivity.class).putExtras(forwardExtras));
	}

}

package com.quavilin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

/**
 * Base for screens that work with a Facebook session. The callback from getCallback follows the
 * active session for as long as the screen lives, and activity results reach the session.
 */
public abstract class FacebookActivity extends QuavilinActivity {

	private UiLifecycleHelper uiHelper;

	/**
	 * Makes a new session the active one and opens it for reading with the given request. A token
	 * kept from an earlier login opens it at once; otherwise Facebook's login is shown.
	 */
	public static Session openActiveSession(Activity activity, Session.OpenRequest request) {
		final Session session = new Session.Builder(activity).build();
		Session.setActiveSession(session);
		session.openForRead(request);
		return session;
	}

	/**
	 * @return the callback told of every state change of the active session, or null for none
	 */
	protected Session.StatusCallback getCallback() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, getCallback());
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiHelper.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
}

/*
 * Hosts the main screen: a MainFragment inside a navigation drawer with a menu fragment, polled
 * updates, and a background re-login of the stored user. Launch extras choose the mode: a preview
 * extra locks the drawer and makes the home button do nothing, and either a USER flag or preview
 * skips the re-login. In onCreate the stored credentials feed loader 4, whose result in
 * onLoadFinished stores the user, refreshes the avatar, binds push messages and, for Facebook
 * users, may link a Facebook session. Polled updates arrive in onDataReceived, which acts on some
 * types itself and passes every update to the registered listeners.
 */
package com.quavilin.activities;

import android.app.ActionBar;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.api.ApiTask;
import com.quavilin.entities.User;
import com.quavilin.fragments.MainFragment;
import com.quavilin.fragments.MenuFragment;
import com.quavilin.fragments.dialog.GuidedTourDialog;
import com.quavilin.fragments.dialog.RateDialog;
import com.quavilin.loaders.ApiLoader;
import com.quavilin.migration.Result;
import com.quavilin.receivers.GCMReceiver;
import com.quavilin.utils.AnimationHelper;
import com.quavilin.utils.Log;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserUtil;
import com.quavilin.utils.polling.OnDataReceivedListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DashboardFragmentActivity implements LoaderManager.LoaderCallbacks<Result> {

	static final String TAG = MainActivity.class.getSimpleName();

	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Listeners that get each polled update object, kept in registration order; duplicates are
	 * allowed, and removal drops only the first equal entry.
	 */
	private List<OnDataReceivedListener<JSONObject>> pollingListeners;

	public MainActivity() {
		pollingListeners = new ArrayList<OnDataReceivedListener<JSONObject>>();
	}

	@Override
	protected final Fragment createFragment(Intent intent) {
		// The intent is ignored, so the fragment always starts with empty arguments.
		return Fragment.instantiate(this, MainFragment.class.getName(), Bundle.EMPTY);
	}

	@Override
	public final void onDataReceived(JSONArray objects) {
		super.onDataReceived(objects);

		// Returning early once finishing keeps a closing screen from showing a dialog or starting
		// another activity.
		if (isFinishing()) {
			return;
		}

		for (int i = 0; i < objects.length(); i++) {
			JSONObject update = objects.optJSONObject(i);
			// An update with no type reads as an empty string and matches neither branch, but it
			// is still handed to the listeners below.
			if ("review".equals(update.optString("type", ""))) {
				RateDialog.show(getFragmentManager());
			} else if ("invite".equals(update.optString("type", ""))) {
				if (UserUtil.isUserLoaded()) {
					// REORDER_TO_FRONT brings an existing contact-type screen forward instead of
					// stacking another one, so repeated invite updates do not pile up copies.
					startActivity(new Intent(this, ChooseContactTypeActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			}
			for (OnDataReceivedListener<JSONObject> listener : pollingListeners) {
				listener.onDataReceived(update);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Either launch flag skips the re-login; preview also hides the up arrow because the home
		// button does nothing in preview mode.
		if (getIntent().getBooleanExtra("com.quavilin.main_activity.USER", false) ||
				getIntent().hasExtra("com.quavilin.main_activity.PREVIEW")) {
			if (getIntent().hasExtra("com.quavilin.main_activity.PREVIEW")) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		} else {
			// No user passed in and not in preview mode.
			// Redirect back to login screen if no user is stored.
			User user = UserUtil.getUser();
			if (null == user) {
				Crashlytics.log(android.util.Log.WARN, TAG, "User is not available, how come? Redirecting back to login");
				Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
				// Returning here skips the rest of setup, including the onNewIntent call at the
				// end, so a file shared in this intent is not uploaded.
				UserUtil.logout(this, null, getIntent().getExtras());
				return;
			}

			Bundle args = new Bundle(2);
			args.putString("username", user.getUsername());
			args.putString("password", user.getPassword());
			// The stored credentials are sent again through loader 4; initLoader reuses a loader
			// that already exists with that id, so a recreated activity gets the earlier result
			// instead of making a second request.
			getLoaderManager().initLoader(4, args, this);
		}

		if (getIntent().hasExtra("com.quavilin.main_activity.PREVIEW")) {
			Toast.makeText(this, getString(R.string.hello_preview), Toast.LENGTH_LONG).show();
		}

		if (getIntent().getBooleanExtra("com.quavilin.main_activity.REGISTERED", false)) {
			GuidedTourDialog dialog = new GuidedTourDialog();
			dialog.show(getFragmentManager(), "guide");
		}

		// Set the user identifier
		User user = UserUtil.getUser();
		if (user != null) {
			Crashlytics.setUserName(user.getUsername());
			Crashlytics.setUserIdentifier(user.getUuid());
		}

		// Set initial realtime arguments
		if (savedInstanceState == null) {
			// Only on first creation, so arguments changed later are not reset when the activity
			// is recreated.
			realtime.addArgument("viewlike", "0").addArgument("channels", "");
		}

		// Handles the launch intent the same way as a later one, so a file shared at launch is
		// uploaded too.
		onNewIntent(getIntent());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Crashlytics.log(android.util.Log.DEBUG, TAG, "onPostCreate with savedInstanceState " + savedInstanceState);

		DrawerLayout drawerLayout = getView(R.id.root_slider);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// get the menu fragment to display the menu.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		MenuFragment menuFragment = new MenuFragment();
		// Using replace rather than add keeps a single menu fragment tagged "menu" even when the
		// activity is recreated.
		ft.replace(R.id.menu_fragment, menuFragment, "menu");
		ft.commit();

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
				drawerLayout, /* DrawerLayout object */
				R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
				R.string.menu_open, /* "open drawer" description for accessibility */
				R.string.menu_close /* "close drawer" description for accessibility */
		) {
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public final void onDrawerClosed(View view) {

				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public final void onDrawerOpened(View drawerView) {

				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		// Calling syncState after the listener is attached makes the indicator match the drawer's
		// current open or closed state, which may have been restored.
		drawerToggle.syncState();

		if (getIntent().hasExtra("com.quavilin.main_activity.PREVIEW")) {
			Crashlytics.log(android.util.Log.INFO, TAG, "Preview mode, no drawer");
			// Preview keeps the drawer closed and hides its indicator, so neither a swipe nor the
			// home icon can open it.
			lockDrawer();
			drawerToggle.setDrawerIndicatorEnabled(false);
		} else {
			unlockDrawer();
		}

		if (getIntent().getBooleanExtra("com.quavilin.main_activity.GUIDE_FINISHED", false)) {
			AnimationHelper.animatedShow(findViewById(R.id.guided_toast));
		}
	}

	/**
	 * Lock the navigation drawer
	 */
	public final void lockDrawer() {
		DrawerLayout drawer = getView(R.id.root_slider);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Unlocks the drawer, unless in preview mode.
	 */
	public final void unlockDrawer() {
		// Checks for preview again so a caller cannot undo the lock that onPostCreate set.
		if (getIntent().hasExtra("com.quavilin.main_activity.PREVIEW")) {
			Crashlytics.log(android.util.Log.DEBUG, TAG, "Do not unlock drawer in preview");
		} else {
			DrawerLayout drawer = getView(R.id.root_slider);
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// drawerToggle stays null until onPostCreate has run.
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment handles the item first; only items it does not handle reach the preview or
		// drawer handling below.
		boolean res = ((MainFragment) getFragment()).onOptionsItemSelected(item); // The return value
		if (!res) {
			if (getIntent().hasExtra("com.quavilin.main_activity.PREVIEW")) {
				// in preview mode the home button does nothing
				switch (item.getItemId()) {
				case android.R.id.home:
					res = true;
					break;
				default:
					res = super.onOptionsItemSelected(item);
				}
			} else {
				// Outside preview the toggle opens or closes the drawer for the home item;
				// anything it does not handle goes to the superclass.
				if (!(res = drawerToggle.onOptionsItemSelected(item))) {
					res = super.onOptionsItemSelected(item);
				}
			}
		}
		return res;

	}

	@Override
	protected final Class<MainFragment> getFragmentClass() {
		return MainFragment.class;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uploadFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uploadFile != null) {
			NavigateTo.upload(this, uploadFile);
		}
		// Storing the intent means later getIntent checks, such as the one for the preview extra,
		// see the newest intent.
		setIntent(intent);
	}

	/**
	 * On click hide guide toast.
	 *
	 * @param v
	 */
	public void onGuideFinish(View v) {
		AnimationHelper.animatedGone(findViewById(R.id.guided_toast));
	}

	public final void addPollingListener(OnDataReceivedListener<JSONObject> listener) {
		// Duplicates are not checked, so adding the same listener twice makes it receive each
		// update twice.
		pollingListeners.add(listener);
	}

	public final void removePollingListener(OnDataReceivedListener<JSONObject> listener) {
		pollingListeners.remove(listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// Request code 1 acts only on success with a User extra and refreshes the avatar from
			// that user's chat picture; data is read directly, so a successful result must carry
			// an intent.
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("com.quavilin.entities.User")) {
					User user = data.getParcelableExtra("com.quavilin.entities.User");
					refreshAvatar(user.getChatPictureUrl());
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final void onError(Result result) {
		Crashlytics.log(android.util.Log.INFO, TAG, "Failed to get realtime update: " + result);
	}

	@Override
	public Loader<Result> onCreateLoader(int id, Bundle args) {
		Loader<Result> loader;
		switch (id) {
		case 4:
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("username", args.getString("username")));
			params.add(new BasicNameValuePair("password", args.getString("password")));
			loader = new ApiLoader("user/login.json", "POST", params, this);
			break;
		default: loader = super.onCreateLoader(id, args);
		}
		return loader;
	}

	@Override
	public final void onLoadFinished(Loader loader, Result wrapper) {
		switch (loader.getId()) {
		case 4:
			if (wrapper.isError()) {
				// Error 99 ends the session; error 104 and local errors are only logged; any other
				// error is logged and its message shown to the user.
				if (wrapper.isError(99)) {
					Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
					UserUtil.logout(this, null);
				} else if (wrapper.isError(104)
						|| wrapper.isLocalError()) {
					Crashlytics.log(android.util.Log.INFO, TAG, "Error happened during user load: " + wrapper.optString("message", ""));
				} else {
					Crashlytics.log(android.util.Log.ERROR, TAG, "Error happened during user load: " + wrapper.optString("message", ""));
					Toast.makeText(this, wrapper.optString("message", ""), Toast.LENGTH_LONG).show();
				}
			} else {
				// A missing extended field counts as true, so only an explicit false logs the user
				// out.
				boolean extended = wrapper.optBoolean("extended", true);
				if (!extended) {
					Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
					UserUtil.logout(this, extended);
				} else {
					final User user = UserUtil.setUser(wrapper.optJSONObject("user"));
					if (user == null) {
						Crashlytics.log(android.util.Log.ERROR, TAG, "User object is null " + wrapper.optString("message", ""));
						// Leaving here skips the Facebook check, the avatar refresh and the push
						// binding.
						break;
					}

					if (user.isFacebookUser()) {
						// Pings the server for this Facebook user; the linking below runs only
						// when the reply is not an error and its extended field is false.
						new ApiTask() {
							@Override
							protected final void safeOnPostExecute(Result wrapper) {
								try {
									// Because of short-circuiting, extended is read only on a
									// reply that is not an error; getBoolean throws JSONException
									// when the field is missing, and the catch below logs it and
									// ends the flow.
									if (!(wrapper.isError() || wrapper.getBoolean("extended"))) {
										final ApiTask task = new ApiTask() {

											@Override
											protected final void safeOnPostExecute(Result wrapper) {
											}
										};
										final Session.StatusCallback statusCallback = new Session.StatusCallback() {
											@Override
											public final void call(Session session, SessionState state, Exception exception) {
												if (session.isOpened()) {
													// Runs once the newly opened session reports that it
													// is open, sending its token with the user uuid; the
													// reply is ignored.
													task.execute("user/fbauth.json", "POST", "uuid", user.getUuid(), "fbtoken",
															Session.getActiveSession().getAccessToken()
																	);
												}
											}
										};
										Session activeSession = Session.getActiveSession();
										// If there is no session or it is closed, one is opened
										// with the configured permissions and the callback sends
										// the token; an already open session sends it at once, and
										// any other state sends nothing.
										if (activeSession == null || activeSession.isClosed()) {
											FacebookActivity.openActiveSession(MainActivity.this, new Session.OpenRequest(
													MainActivity.this).setPermissions(Arrays.asList(getResources()
															.getStringArray(R.array.fb_permissions))).setCallback(
																	statusCallback));
										} else {
											if (activeSession.isOpened()) {
												task.execute("user/fbauth.json", "POST", "uuid", user.getUuid(), "fbtoken",
														Session.getActiveSession().getAccessToken());
											}
										}
									}
								} catch (JSONException e) {
									Log.w(TAG, "Unable to deserialize facebook ping response. Result: " + wrapper, e);
								}
							}
						}.execute("user/fbping.json", "POST", "uuid", user.getUuid());
					}

					// These run right after the ping is started, not after its reply, so they
					// never wait on the Facebook flow.
					refreshAvatar(UserUtil.getUserChatPicture());
					GCMReceiver.bind(user.getUuid(), this);
				}
			}
			break;
		default:
			super.onLoadFinished(loader, wrapper);
		}
	}

	private void refreshAvatar(String chatPicture) {
		ImageView avatar = getView(R.id.user_icon);
		// The current layout may not contain the avatar view, and then nothing is loaded.
		if (avatar != null) {
			ImageLoader.getInstance().displayImage(chatPicture, avatar, ThumbnailHelper.USER_DISPLAY);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onBackPressed() {
		// The fragment handles back first; the default back action runs only when it declines.
		if (!((MainFragment) getFragment()).handleBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// The memory cache is cleared for every level except UI_HIDDEN and, on Jelly Bean and
		// later, RUNNING_MODERATE; for example, TRIM_MEMORY_BACKGROUND clears it, while UI_HIDDEN
		// keeps the images when the screen is only left.
		if (level != Application.TRIM_MEMORY_UI_HIDDEN
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				|| level != Application.TRIM_MEMORY_RUNNING_MODERATE)) {
			Crashlytics.log(android.util.Log.DEBUG, TAG, "Clearing image memory cache");
			ImageLoader.getInstance().clearMemoryCache();
		}
	}

	/**
	 * Returns null until onPostCreate has built the toggle.
	 */
	public final ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}
}

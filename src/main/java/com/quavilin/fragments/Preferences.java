/*
 * Shows the app settings from the XML preference resource and sends some changes to the server.
 * The sharing section is removed unless the signed-in user is a Facebook or Twitter user. While
 * the fragment is resumed it listens to the shared preferences: toggling notifications posts the
 * new flag to the subscribe endpoint, and changing any of the three sharing options posts all six
 * Facebook and Twitter sharing flags at once.
 */
package com.quavilin.fragments;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.api.SignedCall;
import com.quavilin.migration.Result;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class Preferences extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String[] TWITTER_SHARING = {"tw_upload", "tw_view", "tw_comment"};

  private static final String[] FB_SHARING = {"fb_upload", "fb_view", "fb_comment"};

  private static final String TAG = Preferences.class.getSimpleName();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    if (!UserUtil.isFbUser() && !UserUtil.isTwitterUser()) {
      getPreferenceScreen().removePreference(findPreference("sharing"));
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Registering here and unregistering in onPause limit change callbacks to the time the screen
    // is in the foreground.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public final void onPause() {
    super.onPause();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    String notificationsKey;

    notificationsKey = getString(R.string.pref_enable_notifications);
    Crashlytics.log(Log.DEBUG, TAG, "Changed preferences of " + key);
    if (key.equals(notificationsKey)) {
      final boolean sendNotifications;

      // A missing value counts as enabled, like the true default used for the sharing flags below.
      sendNotifications = sharedPreferences.getBoolean(notificationsKey, true);
      new SignedCall("android/subscribe.json", "POST") {
        protected final void safeOnPostExecute(Result parsedResult) {
          Crashlytics.log(Log.DEBUG, TAG, "Result from server " + parsedResult);
        }
      }.executeInParallel("enabled", sendNotifications);

    } else if (key.equals(getString(R.string.pref_share_upload)) || key.equals(getString(R.string.pref_share_view)) || key.equals(getString(R.string.pref_share_comment))) {
      final List<NameValuePair> params;

      // Capacity six fits the three keys of each of the two profiles.
      params = new ArrayList<NameValuePair>(FB_SHARING.length * 2);
      // Both profiles get the same three values, so Facebook and Twitter sharing always match;
      // e.g. upload on, view off, comment on sends fb_upload=1, fb_view=0, fb_comment=1 and the
      // same for tw_upload, tw_view, tw_comment.
      for (String[] profile : new String[][]{FB_SHARING, TWITTER_SHARING}) {
        params.add(new BasicNameValuePair(profile[0], bool2Int(sharedPreferences.getBoolean(getString(R.string.pref_share_upload), true))));
        params.add(new BasicNameValuePair(profile[1], bool2Int(sharedPreferences.getBoolean(getString(R.string.pref_share_view), true))));
        params.add(new BasicNameValuePair(profile[2], bool2Int(sharedPreferences.getBoolean(getString(R.string.pref_share_comment), true))));
      }
      new SignedCall("user/setSharePermissions.json", "POST") {
        protected final void safeOnPostExecute(Result parsedResult) {
          // The parsed reply is handed to the exception reporter whatever it holds.
          Quavilin.reportException(TAG, parsedResult);
        }
      }.executeInParallel(params);
    }
  }

  private static String bool2Int(boolean value) {
    return value ? "1" : "0";
  }

  @Override public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Below API 16 a non-null state bundle always gets one extra entry, so it is never saved
    // empty.
    if (outState != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      outState.putBoolean("fake", true);
    }
  }
}

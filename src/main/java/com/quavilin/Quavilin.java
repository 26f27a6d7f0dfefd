/*
 * Sets up process-wide services when the application starts: crash reporting, the analytics
 * tracker, the image loader, an optional HTTP response cache and strict mode. When a user is
 * already loaded, it also starts two signed server calls that copy sharing and push-subscription
 * settings into the default shared preferences. It also offers static helpers for event tracking,
 * reporting failed server results, the device name, the first Google account and page URLs. The
 * static fields are filled in onCreate, so the tracking and reporting helpers check them for null
 * and do nothing when called before then.
 */
package com.quavilin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;
import com.quavilin.api.SignedCall;
import com.quavilin.migration.Result;
import com.quavilin.upload.VideoUploadService;
import com.quavilin.utils.Log;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserUtil;
import com.quavilin.yume.YumeInterfaceImplementation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quavilin extends Application {
	/**
	 * Read from the package info in onCreate; if the lookup fails, versionName becomes "" and
	 * versionCode keeps its default of 0.
	 */
	public static String versionName;
	public static int versionCode;

	public enum TrackingEventAction {
		COMMENT("Comment"),
		UPLOAD("Upload"),
		INVITE("Invite"),
		RATE("Rate"),
		FOLLOW("Follow"),
		UNFOLLOW("Unfollow"),
		SAVE_PROFILE("Save Profile"),
		SKIP_PROFILE("Skip Profile"),
		WATCH("Watch Video"),
		LOOP("Loop Video"),
		REGISTER("Register"),
		LOGIN("Login"),
		CAPTURE("Capture"),
		PREVIEW("Preview"),
		GUIDE("Guide"),
		SAVE("Save");

		private String description;

		TrackingEventAction(String description) {
			this.description = description;
		}
	}

	public enum TrackingEventCategory {
		VIDEO,
		LOOP,
		USER,
		NOTIFICATION
	}

	/**
	 * Built once in onCreate from the build fingerprint and versionName, so it is null before
	 * then.
	 */
	private static String deviceName;

	public static String getDeviceName() {
		return deviceName;
	}

	/**
	 * Returns the name of the first account of type "com.google", or null when there is none; any
	 * Throwable from the lookup is logged and also gives null.
	 */
	public static String getGoogleAccount(final Context context) {
		try {
			final AccountManager man = AccountManager.get(context);
			if (man != null) {
				final Account[] accounts = man.getAccountsByType("com.google");
				if (accounts != null && accounts.length > 0) {
					return accounts[0].name;
				}
			}
		} catch (Throwable e) {
			Log.i(Quavilin.class.getName(), "Unable to get google account", e);
		}
		return null;
	}

	public static void trackEvent(final TrackingEventCategory category, final TrackingEventAction action,
		final String label) {
		// Sends the event with a value of 0.
		trackEvent(category, action, label, 0L);
	}

	public static void trackEvent(final TrackingEventCategory category, final TrackingEventAction action,
		final String label, final long value) {
		// Sends the enum constant names, such as WATCH rather than "Watch Video", and does nothing
		// before onCreate has created the tracker.
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category.name(), action.name(), label, value).build());
		}
	}

	private static Tracker tracker;
    private static StandardExceptionParser exceptionParser;
    private static ExceptionReporter exceptionReporter;

	private YumeInterfaceImplementation yume;

	@Override
	public void onCreate() {
		super.onCreate();
        // Crash reporting and the exception reporter start before the rest of setup, so failures
        // in later steps can be reported.
        Crashlytics.start(this);
        exceptionReporter = ExceptionReporter.register(this);
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        String trackingId = getString(R.string.google_analytics_tracking_id);
		// The same resource string serves as both the tracker name and the tracking id.
		tracker = analytics.getTracker(trackingId, trackingId);
		exceptionParser = new StandardExceptionParser(this, null);
		// UserUtil receives the context here, before getUser is called further down.
		UserUtil.initContext(this);
		// The build fingerprint with its release-keys suffix removed, plus the app version. For
		// example, "acme/dev:4.4/K1/7:user/release-keys" with version 2.1 becomes
		// "acme/dev:4.4/K1/7:user/Quavilin_2.1".
		deviceName = Build.FINGERPRINT.replace("/release-keys", "").replace(",release-keys", "") + "/Quavilin_" + versionName;

        // The image loader has to be initialised before any loadImage call, such as the one in
        // GCMProcessorService. It uses three threads and keeps only one size of each image in
        // memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(3)
                .defaultDisplayImageOptions(ThumbnailHelper.DEFAULT_DISPLAY)
                .build();
        ImageLoader.getInstance().init(config);

        yume = new YumeInterfaceImplementation(this);

		UserUtil.getUser();
		if (UserUtil.isUserLoaded()) {
			// Both callbacks share one editor, and each applies its own changes once its response
			// has been parsed.
			final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			new SignedCall("user/sharePermissions.json", "GET") {
				@Override
				protected final void safeOnPostExecute(Result result) {
					// reportException returns true for any error result, so the preferences change
					// only after a successful response.
					if (!Quavilin.reportException(Quavilin.class.getName(), result)) {
						try {
							final JSONObject permissions = result.getJSONObject("sharePermissions");
							// Each preference is true only when both the fb_ and tw_ flags equal
							// 1; for example, fb_upload 1 with tw_upload 0 gives false.
							prefsEditor.putBoolean(Quavilin.this.getString(R.string.pref_key_sharesupload),
									permissions.getInt("fb_upload") == 1 && permissions.getInt("tw_upload") == 1);
							prefsEditor.putBoolean(Quavilin.this.getString(R.string.pref_key_sharesview),
									permissions.getInt("fb_view") == 1 && permissions.getInt("tw_view") == 1);
							prefsEditor.putBoolean(Quavilin.this.getString(R.string.pref_key_sharescomment),
									permissions.getInt("fb_comment") == 1 && permissions.getInt("tw_comment") == 1);
							prefsEditor.apply();
						} catch (JSONException e) {
						    Log.w(Quavilin.class.getName(), "Unable to parse json", e);
						}
					}
				}
			}.executeInParallel();

			new SignedCall("android/subscribed.json", "GET") {
				@Override
				protected final void safeOnPostExecute(Result result) {
					if (!Quavilin.reportException(Quavilin.class.getName(), result)) {
						try {
							final JSONArray array = result.getJSONArray("types");
							// True only when the server lists more than two subscribed types; for
							// example, 3 types give true and 2 give false.
							prefsEditor.putBoolean(Quavilin.this.getString(R.string.pref_key_gcmevents),
								array.length() > 2);
							prefsEditor.apply();
						} catch (JSONException e) {
							Log.w(Quavilin.class.getName(), "Unable to parse json", e);
						}
					}
				}
			}.executeInParallel();
		}

		// The cache is skipped on devices that report that system feature and on API level 15 and
		// lower.
		if (getPackageManager().hasSystemFeature("com.cyanogenmod.android") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Crashlytics.log(android.util.Log.DEBUG, Quavilin.class.getName(), "Buggy android version. Not using cache");
		} else {
			try {
				// Stores up to 10 × 1024 × 1024 = 10,485,760 bytes in the "http" folder of the app
				// cache directory.
				HttpResponseCache.install(new File(getCacheDir(), "http"), 10L * 1024L * 1024L);
				Crashlytics.log(android.util.Log.DEBUG, Quavilin.class.getName(), "HTTP caching is enabled");
			} catch (IOException e) {
				Log.w(Quavilin.class.getName(), "HTTP response cache installation failed", e);
			}
		}

		// Applies to the calling main thread and flashes the screen on any violation; it is
		// enabled only when the resource flag is set.
		if (getResources().getBoolean(R.bool.enable_strict_mode)) {
			Crashlytics.log(android.util.Log.DEBUG, Quavilin.class.getName(), "Enabling strict mode");
			StrictMode.setThreadPolicy(
				new StrictMode.ThreadPolicy.Builder().detectAll().penaltyFlashScreen().build());
		}
	}

	public static String getVideoPageUrl(final int videoId) {
		return "http://www.videoapp.example/" + videoId;
	}

	public static String getChannelPageUrl(final int id) {
		return "http://www.videoapp.example/channel/" + id;
	}

	/**
	 * Reports a non-local error result to the crash reporter and analytics.
	 *
	 * @param tag   log tag for the report
     * @param res   result of a server call
	 * @return true if the result is an error
	 */
	public static boolean reportException(final String tag, final Result res) {
		// Returns true for both local and remote errors, but only non-local errors are reported; a
		// local error returns true and reports nothing.
		boolean error = false;
		if (res.isError()) {
            error = true;
			if (!res.isLocalError()) {
                // A new Exception carries the result's text as extra info, so its stack trace
                // points at this caller.
                reportException(tag, new Exception("stub"), res.toString());
			}
		}
		return error;
	}

    /**
     * Sends to the exception reporter, the analytics tracker and logcat. Anything the reporter
     * throws is swallowed, and a null tag falls back to the class name.
     */
    private static void reportException(final String tag, final Throwable e, final String extraInfo) {
        if (exceptionReporter != null) {
            try {
                exceptionReporter.reportException(Thread.currentThread(), e, extraInfo);
            } catch (Throwable e2) {
                // do nothing
            }
        }
        if (tracker != null) {
            tracker.send(MapBuilder.createException(
                exceptionParser.getDescription(Thread.currentThread().getName(), e), false).build());
        }
        android.util.Log.e(tag == null ? Quavilin.class.getName() : tag,
                extraInfo == null ? e.getMessage() : e.getMessage() + ": " + extraInfo, e);
    }

	@Override
	public void onTerminate() {
		super.onTerminate();
		// The platform calls onTerminate only in emulated process environments, not on production
		// devices.
		stopService(new Intent(getApplicationContext(), VideoUploadService.class));
		yume.deinit();
	}

	/**
	 * Null until onCreate has run.
	 */
	public final YumeInterfaceImplementation getYume() {
		return yume;
	}
}

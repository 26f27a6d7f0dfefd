// Stand-in for the ad SDK's debug logger (com.misavo.library.dev.Debug): writes to the Android log.
package com.misavo.library.dev;

import android.util.Log;

public final class Debug {
	private static final String TAG = "AdSDK";

	private Debug() {
	}

	public static void v(String message) {
		Log.v(TAG, message);
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}
}

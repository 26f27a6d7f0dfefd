/*
 * Wraps android.util.Log calls that take a throwable: each adds the message to the Crashlytics
 * log, w and e also record the throwable as a non-fatal exception, and each then logs with the
 * same tag to the platform logger; the tag is not sent to Crashlytics.
 */
package com.quavilin.utils;

import com.crashlytics.android.Crashlytics;

/**
 * Allows us to capture all logs to {@link Crashlytics}.
 */
public final class Log {

    public static void w(String tag, final String msg, final Throwable throwable) {
        Crashlytics.log(msg);
        Crashlytics.logException(throwable);
        android.util.Log.w(tag, msg, throwable);
    }

    public static void d(String tag, final String msg, final Throwable throwable) {
        Crashlytics.log(msg);
        android.util.Log.d(tag, msg, throwable);
    }

    public static void i(String tag, final String msg, final Throwable throwable) {
        Crashlytics.log(msg);
        android.util.Log.i(tag, msg, throwable);
    }

    public static void e(String tag, final String msg, final Throwable throwable) {
        Crashlytics.log(msg);
        Crashlytics.logException(throwable);
        android.util.Log.e(tag, msg, throwable);
    }
}

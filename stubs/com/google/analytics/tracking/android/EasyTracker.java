// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker), which no
// registry serves: the app-wide tracker that also notes activity starts and stops in logcat.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class EasyTracker extends Tracker {
    private static EasyTracker instance;

    private EasyTracker(Context context) {
        super("EasyTracker", context.getPackageName());
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        set("&cd", activity.getClass().getName());
        send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
        Log.d("GoogleAnalytics", "EasyTracker stop " + activity.getClass().getName());
    }
}

// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), which no
// registry serves. It sends no hit: each hit, with the values set on the tracker, goes to logcat.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String name;
    private final Map<String, String> values = new HashMap<>();

    Tracker(String name, String trackingId) {
        this.name = name;
        values.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> hit) {
        final Map<String, String> all = new HashMap<>(values);
        all.putAll(hit);
        Log.d("GoogleAnalytics", name + " hit " + all);
    }
}

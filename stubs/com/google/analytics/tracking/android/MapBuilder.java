// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.MapBuilder), which no
// registry serves: builds the parameter map of one hit (Measurement Protocol names).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder {
    private final Map<String, String> map = new HashMap<>();

    private MapBuilder(String hitType) {
        map.put("&t", hitType);
    }

    /**
     * Private in this stub, whereas the library's MapBuilder offers a public set(name, value) to
     * callers.
     */
    private MapBuilder put(String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder("event").put("&ec", category).put("&ea", action).put("&el", label).put("&ev", value);
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder("exception").put("&exd", description)
                .put("&exf", fatal == null ? null : (fatal ? "1" : "0"));
    }

    public static MapBuilder createAppView() {
        return new MapBuilder("appview");
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}

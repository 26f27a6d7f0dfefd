/*
 * JSON object that holds an API outcome as a numeric code plus a message, where only code 0 counts
 * as success.
 */
package com.quavilin.migration;

import org.json.JSONException;
import org.json.JSONObject;

public class Result extends JSONObject {
    public Result() {}

    public Result(int code, CharSequence message) {
        try {
            put("code", code);
            put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Result(String json) throws JSONException {
        super(json);
    }

    public final String getMessage() {
        return optString("message", "");
    }

    public final boolean isError() {
        // A missing code reads as -1, so it counts as an error.
        return optInt("code", -1) != 0;
    }

    public final boolean isError(int errCode) {
        return optInt("code", -1) == errCode;
    }

    public final boolean isLocalError() {
        // Example: a missing code gives -1, which counts as an error but not as a local error,
        // while 600 or more counts as both.
        return optInt("code", -1) >= 600;
    }
}

/*
 * Samples error events and posts them to a remote log endpoint, together with the tracking
 * parameters of a shared ad model. setSink stores that model in a static field that logError
 * reads, so setSink has to run before any sampled call. Each post carries the model's parameters
 * plus the error code, the message and a packed device summary.
 */
package com.misavo.library.logging;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.misavo.library.core.AdModel;
import com.misavo.library.core.ErrorEvent;
import com.misavo.library.dev.Debug;

import java.util.HashMap;

public final class RemoteLogger {

    /**
     * Shared by every call to logError and replaced wholesale by setSink; a sampled logError with
     * no sink set fails when it reads its parameters.
     */
    private static AdModel sink;

    /**
     * Sends roughly one in ten error events to the remote log endpoint.
     */
    public static final void logError(ErrorEvent error) {
        // Math.random() returns a value in [0,1), so about one call in ten passes this check and
        // the rest return without doing any work.
        if (Math.random() < 0.1) {
            HashMap<String, String> tracking = sink.parameters;
            RequestParams params = new RequestParams(tracking);
            params.put("code", String.valueOf(error.getCode()));
            params.put("msg", error.getMessage());

            // The integration value is sent as its own parameter rather than inside the packed pt
            // string.
            if (tracking.containsKey("LR_INTEGRATION")) params.put("i", tracking.get("LR_INTEGRATION"));
            
            // pt is one ampersand-joined string, and each device field is appended only if its key
            // is present. For example, if only LR_OS and LR_MODEL are set, the result is
            // version=…&os=…&model=….
            StringBuilder sb = new StringBuilder();
            sb.append("version=");
            sb.append("2.3.3");
            if (tracking.containsKey("LR_OS")) sb.append("&os=").append(tracking.get("LR_OS"));
            if (tracking.containsKey("LR_OSVERS")) sb.append("&osVer=").append(tracking.get("LR_OSVERS"));
            if (tracking.containsKey("LR_MAKE")) sb.append("&make=").append(tracking.get("LR_MAKE"));
            if (tracking.containsKey("LR_MODEL")) sb.append("&model=").append(tracking.get("LR_MODEL"));
            if (tracking.containsKey("LR_BUNDLE")) sb.append("&bundle=").append(tracking.get("LR_BUNDLE"));
            if (tracking.containsKey("LR_APPNAME")) sb.append("&appName=").append(tracking.get("LR_APPNAME"));
            if (tracking.containsKey("LR_APPVERS")) sb.append("&appVer=").append(tracking.get("LR_APPVERS"));
            if (tracking.containsKey("LR_CARRIER")) sb.append("&carrier=").append(tracking.get("LR_CARRIER"));

            params.put("pt", sb.toString());

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            Debug.v("(log) " + error);
            // Exceptions thrown while starting the request are logged as warnings, so a failure to
            // post does not propagate to the caller.
            try {
                asyncHttpClient.post(null, "http://log.videoads.example/mobile/", params, null);
            } catch (Exception ex) {
                Debug.w("Log failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Sets the model whose parameters logError attaches; call this before any error can be logged.
     */
    public final static void setSink(AdModel model) {
        RemoteLogger.sink = model;
    }
}

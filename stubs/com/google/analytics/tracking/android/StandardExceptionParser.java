// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.StandardExceptionParser),
// which no registry serves: describes an exception by its root cause, the first frame in the
// app's packages (else the top frame) and the thread.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class StandardExceptionParser {
    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        packages.add(context.getPackageName());
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        final StackTraceElement[] trace = cause.getStackTrace();
        StackTraceElement frame = trace.length == 0 ? null : trace[0];
        search:
        for (StackTraceElement e : trace) {
            for (String p : packages) {
                if (e.getClassName().startsWith(p + ".")) {
                    frame = e;
                    break search;
                }
            }
        }
        final String where = frame == null ? "" : " (@" + frame.getClassName() + ":"
                + frame.getMethodName() + ":" + frame.getLineNumber() + ")";
        return cause.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}

// Stand-in for the error reporter library (de.quist.app.errorreporter.ExceptionReporter), which no
// registry serves. It sends no report: what it is given goes to logcat.
package de.quist.app.errorreporter;

import android.content.Context;
import android.util.Log;

public final class ExceptionReporter {
    private static final String TAG = "ExceptionReporter";

    private final String packageName;

    private ExceptionReporter(String packageName) {
        this.packageName = packageName;
    }

    public static ExceptionReporter register(Context context) {
        return new ExceptionReporter(context.getPackageName());
    }

    public void reportException(Thread thread, Throwable e, String extraMessage) {
        Log.e(TAG, packageName + " on thread " + thread.getName()
                + (extraMessage == null ? "" : ": " + extraMessage), e);
    }
}

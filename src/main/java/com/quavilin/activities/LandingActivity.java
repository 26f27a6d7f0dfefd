/*
 * Routes the app's entry point. It registers for GCM and sends an analytics event when the intent
 * names one. It then opens the login screen or the main screen, copying the incoming extras onto
 * it. For a loaded user, an embedded target intent that resolves to one of this package's
 * activities is stacked on top of the main screen.
 */
package com.quavilin.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavilin.receivers.GCMReceiver;
import com.quavilin.utils.Log;
import com.quavilin.utils.UserUtil;

import java.io.IOException;

public class LandingActivity extends Activity {
    private final static String TAG = LandingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero animation ids suppress the transition into this pass-through screen.
        overridePendingTransition(0, 0);

        Crashlytics.log(android.util.Log.DEBUG, TAG, "Landing activity has been reached");
        try {
            GCMReceiver.init(this);
        } catch (IOException e) {
            Log.w(TAG, "Unable to check gcm", e);
		}

        Intent landingIntent = getIntent();
        // Only the category is checked. A missing name or value reaches the event as null, and the
        // event value is always 0.
        if (landingIntent.hasExtra("com.quavilin.main_activity.EVENT_CATEGORY")) {
            EasyTracker tracker = EasyTracker.getInstance(this);
            tracker.send(MapBuilder.createEvent(
                    landingIntent.getStringExtra("com.quavilin.main_activity.EVENT_CATEGORY"),
                    landingIntent.getStringExtra("com.quavilin.main_activity.EVENT_NAME"),
                    landingIntent.getStringExtra("com.quavilin.main_activity.EVENT_VALUE"),
                    0L).build());
        }

        if (!UserUtil.isUserLoaded()) {
            // The clear-task and new-task flags start login in a fresh task, replacing this one.
            startActivity(new Intent(getApplicationContext(), LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(landingIntent)
            );
        } else {
            Intent target = landingIntent.hasExtra("com.quavilin.landing.ACTIVITY")
                    ? landingIntent.getParcelableExtra("com.quavilin.landing.ACTIVITY")
                    : null;
            // The array gets a second slot only when the embedded target resolves inside this
            // package. Any other target is dropped, and only the main screen starts.
            Intent intents[] = new Intent[isOwnActivity(target) ? 2 : 1];
            intents[0] = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intents[0].putExtras(landingIntent);
            if (intents.length == 2) {
                // Clears the read and write URI-grant bits on the forwarded intent and keeps every
                // other flag.
                intents[1] = target.setFlags(target.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
            // The main screen sits below the target, so leaving the target returns to the main
            // screen.
            startActivities(intents);

            finish();
        }
    }

    /**
     * Returns false for a null target, for an intent no activity resolves, and for activities in
     * another package.
     */
    private boolean isOwnActivity(Intent target) {
        if (target == null) {
            return false;
        }
        ComponentName component = target.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

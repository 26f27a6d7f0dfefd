/*
 * Asks the user to rate the app: yes opens the store page for this package, and either answer is
 * reported twice, as an analytics event and as a signed POST to user/suggestedReview.json. The
 * analytics tracker is set up in onCreateDialog and reused in onResume and the click path. The
 * static show keeps a single instance by looking up its tag first.
 */
package com.quavilin.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.api.SignedCall;

public class RateDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = RateDialog.class.getSimpleName();

    private EasyTracker tracker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        tracker = EasyTracker.getInstance(getActivity());
        // The tracker field "&cd" gets this class name before onResume sends the app view.
        tracker.set("&cd", getClass().getName());
        return new AlertDialog.Builder(getActivity(), getTheme())
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string._yes, this)
                .setNegativeButton(R.string.rate_dialog_no, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons share this listener; other button values are ignored.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                sendFeedback(false);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // If no app handles the market scheme, no store opens, but the feedback is still
                // sent.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // No app handles market links, so nothing opens.
                }
                sendFeedback(true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on the tracker set by onCreateDialog, which runs before the dialog fragment
        // resumes.
        tracker.send(MapBuilder.createAppView().build());
    }

    private void sendFeedback(boolean accepted) {
        // The event label is the answer as "true" or "false", with value 0.
        tracker.send(MapBuilder.createEvent(
                Quavilin.TrackingEventCategory.USER.name(), Quavilin.TrackingEventAction.RATE.name(),
                String.valueOf(accepted), 0L).build());
        new SignedCall("user/suggestedReview.json", "POST") {
            @Override protected final void safeOnPostExecute(com.quavilin.migration.Result result) {
                // Server-side errors are logged as warnings and local failures as info; a
                // successful result logs nothing.
                if (result.isError() && !result.isLocalError()) {
                    Crashlytics.log(Log.WARN, TAG, "Server responded something strange: " + result);
                } else if (result.isLocalError()) {
                    Crashlytics.log(Log.INFO, TAG, "Unable to report to server");
                }
            }
        }.executeInParallel("suggested", accepted ? 10 : -1);
    }

    public static void show(FragmentManager fm) {
        // Skips showing when a fragment with this tag is already in the manager, so repeated calls
        // do not stack dialogs.
        if (fm.findFragmentByTag(TAG) == null) {
            new RateDialog().show(fm, TAG);
        }
    }

    // Keeps the saved state non-empty on pre-Jelly Bean devices
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            outState.putBoolean("fake", true);
        }
    }
}

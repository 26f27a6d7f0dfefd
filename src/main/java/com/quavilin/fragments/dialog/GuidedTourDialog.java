/*
 * Yes/no prompt offering the guided tour: each answer is sent as an analytics event under the user
 * category and guide action, and yes also opens MyLoopActivity with the guide extra set to true.
 */
package com.quavilin.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.activities.MyLoopActivity;

public class GuidedTourDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private EasyTracker tracker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The tracker is fetched here, so onClick depends on the dialog having been created first.
        tracker = EasyTracker.getInstance(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_dialog_alert)
                .setMessage(R.string.dialog_guided_tour)
                .setPositiveButton(R.string._yes, this)
                .setNegativeButton(R.string.no, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons report to this listener; the event label is "yes" or "no" with value 0, and
        // any other button value does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                tracker.send(MapBuilder.createEvent(Quavilin.TrackingEventCategory.USER.toString(),
                        Quavilin.TrackingEventAction.GUIDE.toString(), "yes", 0L).build());
                startActivity(new Intent(getActivity(), MyLoopActivity.class).putExtra("com.quavilin.GUIDE", true));
                break;
            // A refusal is only tracked; the dialog closes without starting anything.
            case DialogInterface.BUTTON_NEGATIVE:
                tracker.send(MapBuilder.createEvent(Quavilin.TrackingEventCategory.USER.toString(),
                        Quavilin.TrackingEventAction.GUIDE.toString(), "no", 0L).build());
                break;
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

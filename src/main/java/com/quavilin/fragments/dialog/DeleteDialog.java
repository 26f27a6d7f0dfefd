/*
 * Base for confirm-then-delete dialogs: subclasses give the title, message, optional button labels
 * and the endpoint, and a static show builds them by class. Confirming posts the "id" argument to
 * that endpoint under a loading dialog; on success the host activity gets RESULT_OK with the
 * deleted extra and finishes, on failure the server message is toasted and the activity stays.
 */
package com.quavilin.fragments.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.api.SignedCall;
import com.quavilin.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class DeleteDialog extends DialogFragment implements DialogInterface.OnClickListener {

    protected abstract int getTitleId();
    protected abstract int getMessageId();
    protected int getNegativeButtonName() {
        return R.string.cancel;
    }
    protected int getPositiveButtonName() {
        return R.string._delete;
    }
    protected abstract String getEndpoint();

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The negative button has no listener, so it only closes the dialog; only the positive
        // button reaches onClick.
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(getTitleId())
                .setMessage(getMessageId())
                .setPositiveButton(getPositiveButtonName(), this)
                .setNegativeButton(getNegativeButtonName(), null)
                .create();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The activity is captured before the call so the result handler can still toast and
        // finish it after this dialog has closed.
        final Activity activity = getActivity();
        List<BasicNameValuePair> params = new ArrayList<>(3);
        // getInt gives 0 when the arguments hold no "id".
        params.add(new BasicNameValuePair("id", String.valueOf(getArguments().getInt("id"))));
        new SignedCall(getEndpoint(), "POST") {
            @Override protected final void onPreExecute() {
                ModalDialog.loading(activity.getFragmentManager());
            }
            @Override protected final void safeOnPostExecute(com.quavilin.migration.Result serverResult) {
                ModalDialog.dismiss(activity.getFragmentManager());
                // A true result from reportException means the call failed; the server's message,
                // or an empty string, is shown.
                if (Quavilin.reportException(DeleteVideoDialog.class.getSimpleName(), serverResult)) {
                    Toast.makeText(activity, serverResult.optString("message", ""), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.successfully_deleted, Toast.LENGTH_LONG).show();
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("com.quavilin.fragment_utils.EXTRA_DELETED", true));
                    activity.finish();
                }
            }
        }.executeInParallel(params);
    }

    static void show(FragmentManager fm, Class<? extends DeleteDialog> clazz,
                              Bundle arguments) {
        try {
            // The subclass needs a public no-argument constructor; if reflection fails the error
            // is logged and no dialog appears.
            final DialogFragment fragment = clazz.newInstance();
            fragment.setArguments(arguments);
            fragment.show(fm, "delete");
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            Log.e(DeleteDialog.class.getSimpleName(), "Unable to instantiate delete dialog", e);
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

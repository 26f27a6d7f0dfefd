/*
 * Password reset dialog shown over a login screen: it offers a username field prefilled from the
 * screen's own username field and sends it to user/remind.json, either from the Retrieve button or
 * from the keyboard action. The host activity's progress indicator covers the request and a toast
 * reports the outcome.
 */
package com.quavilin.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilin.R;
import com.quavilin.activities.AbsLoginActivity;
import com.quavilin.api.ApiTask;

public final class ForgotPasswordDialog extends DialogFragment
            implements DialogInterface.OnClickListener , TextView.OnEditorActionListener {
    private EditText username;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast in remind and the prefill below both need an AbsLoginActivity whose layout
        // holds an auth_username EditText.
        if (!(getActivity() instanceof AbsLoginActivity)) {
            throw new IllegalStateException("This dialog supports only AbsLoginActivity class. Check code");
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.forgot_dialog_view, null);
        username = (EditText) v.findViewById(R.id.auth_username);
        username.setOnEditorActionListener(this);
        username.setText(((EditText) getActivity().findViewById(R.id.auth_username)).getText().toString());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_password)
                .setMessage(getString(R.string.password_will_be_generated, getString(R.string.retrieve)))
                .setPositiveButton(R.string.retrieve, this)
                .setNegativeButton(android.R.string.no, null)
                .setView(v)
                .create();
    }

    @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action sends the request; the dialog is dismissed by hand because, unlike a
        // button press, the keyboard action does not close it. Returning true consumes the event.
        remind(username.getText().toString());
        getDialog().dismiss();
        return true;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button uses this listener; the AlertDialog closes itself after the
        // click.
        remind(username.getText().toString());
    }

    private void remind(String nickname) {
        // The activity is captured now so the callbacks can still reach it after the dialog is
        // gone.
        final AbsLoginActivity activity = (AbsLoginActivity) getActivity();
        new ApiTask() {
            @Override protected final void onPreExecute() {
                activity.showProgress();
            }
            @Override protected final void safeOnPostExecute(com.quavilin.migration.Result result) {
                activity.hideProgress();
                // An error shows the server's message, or an empty toast when it has none.
                if (result.isError()) {
                    Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.we_sent_email, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeInParallel("user/remind.json", "POST", "username", nickname);
    }

    // Keeps the saved state non-empty on pre-Jelly Bean devices
    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            outState.putBoolean("fake", true);
        }
    }
}

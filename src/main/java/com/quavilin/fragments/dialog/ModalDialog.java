package com.quavilin.fragments.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;

import com.quavilin.R;

/**
 * ModalDialog to disallow the user to perform any actions. When the dialog is shown, a progress
 * dialog with the given text shows up:
 * <code>
 *     ModalDialog.show(context.getFragmentManager(), R.string.loading);
 *
 *     // Some long time operational methods, that take some time to perform
 *
 *     ModalDialog.dismiss(context.getFragmentManager());
 * </code>
 */
public class ModalDialog extends DialogFragment {
    /**
     * Tag under which the dialog is shown and looked up again for dismissal.
     */
    private static final String TAG_LOADING = "loading";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // The text resource id is required; a missing argument reads as 0, and getString then
        // throws Resources.NotFoundException.
        int messageId = getArguments().getInt("com.quavilin.dialog.TEXT");
        progressDialog.setMessage(getString(messageId));
        return progressDialog;
    }

    public static void loading(FragmentManager fm) {
        show(fm, R.string.loading);
    }

    public static void show(FragmentManager fm, int resId) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("com.quavilin.dialog.TEXT", resId);

        DialogFragment dialog = new ModalDialog();
        dialog.setArguments(bundle);
        // Every instance shares this tag. Showing twice stacks two dialogs, and one dismiss call
        // removes only the one it finds.
        dialog.show(fm, TAG_LOADING);
    }

    public static void dismiss(FragmentManager fm) {
        DialogFragment loading = (DialogFragment) fm.findFragmentByTag(TAG_LOADING);
        // Calling dismiss with nothing shown does nothing.
        if (loading != null) {
            // Allowing state loss lets async callbacks dismiss the dialog even after the activity
            // saved its state.
            loading.dismissAllowingStateLoss();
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

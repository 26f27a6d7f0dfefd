/*
 * Confirmation dialog for cancelling an upload: it reuses the DeleteDialog layout with abort
 * wording and yes/no buttons, but on confirm it tells the upload service to terminate instead of
 * calling a server endpoint.
 */
package com.quavilin.fragments.dialog;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quavilin.R;
import com.quavilin.upload.VideoUploadService;

public class AbortUploadDialog extends DeleteDialog {
    @Override protected final int getTitleId() {
        return R.string.abort_upload;
    }

    @Override protected final int getMessageId() {
        return R.string.are_you_sure;
    }

    @Override protected final int getNegativeButtonName() {
        return R.string.no;
    }

    @Override protected final int getPositiveButtonName() {
        return R.string._yes;
    }

    @Override protected final String getEndpoint() {
        return null;
    }

    /**
     * The parent's onClick is not called, so no SignedCall is made; the video URI from the
     * arguments goes to VideoUploadService with the terminate action and the host activity closes.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        Uri uri = getArguments().getParcelable("uri");
        getActivity().startService(new Intent(getActivity(), VideoUploadService.class)
                .setData(uri)
                .setAction("com.quavilin.resumable.terminate"));
        getActivity().finish();
    }

    public static void show(FragmentManager fm, Uri videoUri) {
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("uri", videoUri);

        show(fm, AbortUploadDialog.class, arguments);
    }
}

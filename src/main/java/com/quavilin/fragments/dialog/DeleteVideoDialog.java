/*
 * Delete confirmation for a video: DeleteDialog asks with the generic are-you-sure message and, on
 * confirm, posts the video id to video/delete.json.
 */
package com.quavilin.fragments.dialog;

import android.app.FragmentManager;
import android.os.Bundle;

import com.quavilin.R;

public class DeleteVideoDialog extends DeleteDialog {

    /**
     * Stored under "id" for DeleteDialog.onClick.
     */
    public static void show(FragmentManager fm, int videoId) {
        Bundle arguments = new Bundle(1);
        arguments.putInt("id", videoId);
        show(fm, DeleteVideoDialog.class, arguments);
    }

    @Override  protected final int getTitleId() {
        return R.string.delete_video_title;
    }

    @Override  protected final int getMessageId() {
        return R.string.are_you_sure;
    }

    @Override protected final String getEndpoint() {
        return "video/delete.json";
    }

}

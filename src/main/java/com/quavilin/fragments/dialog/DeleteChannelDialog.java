/*
 * Delete confirmation for a channel: DeleteDialog shows the channel texts and, on confirm, posts
 * the channel id to channel/delete.json.
 */
package com.quavilin.fragments.dialog;

import android.app.FragmentManager;
import android.os.Bundle;

import com.quavilin.R;

public final class DeleteChannelDialog extends DeleteDialog {

    /**
     * The id is stored under "id", the key DeleteDialog.onClick reads.
     */
    public static void show(FragmentManager fm, int channelId) {
        Bundle arguments = new Bundle(1);
        arguments.putInt("id", channelId);
        show(fm, DeleteChannelDialog.class, arguments);
    }

    @Override protected final int getTitleId() {
        return R.string.delete_channel_title;
    }

    @Override protected final int getMessageId() {
        return R.string.delete_channel_message;
    }

    @Override  protected final String getEndpoint() {
        return "channel/delete.json";
    }

}

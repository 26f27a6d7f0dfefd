/*
 * An edit form for a channel's title and description. It is filled from the channel argument on
 * first creation and from the saved text after recreation, and the host reads the current text
 * through getTitle and getDescription.
 */
package com.quavilin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quavilin.R;
import com.quavilin.entities.Channel;
import com.quavilin.utils.RenderUtil;

public class ChannelInfoFragment extends QuavilinFragment {

    private EditText title;
    private EditText description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.channel_edit_info, container, false);

        title = RenderUtil.getView(root, R.id.tvTitle);
        description = RenderUtil.getView(root, R.id.tvDescription);

        // Saved text wins over the argument, so edits not yet submitted survive recreation.
        if (savedInstanceState != null) {
            title.setText(savedInstanceState.getString("com.quavilin.channel_info.TITLE"));
            description.setText(savedInstanceState.getString("com.quavilin.channel_info.DESCRIPTION"));
        } else {
            Channel channel = getArguments().getParcelable("EXTRA_CHANNEL");

            title.setText(channel.getTitle());
            description.setText(channel.getDescription());
        }

        return root;
    }

    /**
     * Valid only after onCreateView has set the fields; the result includes the user's edits.
     */
    public final String getTitle() {
        return title.getText().toString();
    }

    public final String getDescription() {
        return description.getText().toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys that onCreateView reads back.
        outState.putString("com.quavilin.channel_info.TITLE", getTitle());
        outState.putString("com.quavilin.channel_info.DESCRIPTION", getDescription());
    }

}

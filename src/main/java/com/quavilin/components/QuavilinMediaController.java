package com.quavilin.components;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

/**
 * MediaController that stays on the anchor view it is given (when there is one) instead of the
 * one the video view hands it.
 */
public class QuavilinMediaController extends MediaController {

    private final View anchor;

    public QuavilinMediaController(Context context, View anchor) {
        this(context, anchor, true);
    }

    public QuavilinMediaController(Context context, View anchor, boolean useFastForward) {
        super(context, useFastForward);
        this.anchor = anchor;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(anchor != null ? anchor : view);
    }
}

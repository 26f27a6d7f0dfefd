package com.quavilin.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener each time playback is paused or started again, e.g. from the
 * media controller's play/pause button.
 */
public class QuavilinVideoView extends VideoView {

    /**
     * Called after a pause or a (re)start; isPlaying() tells which one.
     */
    public interface OnPauseListener {
        void onPause();
    }

    private OnPauseListener onPauseListener;

    public QuavilinVideoView(Context context) {
        super(context);
    }

    public QuavilinVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuavilinVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (onPauseListener != null) {
            onPauseListener.onPause();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (onPauseListener != null) {
            onPauseListener.onPause();
        }
    }
}

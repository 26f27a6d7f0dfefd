/*
 * Handles the end of media playback by first letting the player clean up, then notifying its
 * listener.
 */
package com.misavo.library.player;

import android.media.MediaPlayer;

import com.misavo.library.dev.Debug;

final class CompletionListener implements MediaPlayer.OnCompletionListener {

    private final VideoPlayer owner;

    CompletionListener(VideoPlayer videoPlayer) {
        owner = videoPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        Debug.v("MediaPlayer.onCompletion()");
        owner.handlePlaybackEnd();
        // If completion was not yet reported, it is reported now and onComplete fires. onFinished
        // is sent in both cases.
        if (!owner.completionReported) {
            VideoPlayer.reportCompletion(owner);
            if (owner.listener != null) owner.listener.onComplete();
        }
        if (owner.listener != null) owner.listener.onFinished();
    }
}

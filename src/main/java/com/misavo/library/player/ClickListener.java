/*
 * Toggles an ad's playback on a tap. A paused ad resumes, while a playing ad pauses only when
 * pauseOnClick is enabled in the player's settings; otherwise the tap does nothing.
 */
package com.misavo.library.player;

import android.view.View;

import com.misavo.library.dev.Debug;

final class ClickListener implements View.OnClickListener {

    private final VideoPlayer owner;

    ClickListener(VideoPlayer videoPlayer) {
        owner = videoPlayer;
    }

    @Override
    public final void onClick(View v) {
        if (!owner.mediaPlayer.isPlaying()) {
            Debug.v("user click on a paused ad, calling resumeAd()");
            owner.resumeAd();
        }
        else {
            if (owner.config.settings.pauseOnClick) {
                Debug.v("pause on user-click enabled");
                owner.pauseAd();
            }
        }
    }
}

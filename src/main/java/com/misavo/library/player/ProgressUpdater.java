/*
 * Polls playback progress every 250 ms while both a media file and a URL are set, passing the
 * current position and duration to the player.
 */
package com.misavo.library.player;

import com.misavo.library.dev.Debug;

final class ProgressUpdater implements Runnable {

    private final VideoPlayer owner;

    ProgressUpdater(VideoPlayer videoPlayer) {
        owner = videoPlayer;
    }

    @Override
    public final void run() {
        if (owner.mediaFile != null && owner.videoUrl != null) {
            // The player's progress runnable is rescheduled before the position is read, so
            // polling continues even if the read throws. Clearing mediaFile or videoUrl ends the
            // loop.
            owner.postDelayed(owner.progressRunnable, 250);
            try {
                VideoPlayer.updateProgress(owner, owner.mediaPlayer.getCurrentPosition(), owner.mediaPlayer.getDuration());
            }
            catch (Exception ex) {
                Debug.w(ex.getMessage());
            }
        }
    }
}

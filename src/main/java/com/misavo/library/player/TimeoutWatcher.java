/*
 * Reports a LinearFileTimeout error if, when it runs, the video has not started and a media file
 * and URL are still set.
 */
package com.misavo.library.player;

import com.misavo.library.core.ErrorCode;
import com.misavo.library.core.ErrorEvent;
import com.misavo.library.dev.Debug;

final class TimeoutWatcher implements Runnable {

    private final VideoPlayer owner;

    TimeoutWatcher(VideoPlayer videoPlayer) {
        owner = videoPlayer;
    }

    @Override
    public final void run() {
        if (!owner.videoStarted && owner.videoUrl != null && owner.mediaFile != null) {
            Debug.w("Video stream has timed out");
            VideoPlayer.reportError(owner, new ErrorEvent(ErrorCode.LinearFileTimeout, "timeout=" + owner.config.timeoutMs + "ms " + owner.mediaFile.toString() + " url=" + owner.videoUrl));
        }
    }
}

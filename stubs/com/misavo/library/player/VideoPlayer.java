// Stand-in for the ad SDK's ad video player view (com.misavo.library.player.VideoPlayer): a view
// around a MediaPlayer with the state its listeners and runnables read.
package com.misavo.library.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.misavo.library.ad.AdSource;
import com.misavo.library.core.ErrorEvent;
import com.misavo.library.data.AdModel;
import com.misavo.library.dev.Debug;

/**
 * Holds playback state in package fields that static helpers set; reportError logs the error,
 * stops progress updates, then calls onFinished when a listener is set.
 */
public class VideoPlayer extends View {
	final MediaPlayer mediaPlayer = new MediaPlayer();
	final Runnable progressRunnable = new ProgressUpdater(this);
	AdModel config = new AdModel();
	PlayerListener listener;
	AdSource mediaFile;
	String videoUrl;
	boolean videoStarted;
	boolean completionReported;
	int position;
	int duration;

	public VideoPlayer(Context context) {
		super(context);
	}

	void resumeAd() {
		mediaPlayer.start();
	}

	void pauseAd() {
		mediaPlayer.pause();
	}

	void handlePlaybackEnd() {
		removeCallbacks(progressRunnable);
	}

	static void reportCompletion(VideoPlayer player) {
		player.completionReported = true;
	}

	static void updateProgress(VideoPlayer player, int position, int duration) {
		player.position = position;
		player.duration = duration;
	}

	static void reportError(VideoPlayer player, ErrorEvent error) {
		Debug.e(String.valueOf(error));
		player.handlePlaybackEnd();
		if (player.listener != null) {
			player.listener.onFinished();
		}
	}
}

// Stand-in for the ad SDK's player listener (com.misavo.library.player.PlayerListener).
package com.misavo.library.player;

public interface PlayerListener {
	void onComplete();

	void onFinished();
}

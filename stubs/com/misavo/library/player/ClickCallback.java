// Stand-in for the ad SDK's click-through callback (com.misavo.library.player.ClickCallback).
package com.misavo.library.player;

public interface ClickCallback {
	void onClickThrough(String url);
}

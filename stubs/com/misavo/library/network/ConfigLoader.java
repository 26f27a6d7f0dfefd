// Stand-in for the ad SDK's config loader (com.misavo.library.network.ConfigLoader): keeps the
// loaded config text or marks the load failed.
package com.misavo.library.network;

import com.misavo.library.dev.Debug;

final class ConfigLoader {
	long loadStartTime;
	String config;
	boolean failed;

	void handleLoadFailure() {
		loadFailed();
	}

	void configLoaded(String response) {
		config = response;
		failed = false;
	}

	void loadFailed() {
		failed = true;
		Debug.w("Config is not available");
	}
}

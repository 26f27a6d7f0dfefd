// Stand-in for the ad SDK's load listener (com.misavo.library.network.LoadListener).
package com.misavo.library.network;

interface LoadListener {
	void onFailure();

	void onFailure(String message);
}

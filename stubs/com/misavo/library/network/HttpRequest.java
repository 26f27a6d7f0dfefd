// Stand-in for the ad SDK's HTTP request (com.misavo.library.network.HttpRequest): its timing
// fields, and the response or error it ends with.
package com.misavo.library.network;

import com.misavo.library.ad.CreativeData;
import com.misavo.library.dev.Debug;

final class HttpRequest {
	int priority;
	long startLatency;
	long startTime;
	String url;
	CreativeData owner;
	String response;
	String error;

	static void notifyResponse(HttpRequest request, String response) {
		request.response = response;
	}

	static void notifyFailure(HttpRequest request) {
		request.handleError();
	}

	void handleError() {
		handleError("HTTP request failed");
	}

	void handleError(String message) {
		error = message;
		Debug.w("(" + priority + ") " + url + ": " + message);
	}
}

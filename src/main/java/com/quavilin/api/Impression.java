/*
 * Names playback events and pairs each one with the string the API uses for it, which getApiName
 * returns.
 */
package com.quavilin.api;

public enum Impression {
	RESUME("resume"), PAUSE("pause"), VIEW("view"), FIRST_QUARTILE("firstQuartile"), MIDPOINT("midpoint"), THIRD_QUARTILE(
			"thirdQuartile"), COMPLETE("complete"), FULLSCREEN("fullscreen"),
	LEAVE_FULLSCREEN("leaveFullscreen"), STOP("stop"), PULS("puls");

	private final String apiName;

	private Impression(final String apiName) {
		this.apiName = apiName;
	}

	public final String getApiName() {
		return apiName;
	}
}

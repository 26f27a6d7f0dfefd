package com.quavilin.api;

/**
 * Thrown if request to API ended with error code; can contain a response from the API, if one was
 * returned
 */
public final class ApiException extends Exception {
	/**
	 * API response body, if one was returned. Both fields appear in the exception message and in
	 * toString.
	 */
	private final String response;
	private final int responseCode;

	public ApiException(final String response, final int responseCode) {
		super("Server returned an error code: " + responseCode + ". Response: " + response);
		this.response = response;
		this.responseCode = responseCode;
	}

	@Override
	public final String toString() {
		return "ApiException{" + "response='" + response + '\'' + ", responseCode=" + responseCode + '}';
	}
}

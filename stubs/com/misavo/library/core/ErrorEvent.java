// Stand-in for the ad SDK's error event (com.misavo.library.core.ErrorEvent): a code and a message.
package com.misavo.library.core;

public class ErrorEvent {
	private final ErrorCode code;
	private final String message;

	public ErrorEvent(ErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}

	public ErrorCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "[ErrorEvent " + code + " " + message + "]";
	}
}

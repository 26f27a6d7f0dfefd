// Stand-in for the YuMe ad SDK's checked error (com.yume.android.sdk.YuMeException).
package com.yume.android.sdk;

public class YuMeException extends Exception {
	public YuMeException(String message) {
		super(message);
	}
}

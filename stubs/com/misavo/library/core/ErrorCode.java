// Stand-in for the ad SDK's error codes (com.misavo.library.core.ErrorCode).
package com.misavo.library.core;

public enum ErrorCode {
	LinearFileTimeout
}

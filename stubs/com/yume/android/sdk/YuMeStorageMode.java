// Stand-in for the YuMe ad SDK's ad cache storage modes (com.yume.android.sdk.YuMeStorageMode).
package com.yume.android.sdk;

public enum YuMeStorageMode {
	EXTERNAL_STORAGE
}

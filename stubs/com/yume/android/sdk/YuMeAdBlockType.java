// Stand-in for the YuMe ad SDK's ad slot types (com.yume.android.sdk.YuMeAdBlockType).
package com.yume.android.sdk;

public enum YuMeAdBlockType {
	PREROLL
}

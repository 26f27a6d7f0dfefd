// Stand-in for the YuMe ad SDK's ad events (com.yume.android.sdk.YuMeAdEvent).
package com.yume.android.sdk;

public enum YuMeAdEvent {
	AD_READY,
	AD_COMPLETED,
	AD_EXPIRED
}

// Stand-in for the YuMe ad SDK's init settings (com.yume.android.sdk.YuMeAdParams).
package com.yume.android.sdk;

public class YuMeAdParams {
	public String adServerUrl;
	public String domainId;
	public float storageSize;
	public int adTimeout;
	public int videoTimeout;
	public YuMeStorageMode eStorageMode;
}

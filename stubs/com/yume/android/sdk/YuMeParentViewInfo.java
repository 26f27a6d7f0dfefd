// Stand-in for the YuMe ad SDK's ad view placement (com.yume.android.sdk.YuMeParentViewInfo).
package com.yume.android.sdk;

public class YuMeParentViewInfo {
	public int width;
	public int height;
	public int left;
	public int top;
}

// Stand-in for the YuMe ad SDK's app callback interface (com.yume.android.sdk.YuMeAppInterface).
package com.yume.android.sdk;

import android.content.Context;

public interface YuMeAppInterface {
	void YuMeApp_EventListener(YuMeAdBlockType adBlockType, YuMeAdEvent event, String value);

	Context YuMeApp_GetApplicationContext();

	Context YuMeApp_GetActivityContext();

	YuMeParentViewInfo YuMeApp_GetParentViewInfo();
}

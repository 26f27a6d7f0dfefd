// Stand-in for the YuMe ad SDK (com.yume.android.sdk.YuMeSDKInterfaceImpl). There is no ad
// server: prefetching finds no ad, and showing an ad ends at once with AD_COMPLETED through the
// app interface, so the app goes on to its video.
package com.yume.android.sdk;

import android.widget.FrameLayout;

public class YuMeSDKInterfaceImpl {
	private YuMeAdParams params;
	private YuMeAppInterface app;
	private FrameLayout parentView;
	private boolean controlBarToggle;

	public void YuMeSDK_Init(YuMeAdParams params, YuMeAppInterface app) throws YuMeException {
		if (params == null || app == null) {
			throw new YuMeException("Ad params and app interface are required");
		}
		this.params = params;
		this.app = app;
	}

	public void YuMeSDK_SetControlBarToggle(boolean enable) throws YuMeException {
		checkInitialized();
		controlBarToggle = enable;
	}

	public void YuMeSDK_DeInit() throws YuMeException {
		checkInitialized();
		params = null;
		app = null;
		parentView = null;
	}

	/**
	 * Prefetches an ad for the slot. No ad server answers here, so nothing becomes ready.
	 */
	public void YuMeSDK_InitAd(YuMeAdBlockType adBlockType) throws YuMeException {
		checkInitialized();
	}

	public void YuMeSDK_SetParentView(FrameLayout parentView) throws YuMeException {
		checkInitialized();
		this.parentView = parentView;
	}

	/**
	 * Shows the slot's ad in the parent view. With no ad to show, the slot completes at once.
	 */
	public void YuMeSDK_ShowAd(YuMeAdBlockType adBlockType) throws YuMeException {
		checkInitialized();
		if (parentView == null) {
			throw new YuMeException("No parent view set");
		}
		app.YuMeApp_EventListener(adBlockType, YuMeAdEvent.AD_COMPLETED, null);
	}

	public void YuMeSDK_BackKeyPressed() throws YuMeException {
		checkInitialized();
	}

	private void checkInitialized() throws YuMeException {
		if (app == null) {
			throw new YuMeException("SDK is not initialized");
		}
	}
}

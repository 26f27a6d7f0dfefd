/*
 * Wraps the ad SDK to prefetch a preroll ad and show it inside a given FrameLayout. The
 * constructor configures and starts the SDK and requests the first preroll; bind then supplies the
 * activity and completion listener, and showAd hands over the parent view and plays the ad. The
 * SDK calls back into the YuMeApp_ methods for contexts, the parent view's size and ad events, and
 * these read the activity, adView and adListener fields set by bind and showAd. deinit releases
 * the SDK.
 */
package com.quavilin.yume;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.quavilin.utils.Log;
import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeException;
import com.yume.android.sdk.YuMeParentViewInfo;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;
import com.yume.android.sdk.YuMeStorageMode;

public class YumeInterfaceImplementation implements YuMeAppInterface {
	private static final String TAG = YumeInterfaceImplementation.class.getSimpleName();

	private final YuMeSDKInterfaceImpl yume;
	private final Application app;
	private Activity activity;
	private FrameLayout adView;

	/**
	 * A listener that does nothing, so an AD_COMPLETED event that arrives before bind still has
	 * something to call.
	 */
	private static final AdListener NULL_LISTENER = new AdListener() {
		@Override
		public void adCompleted() {}
	};
	private AdListener adListener = NULL_LISTENER;

	public YumeInterfaceImplementation(Application app) {
		this.app = app;
		yume = new YuMeSDKInterfaceImpl();
		// Any Throwable during setup is only logged, so the object still exists even if the SDK
		// did not start.
		try {
			YuMeAdParams oConfigObject = new YuMeAdParams();
			oConfigObject.adServerUrl = "http://plg1.yumenetworks.com/";
			oConfigObject.domainId = "YOUR_YUME_DOMAIN_ID";
			oConfigObject.storageSize = 10.0f;
			oConfigObject.adTimeout = 8;
			oConfigObject.videoTimeout = 8;
			oConfigObject.eStorageMode = YuMeStorageMode.EXTERNAL_STORAGE;
			yume.YuMeSDK_Init(oConfigObject, this);
			yume.YuMeSDK_SetControlBarToggle(true);
			prefetchAd();
		} catch (Throwable e) {
			Log.w(TAG, "Unable to initialize yume", e);
		}
	}

	public final void deinit() {
		try {
			yume.YuMeSDK_DeInit();
		} catch (YuMeException e) {
			Log.w(TAG, "Unable to deinit yume", e);
		}
	}

	private void prefetchAd() throws YuMeException {
		yume.YuMeSDK_InitAd(YuMeAdBlockType.PREROLL);
	}

	@Override
	public void YuMeApp_EventListener(YuMeAdBlockType yuMeAdBlockType, YuMeAdEvent event, String value) {
		Crashlytics.log(android.util.Log.DEBUG, TAG, "Received event " + event);

		switch (event) {
			case AD_READY:
				break;
			case AD_COMPLETED:
				adListener.adCompleted();
				break;
			case AD_EXPIRED:
				try {
					Crashlytics.log(android.util.Log.DEBUG, TAG, "Ads expired. Refetching");
					// An expired prefetched ad is requested again, so that a fresh one is ready
					// for the next showAd.
					prefetchAd();
				} catch (YuMeException e) {
					Log.w(TAG, "Unable to prefetch ad after being expired", e);
				}
				break;
			default:
				//Do nothing
		}
	}

	@Override
	public Context YuMeApp_GetApplicationContext() {
		Crashlytics.log(android.util.Log.DEBUG, TAG, "Returning application context " + app);
		return app;
	}

	@Override
	public Context YuMeApp_GetActivityContext() {
		Crashlytics.log(android.util.Log.DEBUG, TAG, "Returning activity context " + activity);
		// Returns null until bind has set an activity.
		return activity;
	}

	@Override
	public YuMeParentViewInfo YuMeApp_GetParentViewInfo() {
		Crashlytics.log(android.util.Log.DEBUG, TAG, "Trying to get parent view info");
		// There is no parent view to report until showAd sets adView; after that the ad fills it
		// from its top-left corner at its current size.
		if (adView == null) {
			return null;
		}
		YuMeParentViewInfo info = new YuMeParentViewInfo();
		info.width = adView.getWidth();
		info.height = adView.getHeight();
		info.left = 0;
		info.top = 0;
		return info;
	}

	public final void bind(Activity activity, AdListener adListener) throws YuMeException {
		this.activity = activity;
		this.adListener = adListener;
	}

	public final void showAd(FrameLayout parentView) throws YuMeException {
		Crashlytics.log(
			android.util.Log.DEBUG,
			TAG,
			String.format(
				"Setting parent view with dimensions %dx%d",
				parentView.getWidth(),
				parentView.getHeight()
			)
		);
		// The layout params are pinned to the view's current pixel size, so calling this before
		// layout fixes the view at 0x0.
		ViewGroup.LayoutParams params = parentView.getLayoutParams();
		params.width = parentView.getWidth();
		params.height = parentView.getHeight();
		parentView.setLayoutParams(params);
		adView = parentView;
		yume.YuMeSDK_SetParentView(parentView);
		yume.YuMeSDK_ShowAd(YuMeAdBlockType.PREROLL);
	}

	public final void onBackPressed() {
		try {
			yume.YuMeSDK_BackKeyPressed();
		} catch (YuMeException e) {
			Log.w(TAG, "Exception during back pressed", e);
		}
	}

	public final void resizeAdLayout(Point point) {
		Crashlytics.log(android.util.Log.INFO, TAG, "resizeAdLayout");
		Crashlytics.log(android.util.Log.INFO, TAG, "w:" + point.x + " - h:" + point.y);

		// Does nothing before showAd; a view without layout params gets new FrameLayout params of
		// the given size.
		if (adView != null) {
			ViewGroup.LayoutParams params = adView.getLayoutParams();
			if (params == null) {
				params = new FrameLayout.LayoutParams(point.x, point.y);
			} else {
				params.width = point.x;
				params.height = point.y;
			}
			adView.setLayoutParams(params);
		}
	}

	public interface AdListener {
		void adCompleted();
	}
}

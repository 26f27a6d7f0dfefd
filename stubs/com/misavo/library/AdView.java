// Stand-in for the ad SDK's VPAID ad view (com.misavo.library.AdView). There is no ad server:
// initAd finds no ad and reports "AdError", and startAd ends at once with "AdStopped", so the
// app's own handlers hide this view and play the video.
package com.misavo.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends FrameLayout {
	private final Map<String, List<VPAIDEventListener>> listeners = new HashMap<String, List<VPAIDEventListener>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addEventListener(String type, VPAIDEventListener listener) {
		List<VPAIDEventListener> list = listeners.get(type);
		if (list == null) {
			list = new ArrayList<VPAIDEventListener>();
			listeners.put(type, list);
		}
		list.add(listener);
	}

	/**
	 * Asks for an ad with the given config. No ad can be had here, so "AdError" follows.
	 */
	public void initAd(Map<String, String> config) {
		dispatch(new VPAIDEvent("AdError", "no ad available for " + config));
	}

	/**
	 * Plays the loaded ad. With nothing loaded the ad ends at once with "AdStopped".
	 */
	public void startAd() {
		dispatch(new VPAIDEvent("AdStopped", null));
	}

	/**
	 * Events reach the listeners later on the main thread, as they would from a loading ad.
	 */
	private void dispatch(final VPAIDEvent event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<VPAIDEventListener> list = listeners.get(event.getType());
				if (list != null) {
					for (VPAIDEventListener listener : new ArrayList<VPAIDEventListener>(list)) {
						listener.onEvent(event);
					}
				}
			}
		});
	}
}

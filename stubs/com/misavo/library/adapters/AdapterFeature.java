// Stand-in for the ad SDK's adapter features (com.misavo.library.adapters.AdapterFeature).
package com.misavo.library.adapters;

public enum AdapterFeature {
	COUNTDOWN,
	CLICK_BTN
}

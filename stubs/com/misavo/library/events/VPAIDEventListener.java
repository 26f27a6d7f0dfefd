// Stand-in for the ad SDK's VPAID event listener (com.misavo.library.events.VPAIDEventListener).
package com.misavo.library.events;

public interface VPAIDEventListener {
	void onEvent(VPAIDEvent event);
}

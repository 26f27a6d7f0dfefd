// Stand-in for the ad SDK's VPAID event (com.misavo.library.events.VPAIDEvent): its type and an
// optional message, shown by toString.
package com.misavo.library.events;

public class VPAIDEvent {
	private final String type;
	private final String message;

	public VPAIDEvent(String type, String message) {
		this.type = type;
		this.message = message;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "[VPAIDEvent " + type + (message != null ? " " + message : "") + "]";
	}
}

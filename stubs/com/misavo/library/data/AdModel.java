// Stand-in for the ad SDK's publisher data model (com.misavo.library.data.AdModel): the skin's
// labels and the player's settings and timeout.
package com.misavo.library.data;

public class AdModel {
	public final Labels labels = new Labels();
	public final Settings settings = new Settings();
	public boolean playerHandles;
	public int timeoutMs;

	public static class Labels {
		public String adCounterFormat;
		public String countdownFormat;
		public String clickButtonText;
	}

	public static class Settings {
		public boolean pauseOnClick;
	}
}

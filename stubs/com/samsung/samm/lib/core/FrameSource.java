// Stand-in for the pen SDK's animation frame source (com.samsung.samm.lib.core.FrameSource): holds
// its frame config.
package com.samsung.samm.lib.core;

public class FrameSource {
	private final Config config = new Config();

	public Config getConfig() {
		return config;
	}

	public static class Config {
	}
}

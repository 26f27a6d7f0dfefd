// Stand-in for the pen SDK's embedded-file data (com.samsung.samm.lib.core.EmbedData): mode, layer
// and path of a session's embedded file; none is embedded until the SDK saves one.
package com.samsung.samm.lib.core;

public class EmbedData {
	private final String rootDir;
	private final String sessionDir;
	private int mode;
	private int layer;
	private String path;

	public EmbedData(String rootDir, String sessionDir) {
		this.rootDir = rootDir;
		this.sessionDir = sessionDir;
	}

	public int getMode() {
		return mode;
	}

	public int getLayer() {
		return layer;
	}

	public String getPath() {
		return path;
	}
}

// Stand-in for the pen SDK's embedded-file data (com.samsung.samm.lib.core.EmbedData): mode, layer
// and path of a session's embedded file. Nothing embeds a file here, so they stay 0, 0 and null.
package com.samsung.samm.lib.core;

public class EmbedData {
	private int mode;
	private int layer;
	private String path;

	public EmbedData(String rootDir, String sessionDir) {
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

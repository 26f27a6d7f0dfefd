/*
 * Holds request parameters in a map plus a URL; setErc stores its value under the key "erc".
 */
package com.misavo.library.ad;

import java.util.HashMap;
import java.util.Map;

public final class AdSource {
	public Map params;
	public String url;

	public AdSource() {
		params = new HashMap();
	}

	public final void setErc(String s) {
		params.put("erc", s);
	}

	/**
	 * Prints the map's own string form, so the parameter order follows the HashMap.
	 */
	public final String toString() {
		return "[AdSource " + params + " url=" + url + "]";
	}
}

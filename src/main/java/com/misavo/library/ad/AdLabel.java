/*
 * Holds a label, an untyped entries list and a counter used as a numeric suffix.
 */
package com.misavo.library.ad;

import java.util.ArrayList;

public final class AdLabel {
	public ArrayList entries;
	public int count;
	public String label;

	public AdLabel(String label) {
		entries = new ArrayList();
		this.label = label;
	}

	/**
	 * Appends the count only when positive: label "Ad" with count 2 gives "Ad2", with count 0 just
	 * "Ad".
	 */
	public final String formatLabel() {
		return label + (count > 0 ? count : "");
	}
}

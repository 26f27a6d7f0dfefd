/*
 * Holds one creative's priority, texts, URL, sources, parameters and tracking list; the
 * constructor and reset both go through initialize, so reset restores the same defaults.
 */
package com.misavo.library.ad;

import java.util.ArrayList;
import java.util.HashMap;

public final class CreativeData {
	public int priority;
	public ArrayList sources;
	public HashMap parameters;
	public String name;
	public String title;
	public String text;
	public String label;
	public String url;
	public ArrayList tracking;

	public CreativeData() {
		initialize();
	}

	private void initialize() {
		priority = 0;
		name = null;
		title = null;
		text = null;
		url = null;
		sources = new ArrayList();
		parameters = new HashMap();
		label = null;
		tracking = new ArrayList();
	}

	/**
	 * Assigns new empty collections rather than clearing the old ones, so lists handed out earlier
	 * keep their contents.
	 */
	public final void reset() {
		initialize();
	}
}

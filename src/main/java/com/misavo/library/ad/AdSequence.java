/*
 * Holds an untyped item list, an untyped lookup map and a level fixed at construction.
 */
package com.misavo.library.ad;

import java.util.ArrayList;
import java.util.HashMap;

public final class AdSequence {
	public ArrayList items;
	public HashMap lookup;
	public final int level;

	public AdSequence(int level) {
		items = new ArrayList();
		lookup = new HashMap();
		this.level = level;
	}
}

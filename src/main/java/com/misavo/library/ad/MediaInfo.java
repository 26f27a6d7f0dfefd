/*
 * Holds a language and text with required and tracked flags, both starting false.
 */
package com.misavo.library.ad;

public final class MediaInfo {
	public boolean required;
	public boolean tracked;
	public String language;
	public String text;

	public MediaInfo() {
		required = false;
		tracked = false;
	}
}

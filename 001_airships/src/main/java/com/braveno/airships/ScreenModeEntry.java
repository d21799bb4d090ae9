/*
 * Holds one screen size together with its full-screen, windowed-full-screen and windowed modes.
 * Entries sort by pixel area, largest first, and are equal only when width, height and the custom
 * flag all match.
 */
package com.braveno.airships;

import com.braveno.catengine.util.ScreenMode;

public class ScreenModeEntry implements Comparable<ScreenModeEntry> {
	public int w;
	public int h;
	public ScreenMode fullScreen;
	public ScreenMode windowedFullScreen;
	public ScreenMode windowed;
	public final boolean custom;

	public ScreenModeEntry(int w, int h, boolean custom) {
		this.w = w;
		this.h = h;
		this.custom = custom;
	}

	/**
	 * For example, 1920×1080 (2073600) against 1280×720 (921600) gives a negative result, so the
	 * larger size sorts first. Two different sizes with the same area compare as 0.
	 */
	@Override
	public int compareTo(ScreenModeEntry o) {
		// Reverse order!
		return o.w * o.h - w * h;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ScreenModeEntry)) { return false; }
		ScreenModeEntry sme2 = (ScreenModeEntry) o;
		return w == sme2.w && h == sme2.h && custom == sme2.custom;
	}

	@Override
	public int hashCode() {
		return w + h * 10000 + (custom ? 1 : 0);
	}

}

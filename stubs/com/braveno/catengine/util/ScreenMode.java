// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine.util;

/** A display mode: size, exclusive fullscreen, or borderless fullscreen window. */
public class ScreenMode {
	public final int width, height;
	public final boolean fullscreen;
	public final boolean fullscreenWindow;

	public ScreenMode(int width, int height, boolean fullscreen) {
		this(width, height, fullscreen, false);
	}

	public ScreenMode(int width, int height, boolean fullscreen, boolean fullscreenWindow) {
		this.width = width;
		this.height = height;
		this.fullscreen = fullscreen;
		this.fullscreenWindow = fullscreenWindow;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ScreenMode)) { return false; }
		ScreenMode m = (ScreenMode) o;
		return width == m.width && height == m.height && fullscreen == m.fullscreen && fullscreenWindow == m.fullscreenWindow;
	}

	@Override
	public int hashCode() {
		return ((width * 31 + height) * 31 + (fullscreen ? 1 : 0)) * 31 + (fullscreenWindow ? 1 : 0);
	}

	@Override
	public String toString() {
		return width + "x" + height + (fullscreen ? " fullscreen" : fullscreenWindow ? " fullscreen window" : " windowed");
	}
}

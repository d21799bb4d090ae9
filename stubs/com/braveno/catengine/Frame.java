// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine;

import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** One rendered frame: the live Slick Graphics, the display mode and the frame's fresh hook list. */
public class Frame {
	private final Object renderer;
	private final ScreenMode mode;
	private final Hooks hooks;
	final Pt cursor;

	Frame(Object renderer, ScreenMode mode, Hooks hooks, Pt cursor) {
		this.renderer = renderer;
		this.mode = mode;
		this.hooks = hooks;
		this.cursor = cursor;
	}

	public ScreenMode mode() {
		return mode;
	}

	/** The live org.newdawn.slick.Graphics of the screen. */
	public Object nativeRenderer() {
		return renderer;
	}

	/** The hook list of this frame; the engine dispatches it on the next input step. */
	public Hooks hooks() {
		return hooks;
	}
}

/*
 * Test screen for mouse input: each input pass stores the click and mouse-down points, and render
 * marks each with a coloured bar and label on a black background. It also draws a toggle that
 * flips a flag and a button whose presses are counted and shown.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

public strictfp class ClickTestScreen implements Screen {
	Pt clickPt = null;
	Pt mouseDownPt = null;
	boolean togg = false;

	int count = 0;
	
	@Override
	public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		in.setCursorVisible(true);
		// Both points are overwritten on every input pass, so the markers only reflect what the
		// latest pass reported.
		clickPt = in.clicked();
		mouseDownPt = in.mouseDown();
	}

	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.rect(Clr.BLACK, 0, 0, sm.width, sm.height);
		if (clickPt != null) {
			d.text("[GREEN]Clicking", AGame.FOUNT, 5, 5);
			d.rect(Clr.GREEN, clickPt.x, clickPt.y, 2, 20);
		}
		if (mouseDownPt != null) {
			d.text("[YELLOW]Mousedown", AGame.FOUNT, 5, 20);
			d.rect(Clr.YELLOW, mouseDownPt.x, mouseDownPt.y, 2, 20);
		}
		
		// The count rises inside the button's callback and is shown here on the following render.
		d.text("Button count: " + count, AGame.FOUNT, 5, 35);
		
		d.toggle(100, 100, 100, "Toggle", null, new InputRunnable() {
			@Override public void run(Input in) { togg = !togg; }
		}, togg, true);
		
		d.button(100, 130, 100, "Clickme", new Runnable() {
			public void run() { count++; }
		});
	}

	@Override
	public ArrayList<String> music() {
		return null;
	}

	@Override
	public String appearancePostfix() {
		return "DAY";
	}

	@Override
	public boolean alwaysUseAppearancePostfix() {
		return false;
	}	
}

/*
 * Info panel that, while a ship is being edited with the editor overlay active, lists the editor
 * overlay types for that ship's type as toggle buttons down the top-right corner. Clicking a
 * button or pressing its number key in tick sets eo.eot and raises eo.needForced. draw records the
 * panel's left edge and bottom in left and bottom.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class OverlayChooserPanel implements UniScreen.InfoPanel {
	public int left = 100000;
	public int bottom = 0;
	
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		// These are reset on every draw, so when the panel draws nothing, left stays at 100000 and
		// bottom at the top-bar offset.
		left = 100000;
		bottom = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		if (us.hideUI) {
			return;
		}
		if (!(us.intent instanceof EditShipIntent)) {
			return;
		}
		final EditorOverlay eo = us.shipOverlay(EditorOverlay.class);
		if (!eo.active) {
			return;
		}
		// Width is the widest overlay name, but never below 100. For example, names 80 and 130
		// pixels wide give w = 130 and x = sm.width - 130 - SIDE_CLEARANCE.
		int w = 100;
		for (EditorOverlayType eot : eo.overlays.get(((EditShipIntent) us.intent).getShip(us).type)) {
			w = StrictMath.max(w, d.tw(eot.name()));
		}
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int x = sm.width - w - MyDraw.SIDE_CLEARANCE;
		left = x;
		int hotkey = 1;
		boolean tio = us.textInputOccurring();
		for (final EditorOverlayType eot : eo.overlays.get(((EditShipIntent) us.intent).getShip(us).type)) {
			// Only the first nine buttons show a hotkey label, and none do while text input is
			// active, since typing would otherwise switch overlays.
			d.toggle(x, y, w, eot.name(), (hotkey < 10 && !tio) ? ("" + hotkey) : null, new InputRunnable() { public void run(Input in) {
				eo.eot = eot;
				eo.needForced = true;
			}}, eo.eot == eot, true);
			hotkey++;
			d.tooltip(x, y, w, MyDraw.BUTTON_H, eot.explanation());
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		bottom = y + MyDraw.UI_SPACING;
	}
	
	public void tick(Input in, int ms, UniScreen us) {
		if (us.hideUI) {
			return;
		}
		if (!(us.intent instanceof EditShipIntent)) {
			return;
		}
		
		EditorOverlay eo = us.shipOverlay(EditorOverlay.class);
		if (!eo.active) {
			return;
		}
		// Hotkeys are ignored during text input, matching the hidden labels in draw. Key "1" maps
		// to the first type in the same order draw uses.
		if (us.textInputOccurring()) {
			return;
		}
		
		int hotkey = 1;
		for (EditorOverlayType eot : eo.overlays.get(((EditShipIntent) us.intent).getShip(us).type)) {
			if (in.keyPressed("" + hotkey)) {
				eo.eot = eot;
				eo.needForced = true;
			}
			hotkey++;
		}
	}

	public boolean chatEnabled(UniScreen us) {
		return false;
	}

	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}

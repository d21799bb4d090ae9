/*
 * Draws the selected city's name in the top-left corner in the big font. It appends a high-alert
 * note during espionage and the owner's money otherwise. Nothing is drawn when the UI is hidden or
 * no city is set, and it claims no input, scrolling, chat or arrow keys.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class CityNameOverlay implements UniScreen.InfoPanel {
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.hideUI) { return; }
		if (us.city == null) { return; }
		if (us.intent instanceof EspionageIntent) {
			// The alert suffix appears only when alertAmount is positive, so a city not on alert
			// shows its bare name.
			d.text(us.city.alertAmount > 0 ? us.city.name + " " + Lang._t("High_Alert_") : us.city.name, AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
		} else {
			d.text(us.city.name + " $" + us.wm.owner(us.city).money, AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
		}
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {}
	
	@Override
	public boolean chatEnabled(UniScreen us) { return false; }
	
	@Override
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	
	@Override
	public boolean arrowKeysInUse(UniScreen us) { return false; }
}

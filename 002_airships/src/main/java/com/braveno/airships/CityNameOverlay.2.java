/*
 * Info panel that draws the current city's name in the big font at the top-left inset, unless the
 * UI is hidden or no city is chosen. In espionage mode a high-alert note is appended when the
 * city's alert amount is positive; otherwise the owning side's money is shown. It takes no input,
 * scrolling or chat.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class CityNameOverlay implements UniScreen.InfoPanel {
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.hideUI) { return; }
		if (us.city == null) { return; }
		if (us.intent instanceof EspionageIntent) {
			d.text((us.city.alertAmount > 0 ? us.city.name + " " + Lang._t("High_Alert_") : us.city.name), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
		} else {
			d.text(us.city.name + " $" + us.wm.owner(us.city).getMoney(), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
		}
	}
	public void tick(Input in, int ms, UniScreen us) {}
	public boolean chatEnabled(UniScreen us) { return false; }
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	public boolean arrowKeysInUse(UniScreen us) { return false; }
}

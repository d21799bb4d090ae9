/*
 * Intent for viewing a city during espionage: zooms out to its defences on the first tick, and in
 * multiplayer keeps the strategic game ticking and switches to the combat screen when combat info
 * names this city as defender.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class EspionageIntent implements UniScreen.Intent {
	public final StrategicScreen ss;
	public boolean first = true;
	
	public EspionageIntent(StrategicScreen ss) {
		this.ss = ss;
	}
	
	public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			ZoomToFitButton.zoomOutToDefences(in, us);
			first = false;
		}
		if (!ss.w.isMultiplayer()) { return; }
		
		if (ss.backgroundTick(ms)) { return; }
		
		if (ss.w.combatInfo != null && ss.w.combatInfo.defendingLoc == us.city && ss.combatUniScreen != null) {
			ss.g.s = ss.combatUniScreen;
			ss.combatUniScreen.forciblyPulled = true;
		}
	}
	public boolean showOutside() { return true; }
	public boolean showDecals() { return true; }
	public boolean drawAsBlueprint() { return false; }
	public boolean allowMultiSelect() { return false; }
}

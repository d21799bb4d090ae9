/*
 * Screen intent for viewing a city during espionage. On its first tick it zooms out to show the
 * defences. In multiplayer it keeps the strategic game ticking in the background, and it pulls the
 * player onto the combat screen when combat starts at the city being viewed.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class EspionageIntent implements UniScreen.Intent {
	public final StrategicScreen ss;
	public boolean first = true;
	public EspionageIntent(StrategicScreen ss) {
		this.ss = ss;
	}
	
	@Override public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			ZoomToFitButton.zoomOutToDefences(in, us);
			first = false;
		}
		if (ss.w.isMultiplayer()) {
			// A true result from backgroundTick ends this tick before the combat check.
			if (ss.backgroundTick(ms)) {
				return;
			}
			if (ss.w.combatInfo != null && ss.w.combatInfo.defendingLoc == us.city && ss.combatUniScreen != null) {
				ss.g.s = ss.combatUniScreen;
				ss.combatUniScreen.forciblyPulled = true;
			}
		}
	}

	@Override public boolean showOutside() {
		return true;
	}

	@Override public boolean showDecals() {
		return true;
	}

	@Override public boolean drawAsBlueprint() {
		return false;
	}

	@Override public boolean allowMultiSelect() {
		return false;
	}
}

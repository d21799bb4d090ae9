/*
 * Drives the UniScreen while a city's defences are arranged. On the first tick it zooms out to fit
 * them. In multiplayer it keeps the strategic screen ticking in the background and switches to the
 * combat screen when a combat defends this city. Ship placement is limited to the right-hand
 * rectangle.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DefencesIntent implements UniScreen.Intent, RestrictsShipPlacement, HasStrategicScreen {
	public StrategicScreen ss;
	public boolean first = true;

	@Override
	public StrategicScreen getStrategicScreen() { return ss; }
	
	public DefencesIntent(StrategicScreen ss) {
		this.ss = ss;
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// The first flag is cleared after the zoom, so the zoom runs once per intent.
		if (first) { ZoomToFitButton.zoomOutToDefences(in, us); first = false; }
		if (ss.w.isMultiplayer()) {
			// A true result from backgroundTick ends this tick before the combat check.
			if (ss.backgroundTick(ms)) { return; }
			if (ss.w.combatInfo != null && ss.w.combatInfo.defendingLoc == us.city && ss.combatUniScreen != null) {
				// Pull!
				ss.g.s = ss.combatUniScreen;
				// Marks the combat screen as having been switched to by force.
				ss.combatUniScreen.forciblyPulled = true;
			}
		}
	}

	@Override public boolean showOutside() { return false; }
	@Override public boolean showDecals() { return true; }
	@Override public Rect2D placementLimits(int sideIndex, UniScreen us) { return SingleCombatSetupIntent.RIGHT_RECT; }
	@Override public boolean drawAsBlueprint() { return false; }
	@Override public boolean allowMultiSelect() { return false; }

}

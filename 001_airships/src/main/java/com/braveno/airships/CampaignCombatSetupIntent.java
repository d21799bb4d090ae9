/*
 * Governs ship placement before a campaign battle. The first tick zooms the view to fit, sides 0
 * and 1 are held to the left and right placement rectangles, and leaving restores the strategic
 * screen after running the world's immediate post-combat step and then the screen's own.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class CampaignCombatSetupIntent implements UniScreen.Intent, RestrictsShipPlacement, HasCombatInfo {
	public StrategicScreen ss;
	public CombatInfo ci;
	
	/**
	 * Cleared after the first tick, so the zoom-to-fit runs only once.
	 */
	public boolean first = true;

	public CampaignCombatSetupIntent(StrategicScreen ss, CombatInfo ci) {
		this.ss = ss;
		this.ci = ci;
	}
	
	public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			ZoomToFitButton.zoomToFit(in, us, 1);
			first = false;
		}
	}

	public void leave(UniScreen us) {
		us.g.s = ss;
		ss.w.immediatePostCombat();
		ss.postCombat();
	}

	@Override public Rect2D placementLimits(int sideIndex, UniScreen us) {
		switch (sideIndex) { 
			case 0: return SingleCombatSetupIntent.LEFT_RECT;
			case 1: return SingleCombatSetupIntent.RIGHT_RECT;
			// Any side index other than 0 or 1 gets no rectangle.
			default: return null;
		}
	}

	@Override public boolean showOutside() { return false; }

	@Override public boolean showDecals() { return true; }

	@Override public boolean drawAsBlueprint() { return false; }

	@Override public boolean allowMultiSelect() { return true; }

	@Override public CombatInfo getCombatInfo() { return ci; }

	@Override public StrategicScreen getStrategicScreen() { return ss; }
}

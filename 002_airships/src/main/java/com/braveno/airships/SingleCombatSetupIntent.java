/*
 * Configures the single-combat setup screen. On its first tick it zooms the view out through
 * ZoomToFitButton. It limits ship placement to LEFT_RECT for side 0 and RIGHT_RECT for side 1. It
 * also holds the chosen AI quality and answers the screen's display questions with fixed values.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class SingleCombatSetupIntent implements UniScreen.Intent, RestrictsShipPlacement, CombatSettingsIntent {
	public boolean first = true;
	public AIQuality ai = AIQuality.NORMAL;
	
	@Override public AIQuality getAIQuality() { return ai; }
	@Override public void setAIQuality(AIQuality quality) { this.ai = quality; }	

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			ZoomToFitButton.zoomOut(in, us);
			// Clearing the flag after one zoom means later ticks leave the player's zoom alone.
			first = false;
		}
	}

	@Override
	public Rect2D placementLimits(int sideIndex, UniScreen us) {
		switch (sideIndex) {
			case 0: return LEFT_RECT;
			case 1: return RIGHT_RECT;
		}
		// Any side index other than 0 or 1 gets null.
		return null;
	}
	
	public static final Rect2D LEFT_RECT = new Rect2D(-2800.0, -1088.0, 2700.0, 1728.0);

    public static final Rect2D RIGHT_RECT = new Rect2D(100.0, -1088.0, 2700.0, 1728.0);

	@Override public boolean showOutside() {
		return false;
	}

	@Override public boolean showDecals() { return true; }

	@Override public boolean drawAsBlueprint() {
		return false;
	}

	@Override public boolean allowMultiSelect() {
		return true;
	}
}

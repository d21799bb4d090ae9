/*
 * Setup screen before a single combat. It zooms out once on its first tick and limits ship
 * placement for side 0 to LEFT_RECT and for side 1 to RIGHT_RECT. It also holds the chosen AI
 * quality.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class SingleCombatSetupIntent implements UniScreen.Intent, RestrictsShipPlacement, CombatSettingsIntent {
	/**
	 * Both rectangles share the same y origin and size values; the left one starts at x -2800 and
	 * the right one at x 100.
	 */
	public static final Rect2D LEFT_RECT = new Rect2D(-2800, -1088, 2700, 1728);
	public static final Rect2D RIGHT_RECT = new Rect2D(100, -1088, 2700, 1728);
	
	/**
	 * Cleared after the first tick, so the zoom-out happens only once per instance.
	 */
	public boolean first = true;

	public AIQuality ai = AIQuality.NORMAL;
	@Override public AIQuality getAIQuality() { return ai; }
	@Override public void setAIQuality(AIQuality quality) { ai = quality; }
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			ZoomToFitButton.zoomOut(in, us);
			first = false;
		}
	}

	@Override
	public Rect2D placementLimits(int sideIndex, UniScreen us) {
		switch (sideIndex) {
		case 0: return LEFT_RECT;
		case 1: return RIGHT_RECT;
		// Any side index other than 0 or 1 gets null.
		default: return null;
		}
	}

	@Override public boolean showOutside() { return false;	}
	@Override public boolean showDecals() { return true; }
	@Override public boolean drawAsBlueprint() { return false; }
	@Override public boolean allowMultiSelect() { return true; }
}

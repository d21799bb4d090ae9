/*
 * Setup phase of a mission. On its first tick it records the player's existing ships as a free
 * base fleet, zooms out and resets every ship's tentacles. The budget then counts only ships added
 * beyond that fleet, and placement is limited to fixed left or right rectangles for sides 0 and 1.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.ArrayList;

public class MissionSetupIntent implements UniScreen.Intent, RestrictsShipPlacement {
	private boolean first = true;
	public final MissionSequence seq;
	public final MissionSequence.Mission mission;
	public final boolean tryOnly;
	public boolean startMessageShown = false;
	public ArrayList<Airship> playerBaseFleet = new ArrayList<Airship>();

	public MissionSetupIntent(boolean tryOnly, MissionSequence seq, MissionSequence.Mission mission) {
		this.tryOnly = tryOnly;
		this.seq = seq;
		this.mission = mission;
	}

	public int getBudgetSpent(UniScreen us) {
		int b = 0;
		for (Airship s: us.combat.sides.get(mission.playerSideIndex).ships) {
			// Base fleet ships cost nothing; membership goes through ArrayList.contains, which
			// relies on Airship's equals.
			if (playerBaseFleet.contains(s)) { continue; }
			b += s.getCost();
		}
		return b;
	}

	public int getBudgetLeft(UniScreen us) {
		// Can go negative: a budget of 1000 with 1200 spent gives -200.
		return mission.playerBudget - getBudgetSpent(us);
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			// Until this first tick the list is empty, so every ship counts toward the budget.
			playerBaseFleet = new ArrayList<Airship>(us.combat.sides.get(mission.playerSideIndex).ships);
			ZoomToFitButton.zoomOut(in, us);
			first = false;
			for (Combat.Side s: us.combat.sides) {
				for (Airship ship : s.ships) {
					ship.resetTentacles();
				}
			}
		}
	}

	@Override
	public boolean showOutside() {
		return false;
	}

	@Override
	public boolean showDecals() {
		return true;
	}

	@Override
	public boolean drawAsBlueprint() {
		return false;
	}

	@Override
	public boolean allowMultiSelect() {
		return false;
	}

	@Override
	public Rect2D placementLimits(int sideIndex, UniScreen us) {
		switch (sideIndex) {
			case 0:
				return SingleCombatSetupIntent.LEFT_RECT;
			case 1:
				return SingleCombatSetupIntent.RIGHT_RECT;
			default:
				// Sides beyond 0 and 1 get no placement rectangle.
				return null;
		}
	}
}

/*
 * Screen intent for arranging a mission's fleet before play. On the first tick it snapshots the
 * player side's current ships as the base fleet, zooms out, and resets tentacles on every ship of
 * every side. Budget spent is the summed cost of player ships not in that snapshot. Ship placement
 * is limited to the left rectangle for side 0 and the right one for side 1.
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
	/**
	 * Stays empty until the first `tick`, so budget figures read before then count every player
	 * ship.
	 */
	public ArrayList<Airship> playerBaseFleet = new ArrayList<>();

	public MissionSetupIntent(boolean tryOnly, MissionSequence seq, MissionSequence.Mission mission) {
		this.tryOnly = tryOnly;
		this.seq = seq;
		this.mission = mission;
	}
	
	public int getBudgetSpent(UniScreen us) {
		int b = 0;
		for (Airship s : us.combat.sides.get(mission.playerSideIndex).ships) {
			if (playerBaseFleet.contains(s)) continue;
			b += s.getCost();
		}
		return b;
	}
	
	/**
	 * Goes negative when added ships cost more than `mission.playerBudget`.
	 */
	public int getBudgetLeft(UniScreen us) {
		return mission.playerBudget - getBudgetSpent(us);
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			playerBaseFleet = new ArrayList<>(us.combat.sides.get(mission.playerSideIndex).ships);
			ZoomToFitButton.zoomOut(in, us);
			first = false;
			for (Combat.Side s : us.combat.sides) {
				for (Airship ship : s.ships) {
					ship.resetTentacles();
				}
			}
		}
	}

	@Override public boolean showOutside() { return false; }
	@Override public boolean showDecals() { return true; }
	@Override public boolean drawAsBlueprint() { return false; }
	@Override public boolean allowMultiSelect() { return false; }

	@Override
	public Rect2D placementLimits(int side, UniScreen us) {
		switch (side) {
			case 0: return SingleCombatSetupIntent.LEFT_RECT;
			case 1: return SingleCombatSetupIntent.RIGHT_RECT;
			default:
				return null;
		}
	}
}

/*
 * During multiplayer setup, draws a header comparing the setup fleet's total cost with the
 * intent's cost limit. The header turns to the error colour when the total is over the limit.
 * fleetCost is static and public, so other code can reuse the same total.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class FleetCostPanel implements UniScreen.InfoPanel {
	/**
	 * Landscaping cost is added only in multiplayer setup. For example, ships costing 300 and 200
	 * plus landscaping of 50 give 550.
	 */
	public static int fleetCost(UniScreen us) {
		int c = 0;
		for (Airship as : us.setupFleet) { c += as.getCost(); }
		if (us.intent instanceof MultiplayerSetupIntent) {
			c += ((MultiplayerSetupIntent) us.intent).landscapingCost;
		}
		return c;
	}

	/**
	 * This casts without checking, so call it only once the intent is known to be a
	 * MultiplayerSetupIntent, as draw does.
	 */
	private int costLimit(UniScreen us) {
		return ((MultiplayerSetupIntent) us.intent).costLimit;
	}
	
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (!(us.intent instanceof MultiplayerSetupIntent)) { return; }
		// The ERROR_C prefix colours the header once the cost exceeds the limit. A cost equal to
		// the limit is not flagged.
		d.text((fleetCost(us) > costLimit(us) ? MyDraw.ERROR_C : "") +
				Lang._t("Your_Fleet") + " (" + fleetCost(us) + "/" + costLimit(us) + ")", AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
	}

	public void tick(Input in, int ms, UniScreen us) { }
	public boolean chatEnabled(UniScreen us) { return false; }
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	public boolean arrowKeysInUse(UniScreen us) { return false; }
}

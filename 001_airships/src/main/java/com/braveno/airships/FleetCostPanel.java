/*
 * Info panel that shows the fleet's total cost against the multiplayer cost limit. It draws
 * nothing unless the intent is multiplayer setup, and its scroll, chat, tick and arrow-key hooks
 * do nothing.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class FleetCostPanel implements UniScreen.InfoPanel {
	/**
	 * Sums getCost over the setup fleet and adds the landscaping cost in multiplayer setup, e.g.
	 * ships of 100 and 250 with 50 landscaping give 400.
	 */
	public static int fleetCost(UniScreen us) {
		int c = 0;
		for (Airship as : us.setupFleet) c += as.getCost();
		if (us.intent instanceof MultiplayerSetupIntent) {
			c += ((MultiplayerSetupIntent)us.intent).landscapingCost;
		}
		return c;
	}
	
	/**
	 * Casts without checking, so it must only be called once the intent is known to be
	 * MultiplayerSetupIntent, as draw does.
	 */
	private int costLimit(UniScreen us) { return ((MultiplayerSetupIntent) us.intent).costLimit; }

	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (!(us.intent instanceof MultiplayerSetupIntent)) return;
		// The error colour prefix appears only when cost is strictly above the limit: 400/350 is
		// flagged, 350/350 is not.
		d.text((fleetCost(us) > costLimit(us) ? MyDraw.ERROR_C : "") +
				Lang._t("Your_Fleet") + " (" + fleetCost(us) + "/" + costLimit(us) + ")", AGame.BIG_FOUNT,
				MyDraw.SIDE_CLEARANCE,
				MyDraw.TOP_BAR_INSET);
	}

	@Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	@Override public boolean chatEnabled(UniScreen us) { return false; }
	@Override public void tick(Input in, int ms, UniScreen us) {}
	@Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}

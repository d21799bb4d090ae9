/*
 * A ship button on the defences screen that sends a command to move a mobile ship into the city's
 * reserve.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DefenceReserveButton extends UniScreen.ShipButton {
	@Override public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
		// Shown only for mobile ships while the defences are being arranged for a city that has a
		// garrison fleet.
		if (us.intent instanceof DefencesIntent && ship.type.mobile) {
			Fleet fl = us.wm.getGarrison(us.city);
			if (fl == null) { return false; }
			return true;
		}
		return false;
	}

	@Override
	public String text(Airship ship, Combat.Side side, UniScreen us) {
		return Lang._t("Reserve_noun");
	}

	@Override
	public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
		// The cast relies on the intent being a DefencesIntent, which visible requires.
		CampaignWorld w = ((DefencesIntent) us.intent).ss.w;
		w.giveCommand(w.shipMsg("reserveDefencesShip", ship).put("city", us.city.id));
	}
}

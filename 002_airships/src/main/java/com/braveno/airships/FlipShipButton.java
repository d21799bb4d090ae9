/*
 * Toolbar button, with hotkey F, that mirrors the ship being edited. It is visible only in ship
 * editing outside a city, and never in challenge ship editing.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class FlipShipButton extends UniScreen.Button {
	@Override public boolean visible(UniScreen us) {
		return us.intent instanceof EditShipIntent && us.city == null && !(us.intent instanceof ChallengeEditShipIntent);
	}

	@Override public String text(UniScreen us) {
		return Lang._t("Flip");
	}

	@Override public void click(Input in, UniScreen us) {
		Airship ship = ((EditShipIntent) us.intent).getShip(us);
		ship.setFlipped(!ship.flipped, null);
		ship.resetTentacles();
	}

	@Override public String hotkey(UniScreen us) {
		return "F";
	}
}

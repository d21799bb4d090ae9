/*
 * A Flip button, with hotkey F, for editing a ship outside a city and outside challenge editing.
 * Clicking it mirrors the edited ship and then resets its tentacles.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class FlipShipButton extends UniScreen.Button {
	public boolean visible(UniScreen us) {
		return us.intent instanceof EditShipIntent && us.city == null && !(us.intent instanceof ChallengeEditShipIntent);
	}

	public String text(UniScreen us) {
		return Lang._t("Flip");
	}

	@Override
	public void click(Input in, UniScreen us) {
		Airship ship = ((EditShipIntent) us.intent).getShip(us);
		ship.setFlipped(!ship.flipped, null);
		ship.resetTentacles();
	}
	
	public String hotkey(UniScreen us) { return "F"; }
}

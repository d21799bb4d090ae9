/*
 * Button that empties the ship being edited and marks the design modified; it shows for
 * ship-editing intents except challenge editing.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public class ClearDesignButton extends UniScreen.Button {
	public boolean visible(UniScreen us) { return us.intent instanceof EditShipIntent && !(us.intent instanceof ChallengeEditShipIntent); }
	public String text(UniScreen us) { return Lang._t("Clear_design"); }

	public void click(Input in, UniScreen us) {
		((EditShipIntent) us.intent).getShip(us).clear();
		((EditShipIntent) us.intent).modified(us, true);
	}
}

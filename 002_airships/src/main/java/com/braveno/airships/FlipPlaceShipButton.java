/*
 * A Flip button shown only while the ship placement tool is active; clicking it toggles that
 * tool's flipped flag. click checks the tool type again before casting.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class FlipPlaceShipButton extends UniScreen.Button {
	public boolean visible(UniScreen us) {
		return us.tool instanceof PlaceShipTool;
	}

	public String text(UniScreen us) {
		return Lang._t("Flip");
	}

	public void click(Input in, UniScreen us) {
		if (us.tool instanceof PlaceShipTool) {
			PlaceShipTool pst = (PlaceShipTool) us.tool;
			pst.flipped = !pst.flipped;
		}
	}
}

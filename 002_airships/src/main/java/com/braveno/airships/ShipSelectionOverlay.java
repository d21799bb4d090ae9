/*
 * Draws a rectangular frame around the selected ship's bounding box unless the UI is hidden or the
 * intent is a SingleShipIntent.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Clr;

public class ShipSelectionOverlay implements UniScreen.ShipOverlay {
	public static final Clr HILIGHT = Clr.WHITE;
	
	@Override
	public void draw(MyDraw d, Airship ship, UniScreen us) {
		if (us.hideUI) { return; }
		if (us.intent instanceof SingleShipIntent) { return; }
		if (ship == us.selectedShip) {
			// For zoom 0.5, w = 2 + 1 = 3, and for zoom 2, w = 1 + 1 = 2. Each edge is w thick and
			// starts 2w outside the box.
			int w = (int) Math.ceil(1.0 / us.zoom) + 1;
			d.rect(HILIGHT, ship.x - w * 2, ship.y - w * 2, ship.getBBWidth() + w * 4, w);
			d.rect(HILIGHT, ship.x - w * 2, ship.y - w * 2, w, ship.getBBHeight() + w * 4);
			d.rect(HILIGHT, ship.x + ship.getBBWidth() + w, ship.y - w * 2, w, ship.getBBHeight() + w * 4);
			d.rect(HILIGHT, ship.x - w * 2, ship.y + ship.getBBHeight() + w, ship.getBBWidth() + w * 4, w);
		}
	}
}

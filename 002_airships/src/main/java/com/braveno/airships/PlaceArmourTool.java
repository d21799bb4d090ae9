/*
 * Editor tool that paints the chosen armour type onto ship tiles. A left click, or mouseDown with
 * button 1, sets a tile's armour, updates the ship's weight, plays the armour's sound and marks
 * the ship modified. A right click picks up the type from a tile, and tick and click record
 * one-time analytics flags on an EditShipIntent.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class PlaceArmourTool extends PlaceTool {
	public ArmourType at;
	
	public String getLabel() { return Lang._t("Armour"); }
	
	public PlaceArmourTool(ArmourType at) {
		this.at = at;
	}
	
	public void scaledDraw(MyDraw d, double x, double y, int gridX, int gridY, UniScreen us) {
		// The cursor preview is the first damaged appearance for the ship's current bonuses, and
		// nothing is drawn when that list is empty.
		if (!at.damagedApps.get(ship(us).currentBonuses).isEmpty()) {
			at.damagedApps.get(ship(us).currentBonuses).get(0).draw(d, x, y, 0, false);
		}
	}
	
	public void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {}
	
	public boolean click(Input in, Pt click, ScreenMode sm, UniScreen us) {
		// Not in edit ship info panel?
		OverlayChooserPanel ocp = us.panel(OverlayChooserPanel.class);
		// Clicks over the edit info panel or the top of the overlay chooser are left to those
		// panels.
		if (click.x < us.panel(EditInfoPanel.class).myWidth || (click.x >= ocp.left && click.y < ocp.bottom)) { return false; }
		if (AirshipGame.metaLobbyOverlay != null) {
			// Area of the corner button, with a 2-unit margin, while the meta-lobby overlay is
			// shown.
			if (
				click.x >= sm.width - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - 2
					&& click.x <= sm.width - MyDraw.SIDE_CLEARANCE + 2
					&& click.y >= sm.height - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - 2
					&& click.y <= sm.height - MyDraw.SIDE_CLEARANCE + 2
			) {
				return false;
			}
		}
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, 1);
		Tile t = ship.tileAt(sp[0], sp[1]);
		// Tiles outside the ship, external modules and modules with their own armour type cannot
		// take armour.
		if (t == null || t.module.type.isExternal() || t.module.type.getArmourType() != null) { return false; }
		// Re-applying the same type returns false, so no sound or modified mark is repeated.
		if (t.armour.type == at) { return false; }
		t.armour.setType(at);
		ship.updateWeight();
		if (at.placeSound != null) {
			in.play(at.placeSound, at.placePitch, us.g.volume, 0, 0);
		}
		modified(us, false);
		if (us.intent instanceof EditShipIntent) {
			EditShipIntent esi = (EditShipIntent) us.intent;
			if (!esi.hasPlacedArmour) {
				Analytics.report("hasPlacedArmour");
				esi.hasPlacedArmour = true;
			}
		}
		return true;
	}
	
	public boolean rightClick(Input in, Pt click, ScreenMode sm, UniScreen us) {
		// Not in edit ship info panel?
		OverlayChooserPanel ocp = us.panel(OverlayChooserPanel.class);
		if (click.x < us.panel(EditInfoPanel.class).myWidth || (click.x >= ocp.left && click.y < ocp.bottom)) { return false; }
		Airship ship = ship(us);
		int[] sp = localShipPt(click, us, 1);
		Tile t = ship.tileAt(sp[0], sp[1]);
		if (t == null || t.module.type.isExternal() || t.module.type.getArmourType() != null) { return false; }
		// Eyedropper: the tool adopts whatever armour type the tile has.
		at = t.armour.type;
		return true;
	}
	
	public boolean mouseDown(Input in, Pt click, ScreenMode sm, UniScreen us) {
		// Button 1 goes through click's checks; other buttons go to PlaceTool.
		if (in.mouseDownButton() == 1) {
			return click(in, click, sm, us);
		}
		return super.mouseDown(in, click, sm, us);
	}
	
	public void tick(Input in, int ms, UniScreen us) {
		if (us.intent instanceof EditShipIntent) {
			EditShipIntent esi = (EditShipIntent) us.intent;
			if (!esi.hasSelectedArmour) {
				Analytics.report("hasSelectedArmour");
				esi.hasSelectedArmour = true;
			}
		}
	}
}

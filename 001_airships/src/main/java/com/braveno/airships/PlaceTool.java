/*
 * Base for tools that place things on the single ship being edited, working in 16-unit grid cells
 * measured from the ship's position. draw converts the cursor to a cell, applies zoom and scroll,
 * and passes the cell to the subclass's scaledDraw. It then resets the transforms for
 * unscaledDraw. absorbedClick reports whether a click lands on one of the screen's panels or
 * buttons.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public abstract strictfp class PlaceTool extends UniScreen.Tool {
	/**
	 * Checks run in order and return true at the first region the click falls inside; false means
	 * no checked panel, float or button covers the point.
	 */
	public boolean absorbedClick(Pt click, ScreenMode sm, UniScreen us) {
		CommandButtonsPanel cbp = us.panel(CommandButtonsPanel.class);
		if (us.intent instanceof CombatIntent && click.x > cbp.panelX && click.x < cbp.panelX + cbp.panelW && click.y > sm.height - cbp.panelH) {
			return true;
		}
		OverlayChooserPanel ocp = us.panel(OverlayChooserPanel.class);
		if (click.x < us.panel(EditInfoPanel.class).myWidth || (click.x >= ocp.left && click.y < ocp.bottom)) {
			return true;
		}
		TechFilterPanel tfp = us.panel(TechFilterPanel.class);
		if (tfp.isVisible(us) && tfp.area.contains(click)) { return true; }
		if (us.intent instanceof ChallengeEditShipIntent) {
			ChallengeInfoFloat cif = us.findFloat(ChallengeInfoFloat.class);
			if (click.x >= cif.minX && click.x <= cif.maxX && click.y <= cif.maxY) { return true; }
		}
		if (AirshipGame.metaLobbyOverlay != null && click.x >= sm.width - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - 2 && click.x <= sm.width - MyDraw.SIDE_CLEARANCE + 2
				&& click.y >= sm.height - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - 2 && click.y <= sm.height - MyDraw.SIDE_CLEARANCE + 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Requires the current intent to be a SingleShipIntent; any other intent makes this cast throw
	 * ClassCastException, and bonuses and the coordinate helpers inherit that rule.
	 */
	public Airship ship(UniScreen us) { return ((SingleShipIntent) us.intent).getShip(us); }
	public BonusSet bonuses(UniScreen us) { return ship(us).currentBonuses; }
	
	public int[] shipPt(Pt screenPt, UniScreen us) {
		Airship ship = ship(us);
		// Floors rather than truncates, so a world offset of -1 gives cell -1 instead of 0, and an
		// offset of 40 gives floor(2.5) = 2.
		int modX = (int) StrictMath.floor((us.screenToWorldX(screenPt.x) - ship.getX()) / 16.0);
		int modY = (int) StrictMath.floor((us.screenToWorldY(screenPt.y) - ship.getY()) / 16.0);
		return new int[] { modX, modY };
	}
	
	public int[] localShipPt(Pt screenPt, UniScreen us, int w) {
		int[] xy = shipPt(screenPt, us);
		Airship ship = ship(us);
		// Mirrors x for flipped ships and also subtracts the item width w: ship width 10, cell 3
		// and w 2 give 10 - 3 - 2 = 5.
		if (ship.flipped) {
			xy[0] = ship.getWidth() - xy[0];
			xy[0] -= w;
		}
		return xy;
	}
	
	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us) {
		int[] sp = shipPt(cursor, us);
		int gridX = sp[0];
		int gridY = sp[1];
		// Snaps to the cell's corner using the ship's integer position, so scaledDraw gets the
		// cell's world origin rather than the raw cursor point.
		double x = sp[0] * 16 + ship(us).getIntX();
		double y = sp[1] * 16 + ship(us).getIntY();
		d.scale(us.zoom, us.zoom);
		d.shift(us.adjScrollX, us.adjScrollY);
		scaledDraw(d, x, y, gridX, gridY, us);
		// Transforms must be reset before unscaledDraw, or its screen coordinates would also be
		// zoomed and scrolled.
		d.resetTransforms();
		unscaledDraw(d, cursor, sm, us);
	}
	
	public void modified(UniScreen us, boolean big) {
		((SingleShipIntent) us.intent).modified(us, big);
	}
	
	public abstract void scaledDraw(MyDraw d, double x, double y, int gridX, int gridY, UniScreen us);
	public abstract void unscaledDraw(MyDraw d, Pt cursor, ScreenMode sm, UniScreen us);
}

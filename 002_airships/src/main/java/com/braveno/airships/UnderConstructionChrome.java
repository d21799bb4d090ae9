/*
 * Draws overlay controls for ships a city is building, but only when the UI is visible, a city is
 * selected and a DefencesIntent is active. Each construction entry gets Move and Cancel buttons
 * above the ship's on-screen box. Only the first entry also gets a progress bar and a percentage
 * below it. Move swaps the tool to a PlaceShipTool for that ship. Cancel opens a confirmation
 * dialog whose OK sends a cancelShipConstruction command through us.cw.
 */
package com.braveno.airships;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class UnderConstructionChrome implements UniScreen.InfoPanel {
	@Override
	public void draw(final MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		if (us.hideUI) { return; }
		if (us.city == null) { return; }
		if (!(us.intent instanceof DefencesIntent)) { return; }
		
		for (final MapLocation.ConstructionEntry ce : us.city.constructing) {
			final Airship ship = ce.ship;
			// Skips only the entry whose ship is being placed; the other entries keep their
			// buttons.
			if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).shipToPlace == ship) { continue; }
			
			// Screen position is ship coordinate plus scroll offset, times zoom; for example x
			// 100, scroll 20 and zoom 2 give 240.
			int x = (int) ((ship.getIntX() + us.adjScrollX) * us.zoom);
			int y = (int) ((ship.getIntY() + us.adjScrollY) * us.zoom);
			int w = (int) (ship.getBBWidth() * us.zoom) + 2;
			int h = (int) (ship.getBBHeight() * us.zoom);
			if (ce == us.city.constructing.get(0)) {
				// Integer math truncates: progress 30 of a cost of 120 gives 25, drawn as a
				// quarter-filled bar.
				int completionPercent = 100 * us.city.constructionProgress / us.city.constructionTimeCost();
				d.progressBar(x, y + h + BUTTON_SPACING, w, completionPercent * 0.01);
				d.text(completionPercent + "%", FOUNT, x, y + h + BUTTON_H + BUTTON_SPACING * 2);
			}
			int bw = d.bw(Lang._t("Move"));
			d.button(x, y - BUTTON_H - BUTTON_SPACING, bw, Lang._t("Move"), new Runnable() { public void run() {
				us.tool = new PlaceShipTool(ship, true, null, 1, true);
			} });
			// Cancel sits to the right of Move, one spacing past Move's measured width.
			x += BUTTON_SPACING + bw;
			bw = d.bw(Lang._t("Cancel"));
			d.button(x, y - BUTTON_H - BUTTON_SPACING, bw, Lang._t("Cancel"), new Runnable() { public void run() {
				us.confirmDialog = new ConfirmCancelConstructionDialog(us.city, ce);
			} });
		}
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {

	}

	@Override
	public boolean chatEnabled(UniScreen us) {
		return false;
	}
	
	public static strictfp class ConfirmCancelConstructionDialog implements ConfirmDialog {
		public City c;
		public MapLocation.ConstructionEntry ce;
		
		public ConfirmCancelConstructionDialog(City c, MapLocation.ConstructionEntry ce) {
			this.c = c;
			this.ce = ce;
		}
		
		public String text() {
			// The message key is built from the entry type's name in lower case, then filled with
			// the ship name and the refund amount.
			return Lang._t("Cancel_" + ce.type.name().toLowerCase() + "_of_x_for_y_gold", ce.ship.getName(), c.refund(ce));
		}
		
		public String okText() {
			return Lang._t("OK");
		}
		
		public String cancelText() {
			return Lang._t("Cancel");
		}
		
		public void ok(UniScreen us) {
			// The dialog closes as soon as the command is sent; no result is awaited here.
			us.cw.giveCommand(Client.msg("cancelShipConstruction").put("city", c.id).put("id", ce.id));
			us.confirmDialog = null;
		}
		
		public void cancel(UniScreen us) {
			us.confirmDialog = null;
		}
	}

	@Override
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	@Override
	public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}

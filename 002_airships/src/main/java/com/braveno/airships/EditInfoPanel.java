/*
 * Draws the ship editor's stats panel down the left side of the screen while an edit-ship intent
 * is active. On each draw it picks a money budget from the current intent, gets label/value pairs
 * from ShipEditorUtils, and sizes a four-column table to fit the widest text. It then draws
 * labels, right-aligned values and tooltips. It also writes the screen rectangles of certain stat
 * rows into the ChallengeInfoFloat found on the screen, so that float can point at rows laid out
 * here. myHeight and myWidth are recomputed on every draw.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

import java.util.ArrayList;

import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.TOP_BAR_H;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.MyDraw.WINDOW_INSET;

public strictfp class EditInfoPanel implements UniScreen.InfoPanel {
	public int myHeight = 200;
	public int myWidth = 320;
	
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.hideUI) { return; }
		if (!(us.intent instanceof EditShipIntent)) { return; }
		
		Airship ship = ((SingleShipIntent) us.intent).getShip(us);
		
		// Later checks override earlier ones: a challenge budget wins over a strategic player's
		// money, which wins over the city owner's money; if none of these apply, the budget stays
		// 0.
		int budget = 0;
		if (us.city != null) {
			budget = us.wm.owner(us.city).getMoney();
		}
		if (us.intent instanceof RefitFromStrategicIntent) {
			budget = ((RefitFromStrategicIntent) us.intent).ss.w.player.getMoney();
		}
		if (us.intent instanceof DesignFromStrategicIntent) {
			budget = ((DesignFromStrategicIntent) us.intent).ss.w.player.getMoney();
		}
		if (us.intent instanceof ChallengeEditShipIntent) {
			budget = ((ChallengeEditShipIntent) us.intent).challenge.budget;
		}
		
		ArrayList<Utils.Pair<String, String>> l =
			ShipEditorUtils.getStats(ship, budget, us.intent instanceof EditShipIntent ? ((EditShipIntent) us.intent).getIgnoredOriginalShip(us) : null);
		// Rows are lineHeight*3/2 apart and there are ceil(n/2) of them; e.g. lineHeight 20 and 7
		// stats give 20*2*4*3/4 = 120 for the rows, minus 10, plus the spacing and inset terms.
		myHeight = FOUNT .lineHeight * 2 * (int)Math.ceil(l.size() * 0.5) * 3 / 4 - FOUNT.lineHeight / 2 + UI_SPACING - BUTTON_SPACING
			+ WINDOW_INSET;
		int x = WINDOW_INSET,
			y = TOP_BAR_H;
		
		// Each column is at least three character widths wide, even when its text is short.
		int maxCol1W = FOUNT.displayWidth * 3, maxCol2W = FOUNT.displayWidth * 3,
			maxCol3W = FOUNT.displayWidth * 3, maxCol4W = FOUNT.displayWidth * 3;
		for (int i = 0; i < l.size(); i++) {
			Utils.Pair<String, String> t = l.get(i);
			// The first n/2 stats (rounded down) go in the left column pair and the rest go on the
			// right, so 7 stats put 3 on the left and 4 on the right.
			if (i < l.size() / 2) {
				maxCol1W = StrictMath.max(maxCol1W, (int) d.textSize(Lang._t(t. a), FOUNT).x);
				maxCol2W = StrictMath.max(maxCol2W, (int) d.textSize(t. b, FOUNT).x);
			} else {
				maxCol3W = StrictMath.max(maxCol3W, (int) d.textSize(Lang._t(t. a), FOUNT).x);
				maxCol4W = StrictMath.max(maxCol4W, (int) d.textSize(t. b, FOUNT).x);
			}
		}
		// The panel takes the larger of the measured table (four columns, a one-character gap each
		// and three insets) and either 320 pixels or 30% of the screen width, whichever is bigger.
		myWidth = StrictMath.max(
			maxCol1W + maxCol2W + maxCol3W + maxCol4W + FOUNT.displayWidth * 4 + WINDOW_INSET * 3,
			StrictMath.max(320, (int) (sm.width * 0.3)));
		int w = myWidth;
		
		d.drawLeftSideWindow(sm, w, y);
		d.state.removeIntersectingGlowRects(0, 0, w, sm.height);
		
		d.hook(0, 0, w, sm.height, new Hook(Hook.Type.MOUSE_1_CLICKED) {
			public void run(Input i, Pt p, Hook.Type t) {
				// Swallows clicks on the panel so they don't reach what's behind it.
			}
		});
		y += WINDOW_INSET;
		// From here w is the usable inner width, and right-hand values are right-aligned against x
		// + w.
		w -= WINDOW_INSET * 3;
		
		ChallengeInfoFloat cif = us.findFloat(ChallengeInfoFloat.class);
		
		for (int i = 0; i < l.size(); i++) {
			Utils.Pair<String, String> t = l.get(i);
			if (i < l.size() / 2) {
				d.text(Lang._t(t. a),
					FOUNT, x, y + FOUNT .lineHeight * 3 / 2 * i);
				// Left values are right-aligned one character width past the end of the two
				// measured left columns.
				d.text(t. b,
					FOUNT, x + maxCol1W + maxCol2W + FOUNT.displayWidth - (int) d.textSize(t. b, FOUNT, 0, 0, w).width,
					y + FOUNT .lineHeight * 3 / 2 * i);
				// The tooltip box starts a quarter line above the text, covers both label and
				// value, and looks up its text under the stat name plus "tooltip".
				d.tooltip(x, y + FOUNT .lineHeight * 3 / 2 * i - FOUNT.lineHeight / 4,
					maxCol1W + FOUNT.displayWidth + maxCol2W, FOUNT.lineHeight * 3/2,
					Lang._t(t. a + "tooltip"));
				
				// Both cost labels fill the same rectangle, so if both appear the later one wins.
				if (t. a.equals("Cost_") || t. a.equals("Rebuild_cost_")) {
					cif.budgetRect.x = x;
					cif.budgetRect.y = y + FOUNT .lineHeight * 3 / 2 * i;
					cif.budgetRect.w = maxCol1W + FOUNT.displayWidth + maxCol2W;
					cif.budgetRect.h = FOUNT.lineHeight;
				}
				
				if (t. a.equals("Crew_")) {
					cif.crewInfoRect.x = x;
					cif.crewInfoRect.y = y + FOUNT .lineHeight * 3 / 2 * i;
					cif.crewInfoRect.w = maxCol1W + FOUNT.displayWidth + maxCol2W;
					// The crew rectangle is two and a half lines tall, unlike the single-line
					// rectangles of the other rows.
					cif.crewInfoRect.h = FOUNT.lineHeight * 5 / 2;
				}
				
				if (t. a.equals("Service_ceiling_")) {
					cif.serviceCeilingRect.x = x;
					cif.serviceCeilingRect.y = y + FOUNT .lineHeight * 3 / 2 * i;
					cif.serviceCeilingRect.w = maxCol1W + FOUNT.displayWidth + maxCol2W;
					cif.serviceCeilingRect.h = FOUNT.lineHeight;
				}
				
				if (t. a.equals("Speed_")) {
					cif.speedRect.x = x;
					cif.speedRect.y = y + FOUNT .lineHeight * 3 / 2 * i;
					cif.speedRect.w = maxCol1W + FOUNT.displayWidth + maxCol2W;
					cif.speedRect.h = FOUNT.lineHeight;
				}
			} else {
				// Right-side rows start again at the top, because the row index is offset by the
				// n/2 entries drawn on the left.
				d.text(Lang._t(t. a),
					FOUNT, x + w - maxCol4W - maxCol3W - FOUNT.displayWidth,
					y + FOUNT .lineHeight * 3 / 2 * (i - l.size() / 2));
				d.text(t. b,
					FOUNT, x + w - (int) d.textSize(t. b, FOUNT, 0, 0, w).width,
					y + FOUNT .lineHeight * 3 / 2 * (i - l.size() / 2));
				d.tooltip(x + w - maxCol4W - maxCol3W - FOUNT.displayWidth,
					y + FOUNT .lineHeight * 3 / 2 * (i - l.size() / 2) - FOUNT.lineHeight / 4,
					maxCol3W + FOUNT.displayWidth + maxCol4W, FOUNT.lineHeight * 3/2,
					Lang._t(t. a + "tooltip"));
				
				if (t. a.equals("Coal_")) {
					cif.coalRect.x = x + w - maxCol4W - maxCol3W - FOUNT.displayWidth;
					cif.coalRect.y = y + FOUNT .lineHeight * 3 / 2 * (i - l.size() / 2);
					cif.coalRect.w = maxCol3W + FOUNT.displayWidth + maxCol4W;
					cif.coalRect.h = FOUNT.lineHeight;
				}
				
				if (t. a.equals("Ammo_")) {
					cif.ammoRect.x = x + w - maxCol4W - maxCol3W - FOUNT.displayWidth;
					cif.ammoRect.y = y + FOUNT .lineHeight * 3 / 2 * (i - l.size() / 2);
					cif.ammoRect.w = maxCol3W + FOUNT.displayWidth + maxCol4W;
					cif.ammoRect.h = FOUNT.lineHeight;
				}
				
				if (t. a.equals("Water_")) {
					cif.waterRect.x = x + w - maxCol4W - maxCol3W - FOUNT.displayWidth;
					cif.waterRect.y = y + FOUNT .lineHeight * 3 / 2 * (i - l.size() / 2);
					cif.waterRect.w = maxCol3W + FOUNT.displayWidth + maxCol4W;
					cif.waterRect.h = FOUNT.lineHeight;
				}
				
				if (t. a.equals("Repair_supplies_")) {
					cif.repairSuppliesRect.x = x + w - maxCol4W - maxCol3W - FOUNT.displayWidth;
					cif.repairSuppliesRect.y = y + FOUNT .lineHeight * 3 / 2 * (i - l.size() / 2);
					cif.repairSuppliesRect.w = maxCol3W + FOUNT.displayWidth + maxCol4W;
					cif.repairSuppliesRect.h = FOUNT.lineHeight;
				}
			}
		}
	}
	
	public void tick(Input in, int ms, UniScreen us) {
		
	}
	
	/**
	 * The panel has no per-frame logic and claims no chat, scrolling or arrow-key input.
	 */
	public boolean chatEnabled(UniScreen us) {
		return false;
	}
	
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}
	
	public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}

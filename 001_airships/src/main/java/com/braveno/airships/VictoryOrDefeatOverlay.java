/*
 * Draws the end-of-combat overlay once the shown combat is finished. A mission with text for the
 * outcome gets a message window with an OK button. Any other combat gets a result title, an OK
 * button and a window with three tabs of per-side statistics in two scrolling columns. genLines
 * builds label/value rows once per Combat object, updateWidths measures them, and each column's
 * ScrollBar draws its rows back through this class's getHeight and row draw methods. draw records
 * the column rectangles that tick then passes to the same tab's scroll bars, and the OK button or
 * ENTER leads to ok, which reports the outcome and leaves the combat.
 */
package com.braveno.airships;

import com.braveno.airships.CoatEditor.IntRect;
import com.braveno.airships.MissionSequence.Mission;
import com.braveno.airships.ScrollBar.ScrollElementAdapter;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils.Pair;

import java.util.ArrayList;

import static java.lang.Math.max;
import static java.lang.StrictMath.ceil;

/**
 * Serves both as the screen's info panel and as the row adapter its scroll bars use to size and
 * draw each label/value pair.
 */
public class VictoryOrDefeatOverlay implements UniScreen.InfoPanel, ScrollElementAdapter<Pair<String, String>> {
	/**
	 * The combat whose rows are already in the lists; genLines compares by reference and returns
	 * at once when it is handed this same object again.
	 */
	public Combat cachedC;
	
	/**
	 * Each list holds (label, value) rows; Left lists belong to side 0 and Right lists to side 1.
	 * W1 is the widest label and W2 the widest value, counting only rows whose value is non-empty.
	 */
	public ArrayList<Pair<String, String>> basicLinesLeft = new ArrayList();
	public int basicLinesLeftW1, basicLinesLeftW2;
	public ArrayList<Pair<String, String>> basicLinesRight = new ArrayList();
	public int basicLinesRightW1, basicLinesRightW2;
	public ArrayList<Pair<String, String>> combatLinesLeft = new ArrayList();
	public int combatLinesLeftW1, combatLinesLeftW2;
	public ArrayList<Pair<String, String>> combatLinesRight = new ArrayList();
	public int combatLinesRightW1, combatLinesRightW2;
	public ArrayList<Pair<String, String>> shipLinesLeft = new ArrayList();
	public int shipLinesLeftW1, shipLinesLeftW2;
	public ArrayList<Pair<String, String>> shipLinesRight = new ArrayList();
	public int shipLinesRightW1, shipLinesRightW2;
	/**
	 * leftW and rightW are the widest of the three tabs for each column, so switching tabs does
	 * not resize the window; contentW is the larger of the two, so both columns get the same
	 * width.
	 */
	public int leftW, rightW, contentW;
	
	/**
	 * One scroll bar per list, so each tab and column keeps its own scroll position when the
	 * player switches tabs.
	 */
	public ScrollBar basicLinesLeftSB = new ScrollBar();
	public ScrollBar basicLinesRightSB = new ScrollBar();
	public ScrollBar combatLinesLeftSB = new ScrollBar();
	public ScrollBar combatLinesRightSB = new ScrollBar();
	public ScrollBar shipLinesLeftSB = new ScrollBar();
	public ScrollBar shipLinesRightSB = new ScrollBar();
	/**
	 * Selected tab: 0 summary, 1 combat stats, 2 ship stats; it picks both the lists and the
	 * scroll bars.
	 */
	public int tab = 0;
	
	/**
	 * Column areas written by draw each frame and read by tick, so scroll input uses the layout of
	 * the last drawn frame.
	 */
	public IntRect leftR = new IntRect();
	public IntRect rightR = new IntRect();
	
	/**
	 * Rows with an empty value are skipped for both columns, so header rows such as a ship name
	 * with "" beside it never widen the label column. An empty list gives 0.
	 */
	static int maxW(MyDraw d, int index, ArrayList<Pair<String, String>> l) {
		int max = 0;
		for (Pair<String, String> p : l) {
			if (p.b.length() > 0) { 
				max = max(max, (int) d.textSize(index == 0 ? p.a : p.b, AGame.FOUNT).x);
			}
		}
		return max;
	}
	
	/**
	 * Recomputed every frame from the current text sizes. For example, label widths 80 and value
	 * widths 40 give a column need of 80 + UI_SPACING + 40.
	 */
	void updateWidths(MyDraw d) {
		basicLinesLeftW1 = maxW(d, 0, basicLinesLeft);
		basicLinesLeftW2 = maxW(d, 1, basicLinesLeft);
		basicLinesRightW1 = maxW(d, 0, basicLinesRight);
		basicLinesRightW2 = maxW(d, 1, basicLinesRight);
		combatLinesLeftW1 = maxW(d, 0, combatLinesLeft);
		combatLinesLeftW2 = maxW(d, 1, combatLinesLeft);
		combatLinesRightW1 = maxW(d, 0, combatLinesRight);
		combatLinesRightW2 = maxW(d, 1, combatLinesRight);
		shipLinesLeftW1 = maxW(d, 0, shipLinesLeft);
		shipLinesLeftW2 = maxW(d, 1, shipLinesLeft);
		shipLinesRightW1 = maxW(d, 0, shipLinesRight);
		shipLinesRightW2 = maxW(d, 1, shipLinesRight);
		leftW = max(
				basicLinesLeftW1 + MyDraw.UI_SPACING + basicLinesLeftW2,
				max(
						combatLinesLeftW1 + MyDraw.UI_SPACING + combatLinesLeftW2,
						shipLinesLeftW1 + MyDraw.UI_SPACING + shipLinesLeftW2
				)
		);
		rightW = max(
				basicLinesRightW1 + MyDraw.UI_SPACING + basicLinesRightW2,
				max(
						combatLinesRightW1 + MyDraw.UI_SPACING + combatLinesRightW2,
						shipLinesRightW1 + MyDraw.UI_SPACING + shipLinesRightW2
				)
		);
		contentW = max(rightW, leftW);
	}
	
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		// The overlay stays hidden when the UI is hidden, for challenge combats, when only
		// spectating, and when the screen has no side of its own.
		if (us.hideUI) { return; }
		if (us.intent instanceof ChallengeCombatIntent) { return; }
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) { return; }
		if (us.mySide == null) { return; }
		
		if (us.combat != null && us.combat.isFinished()) {
			// Campaign intents keep the overlay back until their own finished flag is set, even
			// though the combat itself is over.
			if (us.intent instanceof CampaignCombatIntent && !((CampaignCombatIntent) us.intent).finished) { return; }
			if (us.intent instanceof MultiplayerCampaignCombatIntent && !((MultiplayerCampaignCombatIntent) us.intent).finished) { return; }
			
			// A mission shows its own message only when the text for the actual outcome is
			// non-empty. Otherwise title stays null and the code falls through to the standard
			// result screen below.
			if (us.intent instanceof MissionCombatIntent) {
				MissionCombatIntent mci = (MissionCombatIntent) us.intent;
				String title = null;
				String msg = null;
				if (us.combat.won(us.mySide) && !mci.m.getText(Mission.TextSlot.victory).isEmpty()) {
					title = Lang._t("VICTORY");
					msg = mci.m.getText(Mission.TextSlot.victory);
				}
				if (!us.combat.won(us.mySide) && !mci.m.getText(Mission.TextSlot.defeat).isEmpty()) {
					title = Lang._t("DEFEAT");
					msg = mci.m.getText(Mission.TextSlot.defeat);
				}
				if (title != null) {
					int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
					// Mission sequence name, centred horizontally using its measured width.
					d.text(mci.seq.getName(), AGame.HUGE_FOUNT, sm.width / 2 - (int) d.textSize(mci.seq.getName(), AGame.HUGE_FOUNT).x / 2, y);
					y += AGame.HUGE_FOUNT.height + MyDraw.UI_SPACING;

					// The message is wrapped to 300 minus both window insets. Its measured size,
					// rounded up, sets how big the window is.
					Rect msgSize = d.textSize(msg, AGame.FOUNT, 0, 0, 300 - MyDraw.WINDOW_INSET * 2);
					int msgW = (int) ceil(msgSize.width);
					int msgH = (int) ceil(msgSize.height);
					
					int x = sm.width / 2 - msgW / 2;
					// The window is tall enough for the wrapped message, a spacing gap and one
					// button, with inset on every side.
					d.drawWindow(x, y, msgW + MyDraw.WINDOW_INSET * 2, msgH + MyDraw.WINDOW_INSET * 2 + MyDraw.BUTTON_H + MyDraw.UI_SPACING);
					x += MyDraw.WINDOW_INSET;
					y += MyDraw.WINDOW_INSET;
										
					d.text(msg, AGame.FOUNT, x, y, 300 - MyDraw.WINDOW_INSET * 2);
					y += msgH + MyDraw.UI_SPACING;
					
					d.button(x, y, d.bw(Lang._t("OK")), Lang._t("OK"), new Runnable() {
						@Override
						public void run() {
							ok(us);
						}
					});
					// The mission message replaces the statistics window entirely.
					return;
				}	
			}
			
			int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
			// The raid title ignores mySide: RAID_COMPLETE needs a non-zero loot amount and side 1
			// not winning; anything else reads as repelled.
			if (us.combat.isRaid) {
				String t;
				if (us.combat.lootAmount != 0 && !us.combat.won(us.combat.sides.get(1))) {
					t = Lang._t("RAID_COMPLETE");
				} else {
					t = Lang._t("RAID_REPELLED");
				}
				Pt dims = d.textSize(t, AGame.HUGE_FOUNT);
				d.borderedText(t, AGame.HUGE_FOUNT, Clr.BLACK, Clr.WHITE, (int) (sm.width / 2 - dims.x / 2), y);
			} else if (us.combat.won(us.mySide)) {
				Pt dims = d.textSize(Lang._t("VICTORY"), AGame.HUGE_FOUNT);
				d.borderedText(Lang._t("VICTORY"), AGame.HUGE_FOUNT, Clr.BLACK, Clr.WHITE, (int) (sm.width / 2 - dims.x / 2), y);
			} else if (us.combat.won(us.combat.otherSide(us.mySide))) {
				Pt dims = d.textSize(Lang._t("DEFEAT"), AGame.HUGE_FOUNT);
				d.borderedText(Lang._t("DEFEAT"), AGame.HUGE_FOUNT, Clr.BLACK, Clr.WHITE, (int) (sm.width / 2 - dims.x / 2), y);
			} else {
				Pt dims = d.textSize(Lang._t("DRAW"), AGame.HUGE_FOUNT);
				d.borderedText(Lang._t("DRAW"), AGame.HUGE_FOUNT, Clr.BLACK, Clr.WHITE, (int) (sm.width / 2 - dims.x / 2), y);
			}
			
			y += AGame.HUGE_FOUNT.height;
			
			d.button(sm.width / 2 - d.bw(Lang._t("OK")) / 2, y, d.bw(Lang._t("OK")), Lang._t("OK"), new Runnable() {
				@Override
				public void run() {
					ok(us);
				}
			});
			
			y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
			
			// Rows are generated only once per combat, but widths are measured again every frame.
			genLines(us, us.combat);
			updateWidths(d);
			
			// Column width is the content plus the scroll bar and the panel inset on both sides.
			int cw = contentW + ScrollBar.SCROLL_BAR_W + MyDraw.PANEL_INSET * 2;
			int toggleW = max(d.tw(Lang._t("combat_Summary")), max(d.tw(Lang._t("combat_Combat_Stats")), d.tw(Lang._t("combat_Ship_Stats"))));
			// The window is as wide as the wider of two columns plus their gap or three toggles
			// plus spacing, then plus both window insets.
			int w = max(cw * 2 + MyDraw.UI_SPACING, toggleW * 3 + MyDraw.BUTTON_SPACING * 3) + MyDraw.WINDOW_INSET * 2;
			// If that would exceed the screen less the side clearances, the window is clamped and
			// the column width is re-derived by splitting the remaining inner width in two. Text
			// may then be narrower than contentW.
			if (w > sm.width - MyDraw.SIDE_CLEARANCE * 2) {
				w = sm.width - MyDraw.SIDE_CLEARANCE * 2;
				cw = (sm.width - MyDraw.UI_SPACING - MyDraw.WINDOW_INSET * 2 - MyDraw.SIDE_CLEARANCE * 2) / 2;
			}
			// The window reaches down to SIDE_CLEARANCE above the bottom edge, whatever the row
			// count; the scroll bars handle overflow.
			int h = sm.height - MyDraw.SIDE_CLEARANCE - y;
			int x = (sm.width - w) / 2;
			d.drawWindow(x, y, w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			h -= MyDraw.WINDOW_INSET * 2;
			
			// Three toggles are centred as a group with the middle one on the screen centre. The
			// left one starts toggleW * 1.5 plus one button spacing left of centre. Each callback
			// only sets tab, and the highlight comes from comparing tab on the next frame.
			d.toggle(sm.width / 2 - toggleW * 3 / 2 - MyDraw.BUTTON_SPACING, y, toggleW, Lang._t("combat_Summary"), null, new InputRunnable() {
				@Override
				public void run(Input in) {
					tab = 0;
				}
			}, tab == 0, true);
			d.toggle(sm.width / 2 - toggleW / 2, y, toggleW, Lang._t("combat_Combat_Stats"), null, new InputRunnable() {
				@Override
				public void run(Input in) {
					tab = 1;
				}
			}, tab == 1, true);
			d.toggle(sm.width / 2 + toggleW / 2 + MyDraw.BUTTON_SPACING, y, toggleW, Lang._t("combat_Ship_Stats"), null, new InputRunnable() {
				@Override
				public void run(Input in) {
					tab = 2;
				}
			}, tab == 2, true);
			y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
			h -= MyDraw.BUTTON_H + MyDraw.UI_SPACING;
			
			// Side names head the columns: side 0 on the left, side 1 at the right column's x.
			d.text(us.combat.sides.get(0).getName(), AGame.BIG_FOUNT, x, y);
			d.text(us.combat.sides.get(1).getName(), AGame.BIG_FOUNT, x + cw + MyDraw.UI_SPACING, y);
			y += AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING;
			h -= AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING;

			// Store both column areas so tick can route mouse input to the scroll bars drawn here.
			leftR.x = x;
			leftR.y = y;
			leftR.w = cw;
			leftR.h = h;
			
			rightR.x = x + cw + MyDraw.UI_SPACING;
			rightR.y = y;
			rightR.w = cw;
			rightR.h = h;
			
			// The bar and the list are chosen from the same tab, and this object is passed as the
			// adapter that draws each row.
			scrollBarFor(false).draw(d, x, y, cw, h, linesFor(false), this);
			scrollBarFor(true).draw(d, x + cw + MyDraw.UI_SPACING, y, cw, h, linesFor(true), this);
		}
	}
	
	/**
	 * Uses the same switch as linesFor. Any tab outside 0–2 falls back to the left ship entries in
	 * both methods, so bar and list still match.
	 */
	private ScrollBar scrollBarFor(boolean right) {
		switch (tab) {
			case 0:
				return right ? basicLinesRightSB : basicLinesLeftSB;
			case 1:
				return right ? combatLinesRightSB : combatLinesLeftSB;
			case 2:
				return right ? shipLinesRightSB : shipLinesLeftSB;
		}
		return shipLinesLeftSB;
	}
	
	private ArrayList<Pair<String, String>> linesFor(boolean right) {
		switch (tab) {
			case 0:
				return right ? basicLinesRight : basicLinesLeft;
			case 1:
				return right ? combatLinesRight : combatLinesLeft;
			case 2:
				return right ? shipLinesRight : shipLinesLeft;
		}
		return shipLinesLeft;
	}
	
	/**
	 * Analytics only checks won(mySide), so a draw is reported as a defeat. Multiplayer reports
	 * also pass whether a LAN client is present.
	 */
	private void ok(UniScreen us) {
		if (us.intent instanceof SingleCombatIntent) {
			if (us.combat.won(us.mySide)) {
				Analytics.singleCombatVictory();
			} else {
				Analytics.singleCombatDefeat();
			}
		}
		
		if (us.intent instanceof MultiplayerCombatIntent) {
			if (us.combat.won(us.mySide)) {
				Analytics.mpVictory(us.g.lanClient != null);
			} else {
				Analytics.mpDefeat(us.g.lanClient != null);
			}
		}
		
		// Each leave check stands alone, so whichever of these intent types the current intent is
		// an instance of gets to leave.
		if (us.intent instanceof CombatIntent) {
			((CombatIntent) us.intent).leave(us);
		}
		if (us.intent instanceof CampaignCombatSetupIntent) {
			((CampaignCombatSetupIntent) us.intent).leave(us);
		}
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
			((MultiplayerCampaignCombatSetupIntent) us.intent).leave(us);
		}
	}

	@Override
	public void tick(Input in, int ms, final UniScreen us) {
		if (us.intent instanceof ChallengeCombatIntent) { return; }
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) { return; }
		if (us.mySide == null) { return; }

		if (us.combat != null && us.combat.isFinished() && in.keyPressed("ENTER")) {
			ok(us);
		}
		
		scrollBarFor(false).tick(in, leftR.x, leftR.y, leftR.w, leftR.h);
		scrollBarFor(true).tick(in, rightR.x, rightR.y, rightR.w, rightR.h);
	}
	
	@Override
	public boolean chatEnabled(UniScreen us) { return false; }

	@Override
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		if (us.hideUI) { return false; }
		if (us.intent instanceof ChallengeCombatIntent) { return false; }
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) { return false; }
		if (us.mySide == null) { return false; }

		return us.combat != null && us.combat.isFinished();
	}
	
	/**
	 * Fills the summary, combat and ship lists for side 0 and then side 1, appending to whatever
	 * the lists already hold.
	 */
	private void genLines(UniScreen us, Combat c) {
		if (c == cachedC) { return; }
		cachedC = c;
		for (int sideI = 0; sideI < 2; sideI++) {
			Combat.Side side = c.sides.get(sideI);
		
			ArrayList<Pair<String, String>> basicLines = sideI == 0 ? basicLinesLeft : basicLinesRight;
			ArrayList<Pair<String, String>> combatLines = sideI == 0 ? combatLinesLeft : combatLinesRight;
			ArrayList<Pair<String, String>> shipLines = sideI == 0 ? shipLinesLeft : shipLinesRight;

			// The repair status, if set, becomes the first summary row, with its translated name
			// and "_info" description.
			if (side.repairStatus != null) {
				basicLines.add(new Pair<String, String>(Lang._t(side.repairStatus.name()), Lang._t(side.repairStatus.name() + "_info")));
			}
			
			// At time 0 nothing has happened, so current ships are listed. Later, the original
			// composition is used so lost or captured ships still appear with their fate.
			ArrayList<Airship> ships = c.time == 0 ? side.getAllShips() : side.originalComposition;

			// Add ships that were gained.
			if (c.time != 0) {
				// Ships a side ended with but did not start with: ones taken from the opposing
				// side read as gained. Others read as survived only if still usable, harmless-free
				// and the side did not surrender; else they get no row.
				for (Airship ship : side.getAllShips()) {
					if (side.originalComposition.contains(ship)) { continue; }
					
					String name = ship.getName();
					String fate = null;
					if (c.otherSide(side).originalComposition.contains(ship)) {
						fate = "[99ff99]" + Lang._t("GAINED_SHIP") + "[]";
					} else if (ship.uselessReasonPostRepair() == null && ship.harmlessReason() == null && !side.surrendered) {
						fate = "[99ff99]" + Lang._t("SURVIVED") + "[]";
					}
					
					if (fate != null) {
						basicLines.add(new Pair(name, fate));
					}
				}
			}
			
			// Ships still on the side (active or reserve) rank fates as: useless after repair
			// (error colour), then harmless reason (plain), then surrendered, escaped or survived.
			// Ships gone from the side show as captured if the other side holds them, otherwise
			// destroyed.
			for (Airship ship : ships) {
				String name = ship.getName();
				String fate;
				Pair extraInfo = null;
				if (side.ships.contains(ship) || side.reserve.contains(ship)) {
					String whyUseless = ship.uselessReasonPostRepair();
					if (whyUseless == null) {
						whyUseless = ship.harmlessReason();
						if (whyUseless == null) {
							if (side.surrendered) {
								// Surrendering mobile ships in a raid count as escaped rather than
								// surrendered.
								fate = "[99ff99]" + Lang._t(ship.type.mobile && c.isRaid ? "ESCAPED" : "SURRENDERED") + "[]";
							} else {
								fate = "[99ff99]" + Lang._t("SURVIVED") + "[]";
							}
						}
						else {
							fate = whyUseless.toUpperCase();
						}
					} else {
						fate = MyDraw.ERROR_C + whyUseless.toUpperCase();
					}
				} else {
					if (c.otherSide(side).ships.contains(ship) || c.otherSide(side).reserve.contains(ship)) {
						fate = MyDraw.ERROR_C + Lang._t("CAPTURED") + "[]";
					}  else {
						fate = MyDraw.ERROR_C + Lang._t("DESTROYED") + "[]";
					}
				}
				
				basicLines.add(new Pair(name, fate));
				if (extraInfo != null) {
					basicLines.add(extraInfo);
				}

				// Per-ship stats.
				shipLines.add(new Pair(name, ""));
				// "?%" avoids dividing by zero when nothing was fired. Integer division truncates,
				// e.g. 7 hits from 9 shots gives 700 / 9 = 77%.
				String v = "?%";
				if (ship.getStat("shotsFired") > 0) {
					v = (ship.getStat("hits") * 100 / ship.getStat("shotsFired")) + "%";
				}
				shipLines.add(new Pair("  " + Lang._t("stat_Accuracy"), v));
				shipLines.add(new Pair("  " + Lang._t("stat_Shots_Fired"), ship.getStat("shotsFired") + ""));
				shipLines.add(new Pair("  " + Lang._t("stat_Damage_Dealt"), ship.getStat("dmg") + ""));
				shipLines.add(new Pair("  " + Lang._t("stat_Damage_Dealt_to_Modules"), ship.getStat("moduleDmg") + ""));
				shipLines.add(new Pair("  " + Lang._t("stat_Damage_Taken"), ship.getStat("damageTaken") + ""));
				shipLines.add(new Pair("  " + Lang._t("stat_Damage_Taken_to_Modules"), ship.getStat("moduleDamageTaken") + ""));
				shipLines.add(new Pair("  " + Lang._t("stat_Collision_Damage_Taken"), ship.getStat("collisionDamage") + ""));
				shipLines.add(new Pair("  " + Lang._t("stat_Damage_Repaired"), ship.getStat("damageRepaired") + ""));
				shipLines.add(new Pair("  " + Lang._t("stat_Fires_Extinguished"), ship.getStat("firesExtinguished") + ""));
				// Supplies are shown as the "taken" stat over the matching stored stat.
				shipLines.add(new Pair("  " + Lang._t("stat_Ammo_Used"), ship.getStat("taken AMMO") + " / " + ship.getStat("ammo")));
				shipLines.add(new Pair("  " + Lang._t("stat_Coal_Used"), ship.getStat("taken COAL") + " / " + ship.getStat("coal")));
				shipLines.add(new Pair("  " + Lang._t("stat_Water_Used"), ship.getStat("taken WATER") + " / " + ship.getStat("water")));
				shipLines.add(new Pair("  " + Lang._t("stat_Repair_Tools_Used"), ship.getStat("taken REPAIR") + " / " + ship.getStat("repair")));
				shipLines.add(new Pair("  " + Lang._t("stat_HP_Healed"), ship.getStat("crewHPHealed") + ""));
				if (ship.getStat("resurrections") > 0) {
					shipLines.add(new Pair("  " + Lang._t("stat_Resurrections"), ship.getStat("resurrections") + ""));
				}
			}

			// Total deaths sum the fixed causes plus every stat whose key starts with
			// crewKilledByCrew or eatenBy.
			int crewKilledTotal = 
					side.getStat("crewKilledByModuleDestruction") + 
					side.getStat("crewKilledByShot") +
					side.getStat("crewBurned") +
					side.getStat("crewFallen") +
					side.getStat("crewStomped") +
					side.getStat("crewDrivenOver");
			for (String k : side.getStatsStartingWith("crewKilledByCrew")) {
				crewKilledTotal += side.getStat(k);
			}
			for (String k : side.getStatsStartingWith("eatenBy")) {
				crewKilledTotal += side.getStat(k);
			}
			
			// Awarded only for the screen's own side, when that side won with at least 100 deaths.
			if (crewKilledTotal >= 100 && us.mySide == side && c.won(side)) {
				Achievement.achieve(Achievement.WE_HAVE_RESERVES);
			}

			combatLines.add(new Pair(Lang._t("stat_Deaths"), crewKilledTotal + ""));
			// Counts causes that get a row; fixed causes need a positive count, while each
			// prefixed key found adds one.
			int crewKilledWays = 0;
			if (side.getStat("crewKilledByShot") > 0) {
				combatLines.add(new Pair("  " + Lang._t("stat_Shot"), side.getStat("crewKilledByShot") + ""));
				crewKilledWays++;
			}
			if (side.getStat("crewKilledByModuleDestruction") > 0) {
				combatLines.add(new Pair("  " + Lang._t("stat_Module_Destruction"), side.getStat("crewKilledByModuleDestruction") + ""));
				crewKilledWays++;
			}
			if (side.getStat("crewBurned") > 0) {
				combatLines.add(new Pair("  " + Lang._t("stat_Burned"), side.getStat("crewBurned") + ""));
				crewKilledWays++;
			}
			if (side.getStat("crewFallen") > 0) {
				combatLines.add(new Pair("  " + Lang._t("stat_Fatal_Fall"), side.getStat("crewFallen") + ""));
				crewKilledWays++;
			}
			if (side.getStat("crewStomped") > 0) {
				combatLines.add(new Pair("  " + Lang._t("stat_Stomped"), side.getStat("crewStomped") + ""));
				crewKilledWays++;
			}
			if (side.getStat("crewDrivenOver") > 0) {
				combatLines.add(new Pair("  " + Lang._t("stat_Driven_Over"), side.getStat("crewDrivenOver") + ""));
				crewKilledWays++;
			}
			for (String k : side.getStatsStartingWith("crewKilledByCrew")) {
				// The crew type name is the token after the first space in the stat key; the same
				// split gives the module type for eatenBy keys.
				combatLines.add(new Pair("  " + CrewType.ofName(k.split(" ")[1]).getName(), side.getStat(k) + ""));
				crewKilledWays++;
			}
			for (String k : side.getStatsStartingWith("eatenBy")) {
				combatLines.add(new Pair("  " + ModuleType.ofName(k.split(" ")[1]).getName(), side.getStat(k) + ""));
				crewKilledWays++;
			}
			
			// Awarded for ten or more listed causes of death on the screen's own side, whether or
			// not it won.
			if (crewKilledWays >= 10 && us.mySide == side) {
				Achievement.achieve(Achievement.DUMB_WAYS_TO_DIE);
			}
			
			// Side-wide accuracy uses the same "?%" guard and truncating percentage as the
			// per-ship rows.
			String v = "?%";
			if (side.getStat("shotsFired") > 0) {
				v = (side.getStat("hits") * 100 / side.getStat("shotsFired")) + "%";
			}
			combatLines.add(new Pair(Lang._t("stat_Accuracy"), v));
			combatLines.add(new Pair(Lang._t("stat_Shots_Fired"), side.getStat("shotsFired") + ""));
			combatLines.add(new Pair(Lang._t("stat_Damage_Dealt"), side.getStat("dmg") + ""));
			combatLines.add(new Pair(Lang._t("stat_Damage_Dealt_to_Modules"), side.getStat("moduleDmg") + ""));
			combatLines.add(new Pair(Lang._t("stat_Damage_Taken"), side.getStat("damageTaken") + ""));
			combatLines.add(new Pair(Lang._t("stat_Damage_Taken_to_Modules"), side.getStat("moduleDamageTaken") + ""));
			combatLines.add(new Pair(Lang._t("stat_Collision_Damage_Taken"), side.getStat("collisionDamage") + ""));
			combatLines.add(new Pair(Lang._t("stat_Damage_Repaired"), side.getStat("damageRepaired") + ""));
			combatLines.add(new Pair(Lang._t("stat_Fires_Extinguished"), side.getStat("firesExtinguished") + ""));
			combatLines.add(new Pair(Lang._t("stat_Ammo_Used"), side.getStat("taken AMMO") + " / " + side.getStat("ammo")));
			combatLines.add(new Pair(Lang._t("stat_Coal_Used"), side.getStat("taken COAL") + " / " + side.getStat("coal")));
			combatLines.add(new Pair(Lang._t("stat_Water_Used"), side.getStat("taken WATER") + " / " + side.getStat("water")));
			combatLines.add(new Pair(Lang._t("stat_Repair_Tools_Used"), side.getStat("taken REPAIR") + " / " + side.getStat("repair")));
			combatLines.add(new Pair(Lang._t("stat_HP_Healed"), side.getStat("crewHPHealed") + ""));
			if (side.getStat("resurrections") > 0) {
				combatLines.add(new Pair(Lang._t("stat_Resurrections"), side.getStat("resurrections") + ""));
			}
	
			// Per-module-type rows: a name header with an empty value, then indented accuracy,
			// shots and damage taken from side.getModuleStat.
			for (ModuleType mt : side.getStatModules()) {
				combatLines.add(new Pair(mt.getName(), ""));
				v = "?%";
				if (side.getModuleStat(mt, "shotsFired") > 0) {
					v = (side.getModuleStat(mt, "hits") * 100 / side.getModuleStat(mt, "shotsFired")) + "%";
				}
				combatLines.add(new Pair("  " + Lang._t("stat_Accuracy"), v));
				combatLines.add(new Pair("  " + Lang._t("stat_Shots_Fired"), side.getModuleStat(mt, "shotsFired") + ""));
				combatLines.add(new Pair("  " + Lang._t("stat_Damage_Dealt"), side.getModuleStat(mt, "dmg") + ""));
				combatLines.add(new Pair("  " + Lang._t("stat_Damage_Dealt_to_Modules"), side.getModuleStat(mt, "moduleDmg") + ""));
			}
		}
	}
	
	@Override
	public boolean arrowKeysInUse(UniScreen us) { return false; }

	@Override
	public int getHeight(Pair<String, String> t, MyDraw d, int availableWidth) {
		return AGame.FOUNT.lineHeight + MyDraw.SCROLL_EL_SPACING;
	}

	@Override
	public void draw(Pair<String, String> t, MyDraw d, int x, int y, int width) {
		d.text(t.a, AGame.FOUNT, x, y);
		d.text(t.b, AGame.FOUNT, x + width - (int) d.textSize(t.b, AGame.FOUNT).x, y);
	}
}

/*
 * Shows the result screen once the local player's combat is finished, then leaves the combat when
 * the player confirms. A mission combat whose mission has non-empty victory or defeat text gets a
 * centred window with that text and an OK button. Any other finished combat gets a bordered
 * headline, an OK button and a four-column table of each ship's fate. genLines builds that table
 * and caches it in lines for the current Combat. The OK button and ENTER in tick both call ok,
 * which reports the result, saves the recording and hands control back to the intent.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;

import java.io.IOException;
import java.util.ArrayList;

public strictfp class VictoryOrDefeatOverlay implements UniScreen.InfoPanel {
	/**
	 * The combat whose table is held in lines; genLines compares by reference and rebuilds only
	 * when a different Combat object arrives.
	 */
	public Combat cachedC;
	/**
	 * Four parallel columns: 0 and 1 hold side 0's names and statuses, 2 and 3 hold side 1's, so
	 * row i of each column describes the same ship.
	 */
	public ArrayList<ArrayList<String>> lines = new ArrayList<ArrayList<String>>();
	
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.hideUI) return;
		if (us.intent instanceof ChallengeCombatIntent) return;
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) return;
		if (us.mySide == null) return;
		if (us.combat != null && us.combat.isFinished()) {
			if (us.intent instanceof MissionCombatIntent) {
				final MissionCombatIntent mci = (MissionCombatIntent) us.intent;
				String title = null;
				String msg = null;
				// The won and not-won checks exclude each other; if the matching mission text is
				// empty, title stays null and the generic table below is drawn instead.
				if (us.combat.won(us.mySide) && !mci.m.getText(MissionSequence.Mission.TextSlot.victory).isEmpty()) {
					title = Lang._t("VICTORY");
					msg = mci.m.getText(MissionSequence.Mission.TextSlot.victory);
				}
				if (!us.combat.won(us.mySide) && !mci.m.getText(MissionSequence.Mission.TextSlot.defeat).isEmpty()) {
					title = Lang._t("DEFEAT");
					msg = mci.m.getText(MissionSequence.Mission.TextSlot.defeat);
				}
				if (title != null) {
					int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
					d.text(mci.seq.getName(), AGame.HUGE_FOUNT, sm.width / 2 - (int) d.textSize(mci.seq.getName(), AGame.HUGE_FOUNT).x / 2, y);
					y += AGame.HUGE_FOUNT.height + MyDraw.UI_SPACING;
					// The message wraps at 300 pixels less both insets, so the window width
					// follows the wrapped text.
					final Rect msgSize = d.textSize(msg, AGame.FOUNT, 0.0, 0.0, 300 - MyDraw.WINDOW_INSET * 2);
					final int msgW = (int) StrictMath.ceil(msgSize.width);
					final int msgH = (int) StrictMath.ceil(msgSize.height);
					int x = sm.width / 2 - msgW / 2;
					// The height leaves room for the message, the OK button and the gap between
					// them.
					d.drawWindow(x, y, msgW + MyDraw.WINDOW_INSET * 2, msgH + MyDraw.WINDOW_INSET * 2 + MyDraw.BUTTON_H + MyDraw.UI_SPACING);
					x += MyDraw.WINDOW_INSET;
					y += MyDraw.WINDOW_INSET;
					d.text(msg, AGame.FOUNT, x, y, 300 - MyDraw.WINDOW_INSET * 2);
					y += msgH + MyDraw.UI_SPACING;
					d.button(x, y, d.bw(Lang._t("OK")), Lang._t("OK"), new Runnable() {
						@Override
						public strictfp void run() {
							ok(us);
						}
					});
					return;
				}
			}
			int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
			if (us.combat.isRaid) {
				Pt dims = d.textSize(Lang._t("RAID_COMPLETE"), AGame.HUGE_FOUNT);
				d.borderedText(Lang._t("RAID_COMPLETE"), AGame.HUGE_FOUNT, Clr.BLACK, Clr.WHITE, (int) (sm.width / 2 - dims.x / 2.0), y);
			} else if (us.combat.won(us.mySide)) {
				Pt dims = d.textSize(Lang._t("VICTORY"), AGame.HUGE_FOUNT);
				d.borderedText(Lang._t("VICTORY"), AGame.HUGE_FOUNT, Clr.BLACK, Clr.WHITE, (int) (sm.width / 2 - dims.x / 2.0), y);
			} else if (us.combat.won(us.combat.otherSide(us.mySide))) {
				Pt dims = d.textSize(Lang._t("DEFEAT"), AGame.HUGE_FOUNT);
				d.borderedText(Lang._t("DEFEAT"), AGame.HUGE_FOUNT, Clr.BLACK, Clr.WHITE, (int) (sm.width / 2 - dims.x / 2.0), y);
			} else {
				Pt dims = d.textSize(Lang._t("DRAW"), AGame.HUGE_FOUNT);
				d.borderedText(Lang._t("DRAW"), AGame.HUGE_FOUNT, Clr.BLACK, Clr.WHITE, (int) (sm.width / 2 - dims.x / 2.0), y);
			}
			y += AGame.HUGE_FOUNT.height;
			
			d.button(sm.width / 2 - d.bw(Lang._t("OK")) / 2, y, d.bw(Lang._t("OK")), Lang._t("OK"), new Runnable() {
				@Override
				public strictfp void run() {
					ok(us);
				}
			});
			y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
			// Only rebuilds when the combat changed, so per-frame drawing reuses the cached
			// strings.
			genLines(us.combat);
			
			int w = 0;
			int[] colW = new int[4];
			for (int colI = 0; colI < 4; colI++) {
				ArrayList<String> col = lines.get(colI);
				for (String l : col) {
					colW[colI] = StrictMath.max(colW[colI], (int) d.textSize(l, AGame.FOUNT).x);
				}
				w += colW[colI];
			}
			// The four spacings match the offsets below: one gap after column 0, two between the
			// sides, one before column 3.
			w += MyDraw.UI_SPACING * 4 + MyDraw.WINDOW_INSET * 2;
			
			int x = sm.width / 2 - w / 2;
			// Status columns are exactly as long as name columns, so only 0 and 2 are compared;
			// rows beyond what fits above the bottom margin are cut. Example: height 600, y 200,
			// lineHeight 20 gives at most (600-200-20)/20 = 19 rows.
			int nLines = StrictMath.min(StrictMath.max(lines.get(0).size(), lines.get(2).size()), (sm.height - y - AGame.FOUNT.lineHeight) / AGame.FOUNT.lineHeight);
			int h = nLines * AGame.FOUNT.lineHeight + MyDraw.WINDOW_INSET * 2;
			
			d.drawWindow(x, y, w, h);
			x += MyDraw.WINDOW_INSET;
			y += MyDraw.WINDOW_INSET;
			w -= 2 * MyDraw.WINDOW_INSET;
			for (int i = 0; i < nLines; i++) {
				// The sides can have different ship counts, so each column is bounds-checked per
				// row.
				if (i < lines.get(0).size()) d.text(lines.get(0).get(i), AGame.FOUNT, x, y + i * AGame.FOUNT.lineHeight);
				if (i < lines.get(1).size()) d.text(lines.get(1).get(i), AGame.FOUNT, x + colW[0] + MyDraw.UI_SPACING, y + i * AGame.FOUNT.lineHeight);
				if (i < lines.get(2).size()) d.text(lines.get(2).get(i), AGame.FOUNT, x + colW[0] + colW[1] + MyDraw.UI_SPACING * 3, y + i * AGame.FOUNT.lineHeight);
				if (i < lines.get(3).size()) d.text(lines.get(3).get(i), AGame.FOUNT, x + colW[0] + colW[1] + colW[2] + MyDraw.UI_SPACING * 4, y + i * AGame.FOUNT.lineHeight);
			}
		}
	}
	
	/**
	 * Any result other than a win for mySide, including a draw, is reported through the defeat
	 * calls. If the recording fails to save, an error is shown but the combat is still left.
	 */
	private strictfp void ok(UniScreen us) {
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
		try {
			us.combat.saveRecording();
		} catch (IOException e) {
			e.printStackTrace();
			us.g.showError(Lang._t("Unable_to_save_combat_recording."));
		}
		if (us.intent instanceof CombatIntent) ((CombatIntent) us.intent).leave(us);
		if (us.intent instanceof CampaignCombatSetupIntent) ((CampaignCombatSetupIntent) us.intent).leave(us);
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) ((MultiplayerCampaignCombatSetupIntent) us.intent).leave(us);
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (us.intent instanceof ChallengeCombatIntent) return;
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) return;
		if (us.mySide == null) return;
		// ENTER works as the OK button, and this path does not check hideUI.
		if (us.combat != null && us.combat.isFinished() && in.keyPressed("ENTER")) {
			ok(us);
		}
	}

	@Override
	public boolean chatEnabled(UniScreen us) {
		return false;
	}

	@Override
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	@Override
	public boolean arrowKeysInUse(UniScreen us) {
		return false;	
	}

	/**
	 * Appends spaces until s is at least n characters; longer strings come back unchanged.
	 */
	private strictfp String pad(String s, int n) {
		while (s.length() < n) {
			s += " ";
		}
		return s;
	}
	
	private strictfp void genLines(Combat c) {
		if (c == cachedC) {
			return;
		}
		cachedC = c;
		lines.clear();
		// Column i shows side i/2, with names in even columns and statuses in odd ones.
		for (int i = 0; i < 4; i++) {
			ArrayList<String> ls = new ArrayList<String>();
			lines.add(ls);
			// In raids every column gets two leading rows: the loot line (key built from
			// lootAmount) in column 0, blanks elsewhere, then a blank row.
			if (c.isRaid) {
				if (i == 0) {
					ls.add(Lang._t("raiding_looted_" + c.lootAmount));
				} else {
					ls.add("");
				}
				ls.add("");
			}
			int sideIndex = i / 2;
			boolean names = (i % 2 == 0);
			Combat.Side s = c.sides.get(sideIndex);
			Combat.Side otherS = c.sides.get(sideIndex == 0 ? 1 : 0);
			ls.add(names ? s.getName().toUpperCase() : "");
			ls.add("");
			for (Airship ship : s.originalComposition) {
				if (names) {
					ls.add(ship.getName());
				} else {
					// A ship still on its own side is rated by uselessReason first
					// (error-coloured), then harmlessReason, else survived, surrendered or
					// escaped.
					if (s.ships.contains(ship) || s.reserve.contains(ship)) {
						String err = ship.uselessReason();
						if (err == null) {
							err = ship.harmlessReason();
							if (err == null) {
								if (s.surrendered) {
									// Only mobile ships of a surrendered side in a raid count as
									// escaped.
									ls.add("[99ff99]" + Lang._t(ship.type.mobile && c.isRaid ? "ESCAPED" : "SURRENDERED") + "[]");									
								} else {
									ls.add("[99ff99]" + Lang._t("SURVIVED") + "[]");
								}
							} else {
								ls.add(err.toUpperCase());
							}
						} else {
							ls.add(MyDraw.ERROR_C + err.toUpperCase());
						}
					} else {
						// A ship missing from its own side counts as captured if the other side
						// holds it, otherwise destroyed.
						if (otherS.ships.contains(ship) || otherS.reserve.contains(ship)) {
							ls.add(MyDraw.ERROR_C + Lang._t("CAPTURED") + "[]");
						} else {
							ls.add(MyDraw.ERROR_C + Lang._t("DESTROYED") + "[]");
						}
					}
				}
			}
		}
	}
}

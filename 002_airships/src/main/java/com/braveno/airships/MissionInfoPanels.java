/*
 * Draws the mission overlay. While a MissionCombatIntent or MissionSetupIntent has not yet shown
 * its start message, draw shows the sequence name and the mission's intro text in a window with an
 * OK button. Either the button or ENTER, checked in tick, sets startMessageShown. Afterwards, a
 * setup whose player budget is positive shows a heading and the spent/total budget. The panel
 * takes no chat, scrolling or arrow keys.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Rect;
import com.braveno.catengine.util.ScreenMode;

public class MissionInfoPanels implements UniScreen.InfoPanel {
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		// y starts just below the top bar and moves down as the title, window and button are laid
		// out.
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		
		if (us.intent instanceof MissionCombatIntent) {
			MissionCombatIntent mci = (MissionCombatIntent) us.intent;
			if (!mci.startMessageShown) {
				String msg = mci.m.getText(MissionSequence.Mission.TextSlot.intro);
				// A missing or empty intro is marked shown at once so no empty window blocks play,
				// and drawing falls through to the later checks.
				if (msg == null || msg.isEmpty()) {
					mci.startMessageShown = true;
				} else {
					// Centres the title by subtracting half its measured width from the screen's
					// middle.
					d.text(mci.seq.getName(), AGame.HUGE_FOUNT, sm.width / 2 - (int) d.textSize(mci.seq.getName(), AGame.HUGE_FOUNT).x / 2, y);
					y += AGame.HUGE_FOUNT.height + MyDraw.UI_SPACING;
					// Text wraps at 300 minus both insets, so the window, which adds the insets
					// back, normally spans about 300 pixels.
					Rect messageSize = d.textSize(msg, AGame.FOUNT, 0, 0, 300 - MyDraw.WINDOW_INSET * 2);
					int msgW = (int) StrictMath.ceil(messageSize.width);
					int msgH = (int) StrictMath.ceil(messageSize.height);
					int x = sm.width / 2 - msgW / 2;
					// The height covers the text, both insets, a spacing gap and one button row.
					d.drawWindow(x, y, msgW + MyDraw.WINDOW_INSET * 2,
							msgH + MyDraw.WINDOW_INSET * 2 + MyDraw.BUTTON_H + MyDraw.UI_SPACING);
					x += MyDraw.WINDOW_INSET;
					y += MyDraw.WINDOW_INSET;
					d.text(msg, AGame.FOUNT, x, y, 300 - MyDraw.WINDOW_INSET * 2);
					y += msgH + MyDraw.UI_SPACING;
					d.button(x, y, d.bw(Lang._t("OK")), Lang._t("OK"), new Runnable() { @Override public void run() {
						mci.startMessageShown = true;
					}});
					// Returning here keeps the intro as the only thing drawn until it is
					// dismissed.
					return;
				}
			}
		}
		if (us.intent instanceof MissionSetupIntent) {
			MissionSetupIntent msi = (MissionSetupIntent) us.intent;
			if (!msi.startMessageShown) {
				String msg = msi.mission.getText(MissionSequence.Mission.TextSlot.intro);
				if (msg == null || msg.isEmpty()) {
					msi.startMessageShown = true;
				} else {
					d.text(msi.seq.getName(), AGame.HUGE_FOUNT, sm.width / 2 - (int) d.textSize(msi.seq.getName(), AGame.HUGE_FOUNT).x / 2, y);
					y += AGame.HUGE_FOUNT.height + MyDraw.UI_SPACING;
					Rect messageSize = d.textSize(msg, AGame.FOUNT, 0, 0, 300 - MyDraw.WINDOW_INSET * 2);
					int msgW = (int) StrictMath.ceil(messageSize.width);
					int msgH = (int) StrictMath.ceil(messageSize.height);
					int x = sm.width / 2 - msgW / 2;
					d.drawWindow(x, y, msgW + MyDraw.WINDOW_INSET * 2,
							msgH + MyDraw.WINDOW_INSET * 2 + MyDraw.BUTTON_H + MyDraw.UI_SPACING);
					x += MyDraw.WINDOW_INSET;
					y += MyDraw.WINDOW_INSET;
					d.text(msg, AGame.FOUNT, x, y, 300 - MyDraw.WINDOW_INSET * 2);
					y += msgH + MyDraw.UI_SPACING;
					d.button(x, y, d.bw(Lang._t("OK")), Lang._t("OK"), new Runnable() { @Override public void run() {
						msi.startMessageShown = true;
					}});
					return;
				}
			}
			// startMessageShown is tested again because it may have just been set above for an
			// empty intro.
			if (msi.mission.playerBudget > 0 && msi.startMessageShown) {
				d.text(Lang._t("Set_up_your_forces"), AGame.HUGE_FOUNT, sm.width / 2 - (int) d.textSize(Lang._t("Set_up_your_forces"), AGame.HUGE_FOUNT).x / 2, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING);
				String budgetText = Lang._t("Budget") + ": " + msi.getBudgetSpent(us) + "/" + msi.mission.playerBudget;
				// The budget turns light red once spending exceeds it, e.g. 120/100. Its width is
				// measured with the outline font to centre the bordered text.
				d.borderedText(budgetText, AGame.BIG_FOUNT, Clr.BLACK,
						msi.getBudgetSpent(us) > msi.mission.playerBudget ? new Clr(255, 153, 153) : Clr.WHITE,
						sm.width / 2 - (int) d.textSize(budgetText, AGame.BIG_FOUNT_OUTLINE).x / 2, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + AGame.HUGE_FOUNT.height);
			}
		}
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (us.intent instanceof MissionCombatIntent) {
			MissionCombatIntent mci = (MissionCombatIntent) us.intent;
			// ENTER dismisses the intro the same way the OK button does.
			if (!mci.startMessageShown && in.keyPressed("ENTER")) {
				mci.startMessageShown = true;
			}
		}
		if (us.intent instanceof MissionSetupIntent) {
			MissionSetupIntent msi = (MissionSetupIntent) us.intent;
			if (!msi.startMessageShown && in.keyPressed("ENTER")) {
				msi.startMessageShown = true;
			}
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
	
}

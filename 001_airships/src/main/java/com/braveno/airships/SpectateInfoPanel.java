/*
 * Draws a spectator banner at the bottom centre of the screen during multiplayer campaign combat
 * setup or combat. The attacker's arms and name sit on the left and the defender's on the right.
 * draw takes the strategic screen from whichever intent is active and reads both sides from its
 * combat info. It sizes the window from the widest name, then lays out the panels symmetrically
 * around the screen's horizontal centre. The input hooks do nothing.
 */
package com.braveno.airships;

import static com.braveno.airships.AGame.BIG_FOUNT;
import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.MyDraw.SIDE_CLEARANCE;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.MyDraw.WINDOW_INSET;
import static java.lang.StrictMath.max;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class SpectateInfoPanel implements UniScreen.InfoPanel {
	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		// Returning early leaves the screen untouched for any other intent, when the UI is hidden,
		// when the player is not spectating, or when either side cannot be resolved.
		if (!(us.intent instanceof MultiplayerCampaignCombatSetupIntent) && !(us.intent instanceof MultiplayerCampaignCombatIntent)) { return; }
		if (us.hideUI) { return; }
		
		StrategicScreen ss = null;
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
			if (!((MultiplayerCampaignCombatSetupIntent) us.intent).spectate) { return; }
			ss = ((MultiplayerCampaignCombatSetupIntent) us.intent).ss;
		}
		if (us.intent instanceof MultiplayerCampaignCombatIntent) {
			if (!((MultiplayerCampaignCombatIntent) us.intent).spectate) { return; }
			ss = ((MultiplayerCampaignCombatIntent) us.intent).ss;
		}
		if (ss == null) { return; }
		
		FleetOwner attacker = ss.w.combatInfo.attacker(ss.w.map);
		FleetOwner defender = ss.w.combatInfo.defender(ss.w.map);
		if (attacker == null || defender == null) { return; }
		// One column width, the widest of both faction names and any player names, is used for
		// both halves, so the arms panels stay centred even when the names differ in length.
		int maxTextW = (int) max(d.textSize(attacker.getName(), AGame.BIG_FOUNT).x, d.textSize(defender.getName(), AGame.BIG_FOUNT).x);
		if (attacker instanceof Empire && ((Empire) attacker).playerControlled) {
			maxTextW = (int) max(maxTextW, d.textSize(((Empire) attacker).playerName, AGame.FOUNT).x);
		}
		if (defender instanceof Empire && ((Empire) defender).playerControlled) {
			maxTextW = (int) max(maxTextW, d.textSize(((Empire) defender).playerName, AGame.FOUNT).x);
		}
		
		int armsSize = us.g.currentGUIScale == GUIScale.SMALL ? 32 : 64;
		
		// Each half holds text, a gap and the arms panel with a 2-pixel border on each side; two
		// halves plus a centre gap plus both insets make the width. With maxTextW 100 at SMALL
		// scale, each half is 100 + UI_SPACING + 36.
		int w = (maxTextW + UI_SPACING + armsSize + 4) * 2 + UI_SPACING + WINDOW_INSET * 2;
		// The height fits whichever is taller: the bordered arms, or a big-font line stacked over
		// a normal-font line.
		int h = max(4 + armsSize, AGame.BIG_FOUNT.lineHeight + AGame.FOUNT.lineHeight) + WINDOW_INSET + SIDE_CLEARANCE;
		
		int x = sm.width / 2 - w / 2;
		int y = sm.height - h;
		
		d.drawWindow(x, y, w, h + WINDOW_INSET * 2);
		
		x += WINDOW_INSET;
		y += WINDOW_INSET;
		d.drawPanel(sm.width / 2 - UI_SPACING / 2 - 4 - armsSize, y, armsSize + 4, armsSize + 4);
		attacker.getArms().draw(d, sm.width / 2 - UI_SPACING / 2 - 2 - armsSize, y + 2, armsSize);
		d.drawPanel(sm.width / 2 + UI_SPACING / 2, y, armsSize + 4, armsSize + 4);
		defender.getArms().draw(d, sm.width / 2 + UI_SPACING / 2 + 2, y + 2, armsSize);
		// The attacker name is right-aligned so its right edge sits UI_SPACING left of the
		// attacker's arms panel, mirroring the defender name, which starts UI_SPACING right of its
		// own panel.
		d.text(attacker.getName(), BIG_FOUNT, sm.width / 2 - UI_SPACING / 2 - 4 - armsSize - UI_SPACING - (int) d.textSize(attacker.getName(), AGame.BIG_FOUNT).x, y);
		d.text(defender.getName(), BIG_FOUNT, sm.width / 2 + UI_SPACING / 2 + 4 + armsSize + UI_SPACING, y);
		y += BIG_FOUNT.lineHeight;
		
		// Player names go on the second row, only for player-controlled empires, with the same
		// left and right alignment as the faction names.
		if (attacker instanceof Empire && ((Empire) attacker).playerControlled) {
			String name = ((Empire) attacker).playerName;
			d.text(name, FOUNT, sm.width / 2 - UI_SPACING / 2 - 4 - armsSize - UI_SPACING - (int) d.textSize(name, AGame.FOUNT).x, y);
		}
		if (defender instanceof Empire && ((Empire) defender).playerControlled) {
			String name = ((Empire) defender).playerName;
			d.text(name, FOUNT, sm.width / 2 + UI_SPACING / 2 + 4 + armsSize + UI_SPACING, y);
		}
	}

	/**
	 * The panel takes no input: tick does nothing and the other hooks all return false.
	 */
	@Override public void tick(Input in, int ms, UniScreen us) {
		
	}

	@Override public boolean chatEnabled(UniScreen us) { return false; }

	@Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	@Override
	public boolean arrowKeysInUse(UniScreen us) { return false; }
}

/*
 * Draws a bottom-centred banner for spectators of multiplayer campaign combat, both during setup
 * and during the fight. The attacker's arms and name sit left of the screen centre and the
 * defender's right of it. Player names appear underneath when an empire is player-controlled. The
 * panel takes no chat, scrolling or arrow-key input.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class SpectateInfoPanel implements UniScreen.InfoPanel {

	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hooks, UniScreen us) {
		// Nothing is drawn for other intents, with the UI hidden, when not spectating, or when
		// either side cannot be resolved.
		if (!(us.intent instanceof MultiplayerCampaignCombatSetupIntent) &&
			!(us.intent instanceof MultiplayerCampaignCombatIntent)
		) {
			return;
		}
		if (us.hideUI) return;
		StrategicScreen ss = null;
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
			if (!((MultiplayerCampaignCombatSetupIntent) us.intent).spectate) return;
			ss = ((MultiplayerCampaignCombatSetupIntent) us.intent).ss;
		}
		if (us.intent instanceof MultiplayerCampaignCombatIntent) {
			if (!((MultiplayerCampaignCombatIntent) us.intent).spectate) return;
			ss = ((MultiplayerCampaignCombatIntent) us.intent).ss;
		}
		if (ss == null) return;
		FleetOwner attacker = ss.w.combatInfo.attacker(ss.w.map);
		FleetOwner defender = ss.w.combatInfo.defender(ss.w.map);
		if (attacker == null || defender == null) return;
		// Uses the widest of up to four names for both halves, so the window stays symmetric about
		// the centre.
		int maxTextW = (int) StrictMath.max(d.textSize(attacker.getName(), AGame.BIG_FOUNT).x, d.textSize(defender.getName(), AGame.BIG_FOUNT).x);
		if (attacker instanceof Empire && ((Empire) attacker).playerControlled) {
			maxTextW = (int) StrictMath.max(maxTextW, d.textSize(((Empire) attacker).playerName, AGame.FOUNT).x);
		}
		if (defender instanceof Empire && ((Empire) defender).playerControlled) {
			maxTextW = (int) StrictMath.max(maxTextW, d.textSize(((Empire) defender).playerName, AGame.FOUNT).x);
		}
		// The arms are 32 units on the small GUI scale and 64 otherwise.
		int armsSize = us.g.currentGUIScale == GUIScale.SMALL ? 32 : 64;
		// Each half is text plus spacing plus arms plus a 4-unit frame. The central gap and both
		// insets are added on top of the two halves.
		int w = (maxTextW + MyDraw.UI_SPACING + armsSize + 4) * 2 + MyDraw.UI_SPACING + MyDraw.WINDOW_INSET * 2;
		// Height is the taller of the framed arms or the two text lines.
		int h = StrictMath.max(4 + armsSize, AGame.BIG_FOUNT.lineHeight + AGame.FOUNT.lineHeight) + MyDraw.WINDOW_INSET + MyDraw.SIDE_CLEARANCE;
		int x = sm.width / 2 - w / 2;
		int y = sm.height - h;
		// The window is drawn h + 2 * WINDOW_INSET tall from y = height - h, so it extends 2 *
		// WINDOW_INSET past the bottom edge.
		d.drawWindow(x, y, w, h + MyDraw.WINDOW_INSET * 2);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		// The attacker frame ends UI_SPACING / 2 left of centre and the defender frame starts
		// UI_SPACING / 2 right of it. The arms are drawn 2 units inside each frame.
		d.drawPanel(sm.width / 2 - MyDraw.UI_SPACING / 2 - 4 - armsSize, y, armsSize + 4, armsSize + 4);
		attacker.getArms().draw(d, sm.width / 2 - MyDraw.UI_SPACING / 2 - 2 - armsSize, y + 2, armsSize);
		d.drawPanel(sm.width / 2 + MyDraw.UI_SPACING / 2, y, armsSize + 4, armsSize + 4);
		defender.getArms().draw(d, sm.width / 2 + MyDraw.UI_SPACING / 2 + 2, y + 2, armsSize);
		// Subtracting the measured width right-aligns the attacker's name so it ends UI_SPACING
		// before its frame. The defender's name is left-aligned the same distance after its frame.
		d.text(attacker.getName(), AGame.BIG_FOUNT, sm.width / 2 - MyDraw.UI_SPACING / 2 - 4 - armsSize - MyDraw.UI_SPACING - (int) d.textSize(attacker.getName(), AGame.BIG_FOUNT).x, y);
		d.text(defender.getName(), AGame.BIG_FOUNT, sm.width / 2 + MyDraw.UI_SPACING / 2 + 4 + armsSize + MyDraw.UI_SPACING, y);
		// Player names go one big-font line lower, in the smaller font, aligned like the names
		// above them.
		y += AGame.BIG_FOUNT.lineHeight;
		if (attacker instanceof Empire && ((Empire) attacker).playerControlled) {
			String name = ((Empire) attacker).playerName;
			d.text(name, AGame.FOUNT, sm.width / 2 - MyDraw.UI_SPACING / 2 - 4 - armsSize - MyDraw.UI_SPACING - (int) d.textSize(name, AGame.FOUNT).x, y);
		}
		if (defender instanceof Empire && ((Empire) defender).playerControlled) {
			String name = ((Empire) defender).playerName;
			d.text(name, AGame.FOUNT, sm.width / 2 + MyDraw.UI_SPACING / 2 + 4 + armsSize + MyDraw.UI_SPACING, y);
		}
	}

	@Override public void tick(Input in, int ms, UniScreen us) { }
	@Override public boolean chatEnabled(UniScreen us) {
		return false;
	}

	@Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	@Override public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}

/*
 * Info panel that, during single-player or multiplayer campaign combat setup, draws a headline
 * naming the battle at the top left and a positioning hint at the bottom right; it takes no input
 * and opts out of chat, scrolling and arrow keys.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class SetupExplanationFloat implements UniScreen.InfoPanel {
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.hideUI) return;
		// Nothing is drawn for other intents or for spectators of a multiplayer setup; the cast
		// below relies on both setup intents implementing HasCombatInfo.
		if (!(us.intent instanceof CampaignCombatSetupIntent) && !(us.intent instanceof MultiplayerCampaignCombatSetupIntent)) return;
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent && ((MultiplayerCampaignCombatSetupIntent) us.intent).spectate) return;
		HasCombatInfo ccsi = (HasCombatInfo) us.intent;
		CombatInfo ci = ccsi.getCombatInfo();
		StrategicScreen ss = ccsi.getStrategicScreen();
		// Any side index other than 1 gets attacker wording. A location headline takes precedence;
		// otherwise the fleet owner is named, the defender's fleet when attacking and the
		// attacker's when defending.
		if (ci.playerCombatSideIndex(ss.w) != 1) {
			if (ci.defendingLoc != null) {
				d.text(Lang._t("Setup_attack_on_x", ci.defendingLoc.getDisplayName()), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
			} else {
				d.text(Lang._t("Setup_intercept_of_x_fleet", ss.w.map.owner(ci.defendingFleet).getName()), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
			}
		} else {
			if (ci.defendingLoc != null) {
				d.text(Lang._t("Setup_defence_of_x", ci.defendingLoc.getDisplayName()), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
			} else {
				d.text(Lang._t("Setup_defence_against_x_fleet", ss.w.map.owner(ci.attackingFleet).getName()), AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
			}
		}
		Pt sz = d.textSize(Lang._t("Position_ships_then_click_start"), AGame.FOUNT);
		// Right-aligned 5 px from the right edge and 3 px above the bottom.
		d.text(Lang._t("Position_ships_then_click_start"), AGame.FOUNT, (int) (sm.width - sz.x - 5), sm.height - sz.y - 3);
	}

	@Override public void tick(Input in, int ms, UniScreen us) {}
	@Override public boolean chatEnabled(UniScreen us) { return false; }
	@Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	@Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}

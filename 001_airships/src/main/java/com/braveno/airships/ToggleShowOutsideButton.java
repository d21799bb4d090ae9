/*
 * Toggle button that flips UniScreen.allOutside and reports that flag as its selected state. It is
 * hidden for spectators of multiplayer campaign combat or its setup and in challenge combat.
 * Otherwise it shows in the defences screen or whenever a combat exists.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class ToggleShowOutsideButton extends UniScreen.Button {
	@Override
	public boolean visible(UniScreen us) {
		if (us.intent instanceof MultiplayerCampaignCombatIntent && ((MultiplayerCampaignCombatIntent) us.intent).spectate) {
			return false;
		}
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent && ((MultiplayerCampaignCombatSetupIntent) us.intent).spectate) {
			return false;
		}
		if (us.intent instanceof ChallengeCombatIntent) {
			return false;
		}
		if (us.intent instanceof DefencesIntent) {
			return true;
		}
		if (us.combat != null) {
			return true;
		}
		// Only this fall-through case clears the flag; the spectator and challenge cases hide the
		// button but keep its value.
		us.allOutside = false;
		return false;
	}
	
	@Override
	public String text(UniScreen us) {
		return Lang._t("Show_outsides");
	}
	@Override
	public void click(Input in, UniScreen us) { us.allOutside = !us.allOutside; }
		
	@Override
	public boolean isToggle() { return true; }
	
	@Override
	public boolean selected(UniScreen us) { return us.allOutside; }
}

/*
 * Surrender toggle shown in the multiplayer combat screens only once the player has a side;
 * clicking it marks it selected and disabled and sends a surrender command for that side.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

strictfp public class MultiplayerSurrenderButton extends UniScreen.Button {
	public boolean hasSurrendered;

	@Override
	public boolean visible(UniScreen us) {
		return (
			(us.intent instanceof MultiplayerCombatIntent) ||
			(us.intent instanceof MultiplayerCampaignCombatIntent) ||
			(us.intent instanceof MultiplayerCampaignCombatSetupIntent)
		) && us.mySide != null;
	}
	
	@Override
	public boolean enabled(UniScreen us) {
		return !hasSurrendered;
	}
	
	@Override
	public boolean isToggle() {
		return true;
	}
	
	@Override
	public boolean selected(UniScreen us) {
		return hasSurrendered;
	}
	
	@Override
	public String text(UniScreen us) {
		return Lang._t("Surrender");
	}
	
	@Override
	public void click(Input in, UniScreen us) {
		hasSurrendered = true;
		// The side is sent as its position in the combat's side list, not as the side object.
		us.combat.giveCommand(Client.msg("surrender").put("side", us.combat.sides.indexOf(us.mySide)));
	}
}

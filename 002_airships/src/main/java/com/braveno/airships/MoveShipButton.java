/*
 * Decides when a ship offers a "Move" button during setup and editing screens, and turns a press
 * into a PlaceShipTool for that ship. visible() filters by intent, side and ship, and click()
 * chooses which side index the placement tool is given.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class MoveShipButton extends UniScreen.ShipButton {
	@Override
	public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
		// Ships with no modules, and multiplayer setups where ready has already been sent, never
		// show the button.
		if (ship.modules.isEmpty()) { return false; }
		if (us.intent instanceof MultiplayerSetupIntent && ((MultiplayerSetupIntent) us.intent).readySent) { return false; }
		// Only these setup and edit intents allow moving. Any other intent hides the button.
		if (!(us.intent instanceof SingleCombatSetupIntent || us.intent instanceof MultiplayerSetupIntent || us.intent instanceof DefencesIntent
				|| us.intent instanceof EditShipIntent || us.intent instanceof CampaignCombatSetupIntent 
				|| us.intent instanceof EditMissionIntent || us.intent instanceof MissionSetupIntent || us.intent instanceof MultiplayerCampaignCombatSetupIntent)) { return false; }
		if (us.tool instanceof PlaceShipTool) { return false; }
		// In campaign setups only the player's own side may move ships, and only mobile ones.
		if ((us.intent instanceof CampaignCombatSetupIntent || us.intent instanceof MultiplayerCampaignCombatSetupIntent) && side != us.mySide) { return false; }
		if ((us.intent instanceof CampaignCombatSetupIntent || us.intent instanceof MultiplayerCampaignCombatSetupIntent) && !ship.type.mobile) { return false; }
		if (us.intent instanceof EditShipIntent && us.city == null) { return false; }
		// In mission setup, ships from the player's base fleet cannot be moved. Otherwise only the
		// player's own side's ships qualify.
		if (us.intent instanceof MissionSetupIntent) {
			MissionSetupIntent pmsi = (MissionSetupIntent) us.intent;
			if (pmsi.playerBaseFleet.contains(ship)) { return false; }
			return side == us.mySide;
		}
		return true;
	}

	@Override
	public String text(Airship ship, Combat.Side side, UniScreen us) {
		return Lang._t("Move");
	}

	@Override
	public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
		// sideIndex stays -1 unless an intent below fixes it: the side's position in a campaign
		// setup, 1 or 0 from the multiplayer flipped flag, or 1 for defences.
		int sideIndex = -1;
		if ((us.intent instanceof CampaignCombatSetupIntent || us.intent instanceof MultiplayerCampaignCombatSetupIntent) && side != us.mySide) { return; }
		if (us.intent instanceof CampaignCombatSetupIntent || us.intent instanceof MultiplayerCampaignCombatSetupIntent)
			sideIndex = us.combat.sides.indexOf(side);
		if (us.intent instanceof MultiplayerSetupIntent)
			sideIndex = (((MultiplayerSetupIntent) us.intent).flipped ? 1 : 0);
		if (us.intent instanceof DefencesIntent)
			sideIndex = 1;
		// The last argument tells PlaceShipTool whether this is the ship editor.
		us.tool = new PlaceShipTool(ship, true, sideIndex, us.intent instanceof EditShipIntent);
	}

	@Override
	public boolean acceptsTool(UniScreen.Tool t) {
		// The button is not offered while a ship is already being placed.
		return !(t instanceof PlaceShipTool);
	}
}

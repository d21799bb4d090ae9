/*
 * Ship button that puts one's own mobile ship into reserve, in campaign combats and their setup
 * screens, single or multiplayer. A click sends a "reserveShip" command with the side index, the
 * ship's network ID and whether the intent is a CombatIntent.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class CombatReserveButton extends UniScreen.ShipButton {
	public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
		if (!(
			(us.intent instanceof CampaignCombatIntent) ||
			(us.intent instanceof CampaignCombatSetupIntent) ||
			(us.intent instanceof MultiplayerCampaignCombatIntent) ||
			(us.intent instanceof MultiplayerCampaignCombatSetupIntent)
		)) {
			return false;
		}
		if (us.mySide != side) {
			return false;
		}
		if (!ship.type.mobile) { return false; }
		// During the fight itself, the side must keep at least two ships and the ship must touch
		// its own map edge. Side 0 needs x at or below -3100, and the other side needs its right
		// edge at or past 3100. In setup the button is always shown.
		if (
			(us.intent instanceof CampaignCombatIntent) ||
			(us.intent instanceof MultiplayerCampaignCombatIntent)
		) {
			if (us.mySide.ships.size() < 2) {
				return false;
			}
			if (us.combat.sides.indexOf(side) == 0) {
				return ship.getX() <= -3100.0;
			} else {
				return ship.getX() + ship.getBBWidth() >= 3100.0;
			}
		}
		return true;
	}
	
	public String text(Airship ship, Combat.Side side, UniScreen us) {
		return Lang._t("Reserve_noun");
	}
	
	public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
		if (us.combat == null) { return; }
		us.combat.giveCommand(Client.msg("reserveShip")
			.put("side", us.combat.sides.indexOf(us.mySide))
			.put("ship", ship.networkID)
			.put("isReserveSwitch", us.intent instanceof CombatIntent));
	}
	
	@Override
	public boolean enabled(Airship ship, Combat.Side side, UniScreen us) {
		// Disabled only when the ship has already switched reserve and the intent is a
		// CombatIntent.
		return !ship.switchedReserve || !(us.intent instanceof CombatIntent);
	}
	
	
	@Override
	public String tooltip(Airship ship, Combat.Side side, UniScreen us) {
		if(ship.switchedReserve) {
			return Lang._t("no_put_into_reserve_tooltip");
		}
		return null;
	}

}

/*
 * Offers a Reserve button on ships of the player's own side during campaign combat and its setup,
 * in both single-player and multiplayer. Clicking sends a reserveShip command through the combat,
 * carrying the side index, the ship's network ID, and whether a CombatIntent is active.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class CombatReserveButton extends UniScreen.ShipButton {
	@Override
	public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
		// In setup, any mobile ship qualifies. In battle, the side needs at least two ships and
		// the ship must sit at its own edge: side 0 at x ≤ -3100, the other side with its right
		// edge at x ≥ 3100.
		if ((us.intent instanceof CampaignCombatIntent || us.intent instanceof CampaignCombatSetupIntent || us.intent instanceof MultiplayerCampaignCombatIntent || us.intent instanceof MultiplayerCampaignCombatSetupIntent) && us.mySide == side) {
			if (!ship.type.mobile) { return false; }
			if (us.intent instanceof CampaignCombatIntent || us.intent instanceof MultiplayerCampaignCombatIntent) {
				if (us.mySide.ships.size() < 2) { return false; }
				if (us.combat.sides.indexOf(side) == 0) {
					return ship.getX() <= -3100.0;
				} else {
					return ship.getX() + ship.getBBWidth() >= 3100.0;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String text(Airship ship, Combat.Side side, UniScreen us) {
		return Lang._t("Reserve_noun");
	}

	@Override
	public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
		if (us.combat == null) { return; }
		us.combat.giveCommand(Client.msg("reserveShip").put("side", us.combat.sides.indexOf(us.mySide)).put("ship", ship.networkID).put("isReserveSwitch", us.intent instanceof CombatIntent));
	}

	@Override
	public boolean enabled(Airship ship, Combat.Side side, UniScreen us) {
		// Under a CombatIntent, a ship that has already switched reserve is disabled. The tooltip
		// explains this whenever switchedReserve is set.
		return !ship.switchedReserve || !(us.intent instanceof CombatIntent);
	}

	@Override
	public String tooltip(Airship ship, Combat.Side side, UniScreen us) {
		return ship.switchedReserve ? Lang._t("no_put_into_reserve_tooltip") : null;
	}
}

/*
 * Runs the ship editor inside a multiplayer campaign: the edited ship lives in the screen's
 * standalone slot, the player is the world's player, and each tick also keeps the strategic world
 * advancing.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class MultiplayerEditShipIntent extends EditShipIntent {
	public final StrategicScreen ss;

	public MultiplayerEditShipIntent(StrategicScreen ss) {
		this.ss = ss;
	}

	@Override
	public void tick(Input in, int ms, final UniScreen us) {
		super.tick(in, ms, us);
		if (ss.w.isMultiplayer()) {
			ss.backgroundTick(ms);
			// Leaves the editor for combat only when this city is the one being attacked,
			// autosaving the design first.
			if (ss.w.combatInfo != null && ss.w.combatInfo.defendingLoc == us.city && ss.combatUniScreen != null) {
				autosave(us);
				ss.g.s = ss.combatUniScreen;
			}
		}
		if (ss.w.isMultiplayer() && !ss.g.isConnected()) {
			autosave(us);
			ss.emergencySave("disconnected");
			ss.g.showError(Lang._t("Connection_lost"));
			ss.g.s = new MainMenu(ss.g, MainMenu.Submenu.MULTIPLAYER);
		}
	}
	
	@Override
	public Empire getPlayerEmpire() {
		return ss.w.player;
	}
	
	@Override
	public Airship getShip(UniScreen us) {
		return us.standaloneEditShip;
	}

	@Override
	public void doSetShip(UniScreen us, Airship ship) {
		us.standaloneEditShip = ship;
	}

	@Override
	public Airship getIgnoredOriginalShip(UniScreen us) {
		return null;
	}
}

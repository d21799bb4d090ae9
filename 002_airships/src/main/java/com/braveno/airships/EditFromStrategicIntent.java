/*
 * Ship-edit intent opened from the strategic screen. Arms and empire come from the world's player,
 * and the edited ship is held in the screen's standaloneEditShip.
 */
package com.braveno.airships;

public strictfp class EditFromStrategicIntent extends EditShipIntent {
	public StrategicScreen ss;

	public EditFromStrategicIntent(StrategicScreen ss) {
		this.ss = ss;
	}
	
	@Override public CoatOfArms getArms(UniScreen us) { return ss.w.player.arms; }

	@Override public Empire getPlayerEmpire() { return ss.w.player; }
	
	@Override public Airship getShip(UniScreen us) { return us.standaloneEditShip; }

	@Override public void setShip(UniScreen us, Airship ship) { us.standaloneEditShip = ship; }
}

/*
 * Edits a tutorial challenge ship, which is kept in the screen's standalone edit slot rather than
 * in an empire.
 */
package com.braveno.airships;

public strictfp class ChallengeEditShipIntent extends EditShipIntent {
	public final Challenge challenge;
	public final boolean retry;
	
	public ChallengeEditShipIntent(Challenge c, boolean retry) {
		super();
		challenge = c;
		this.retry = retry;
		// Zooms to the ship only when the challenge's first ship already has modules.
		pleaseZoomToShip = !((Airship) c.ships[0].b).modules.isEmpty();
	}

	@Override public Empire getPlayerEmpire() { return null; }
	@Override public Airship getShip(UniScreen us) { return us.standaloneEditShip; }
	@Override public void doSetShip(UniScreen us, Airship ship) { us.standaloneEditShip = ship; }
	@Override public boolean canSelectModulesAndDecals() { return challenge.canSelectModulesAndDecals(); }
}

/*
 * Ship-editing rules for a challenge: the edited ship lives in the screen's standalone slot, there
 * is no player empire and no original ship to compare with, and module and decal choice follows
 * the challenge.
 */
package com.braveno.airships;

public strictfp class ChallengeEditShipIntent extends EditShipIntent {
	public final Challenge challenge;
	public final boolean retry;
	
	@Override public Empire getPlayerEmpire() {
		return null;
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
	public boolean canSelectModulesAndDecals() {
		return challenge.canSelectModulesAndDecals();
	}
	
	@Override
	public Airship getIgnoredOriginalShip(UniScreen us) {
		return null;
	}
	
	public ChallengeEditShipIntent(Challenge challenge, boolean retry) {
		this.challenge = challenge;
		this.retry = retry;
		// The view zooms to the ship only when the challenge's first ship already has modules;
		// this throws if the challenge has no ships.
		pleaseZoomToShip = !challenge.ships[0].b.modules.isEmpty();
	}
}

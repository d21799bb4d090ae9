/*
 * Ship editor for a challenge. It edits the UniScreen's standalone ship, has no player empire or
 * original ship, and lets the challenge decide whether modules and decals can be selected.
 */
package com.braveno.airships;

public strictfp class ChallengeEditShipIntent extends EditShipIntent {
    public final Challenge challenge;
    public final boolean retry;

    public ChallengeEditShipIntent(Challenge challenge, boolean retry) {
        this.challenge = challenge;
        this.retry = retry;
        // Zooms to the ship only when the challenge's first ship, cast to Airship, already has
        // modules.
        pleaseZoomToShip = !((Airship) challenge.ships[0].b).modules.isEmpty();
    }

    @Override public Empire getPlayerEmpire() { return null; }
    @Override public Airship getShip(UniScreen us) { return us.standaloneEditShip; }
    @Override public void doSetShip(UniScreen us, Airship s) {
        us.standaloneEditShip = s;
    }
    @Override public Airship getIgnoredOriginalShip(UniScreen us) { return null; }
    @Override public boolean canSelectModulesAndDecals() { return challenge.canSelectModulesAndDecals(); }

    
}

/*
 * An edit intent opened from the strategic screen. The ship is kept in the UniScreen's
 * standaloneEditShip, arms and empire come from the strategic world's player, and there is no
 * ignored original ship.
 */
package com.braveno.airships;

public strictfp class EditFromStrategicIntent extends EditShipIntent implements HasStrategicScreen {
    public StrategicScreen ss;

    @Override public StrategicScreen getStrategicScreen() { return ss; }
    
    public EditFromStrategicIntent(StrategicScreen ss) {
        this.ss = ss;
    }

    @Override public CoatOfArms getArms(UniScreen us) { return ss.w.player.arms; }
    @Override public Empire getPlayerEmpire() { return ss.w.player; }

    @Override
    public Airship getShip(UniScreen us) { return us.standaloneEditShip; }
    @Override public Airship getIgnoredOriginalShip(UniScreen us) { return null; }

    @Override
    public void doSetShip(UniScreen us, Airship ship) {
        us.standaloneEditShip = ship;
    }
}

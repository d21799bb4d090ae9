/*
 * Reopens the strategic ship designer on a new screen. It first checks that there is a player and
 * that the player still owns the menu city. It then copies the saved flag, the edited ship and the
 * previous view position and zoom.
 */
package com.braveno.airships;

public strictfp class DesignFromStrategicIntent extends StrategicEditShipIntent {
  public DesignFromStrategicIntent(StrategicScreen ss) {
    super(ss);
  }

  @Override
  public boolean recreate(StrategicScreen ss) {
    // Returning false tells the caller no designer was opened.
    if (ss.w.player == null) { return false; }
    if (ss.menuCity == null) { return false; }
    if (!ss.w.player.cities.contains(ss.menuCity)) { return false; }
    
    DesignFromStrategicIntent dfsi = new DesignFromStrategicIntent(ss);
    dfsi.justSaved = justSaved;
    UniScreen us = new UniScreen(ss.g, dfsi);
    us.cw = ss.w;
    us.standaloneEditShip = ss.returnTo.standaloneEditShip;
    us.scrollX = ss.returnTo.scrollX;
    us.scrollY = ss.returnTo.scrollY;
    us.zoom = ss.returnTo.zoom;
    ss.g.s = us;
    return true;
  }
}

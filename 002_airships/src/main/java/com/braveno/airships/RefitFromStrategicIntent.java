/*
 * Edit-ship intent for refitting a ship chosen on the strategic map in a given city, holding both
 * that city and the ship being replaced. recreate resolves them again by id and networkID in the
 * current world. It gives up if the player no longer has either, and otherwise opens a new
 * UniScreen restoring scroll, zoom and standalone mode.
 */
package com.braveno.airships;

public strictfp class RefitFromStrategicIntent extends StrategicEditShipIntent {
  public City city;
  public Airship ignoredOriginal;
  
  public RefitFromStrategicIntent(StrategicScreen ss, Airship original, City city) {
    super(ss);
    this.ignoredOriginal = original;
    this.city = city;
    pleaseZoomToShip = true;
  }
  
  @Override
  public Airship getIgnoredOriginalShip(UniScreen us) {
    return ignoredOriginal;
  }

  @Override
  public boolean recreate(StrategicScreen ss) {
    if (ss.w.player == null) {
      return false;
    }
    
    City city2 = ss.w.map.getCity(city.id);
    if (!ss.w.player.cities.contains(city2)) {
      return false;
    }
    
    Airship original = ss.w.map.getShipOfEmpire(ss.w.player, ignoredOriginal.networkID);
    if (original == null) {
      return false;
    }
    
    RefitFromStrategicIntent rfsi = new RefitFromStrategicIntent(ss, original, city2);
    rfsi.justSaved = justSaved;
    UniScreen us = new UniScreen(ss.g, rfsi);
    us.cw = ss.w;
    us.standaloneEditShip = ss.returnTo.standaloneEditShip;
    us.scrollX = ss.returnTo.scrollX;
    us.scrollY = ss.returnTo.scrollY;
    us.zoom = ss.returnTo.zoom;
    ss.g.s = us;
    return true;
  }
}

/*
 * Edit-ship intent for refitting an existing ship from a city's defences view, holding the ship
 * that the new design will replace. When the strategic screen is rebuilt, recreate looks the city
 * and the ship up again in the current world. Only if the player still owns both does it install a
 * fresh UniScreen that carries over the earlier view state.
 */
package com.braveno.airships;

public strictfp class RefitFromDefencesIntent extends EditFromDefencesIntent {
  public Airship ignoredOriginal;

  public RefitFromDefencesIntent(DefencesIntent di, Airship ship) {
    super(di);
    ignoredOriginal = ship;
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
    
    City city = ss.w.map.getCity(ss.returnTo.city.id);
    if (!ss.w.player.cities.contains(city)) {
      return false;
    }
    
    Airship original = ss.w.map.getShipOfEmpire(ss.w.player, ignoredOriginal.networkID);
    if (original == null) {
      return false;
    }
    
    RefitFromDefencesIntent rfdi = new RefitFromDefencesIntent(new DefencesIntent(ss), original);
    rfdi.justSaved = justSaved;
    UniScreen us = new UniScreen(ss.g, rfdi);
    us.city = city;
    us.wm = ss.w.map;
    us.cw = ss.w;
    us.standaloneEditShip = ss.returnTo.standaloneEditShip;
    us.scrollX = ss.returnTo.scrollX;
    us.scrollY = ss.returnTo.scrollY;
    us.zoom = ss.returnTo.zoom;
    ss.g.s = us;
    return true;
  }
}

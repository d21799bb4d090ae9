package com.braveno.airships;

public strictfp class DesignFromDefencesIntent extends EditFromDefencesIntent {
  public Airship editShip;

  public DesignFromDefencesIntent(DefencesIntent di) { super(di); }
  public DesignFromDefencesIntent(DefencesIntent di, Airship editShip) { super(di); this.editShip = editShip; }

  @Override
  public boolean recreate(StrategicScreen ss) {
    if (ss.w.player == null) { return false; }
    City city = ss.w.map.getCity(ss.returnTo.city.id);
    if (!ss.w.player.cities.contains(city)) { return false; }
    DesignFromDefencesIntent dfdi = new DesignFromDefencesIntent(new DefencesIntent(ss));
    dfdi.justSaved = justSaved;
    UniScreen us = new UniScreen(ss.g, dfdi);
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

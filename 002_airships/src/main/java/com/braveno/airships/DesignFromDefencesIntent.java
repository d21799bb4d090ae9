package com.braveno.airships;

import com.braveno.catengine.Input;

import java.util.Collections;

public strictfp class DesignFromDefencesIntent extends EditFromDefencesIntent {
  public Airship editShip;

  public DesignFromDefencesIntent(DefencesIntent di) { super(di); }
  /** Opens the designer on the new ship, which the button placed among the city's ships. */
  public DesignFromDefencesIntent(DefencesIntent di, Airship editShip) { super(di); this.editShip = editShip; pleaseZoomToShip = true; }

  /** The ship among the city's ships follows the design (undo, redo, opening a design); none (built or left) takes it out. */
  @Override
  public void doSetShip(UniScreen us, Airship ship) {
    super.doSetShip(us, ship);
    if (editShip == null || editShip == ship) { return; }
    Empire owner = us.wm.owner(us.city);
    if (ship == null) {
      owner.remove(editShip, us.wm);
    } else {
      Collections.replaceAll(us.city.getDefences(), editShip, ship);
      for (Fleet f : owner.getFleets()) { Collections.replaceAll(f.actives, editShip, ship); }
    }
    editShip = ship;
  }

  /** The tick sets the building on the ground; the view moves with it, so it stays where the player builds it. */
  @Override
  public void tick(Input in, int ms, UniScreen us) {
    Airship ship = getShip(us);
    double y = ship.getY();
    super.tick(in, ms, us);
    us.scrollY -= (int) (ship.getY() - y);
  }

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

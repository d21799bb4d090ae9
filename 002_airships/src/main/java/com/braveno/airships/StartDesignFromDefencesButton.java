/*
 * Starts designing a new ship of one type from the single-player defences screen. click builds the
 * ship with the city owner's bonuses and places it either in a fleet at the city (mobile types) or
 * among the city's defences. It then switches to a design intent that wraps the previous defences
 * intent, and points standaloneEditShip at that same ship object.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class StartDesignFromDefencesButton extends UniScreen.Button {
  public ShipType type;

  public StartDesignFromDefencesButton(ShipType type) {
    this.type = type;
  }

  @Override public boolean visible(UniScreen us) {
    // Towns offer only the BUILDING design button.
    if (us.city != null && us.city.isTown && type != ShipType.BUILDING) { return false; }
    return us.intent instanceof DefencesIntent && !((DefencesIntent) us.intent).ss.w.isMultiplayer();
  }
  
  @Override public boolean enabled(UniScreen us) {
    return true;
  }
      
  @Override public String text(UniScreen us) {
    return Lang._t("Design_" + type.name());
  }
    
  @Override public void click(Input in, UniScreen us) {
    Airship editShip = new Airship(type, us.wm.lang, us.wm.r);
    editShip.constructionBonuses = us.wm.owner(us.city).bonuses();
    editShip.currentBonuses = us.wm.owner(us.city).bonuses();
    editShip.setX(100);
    if (type.mobile) {
      Empire owner = us.wm.owner(us.city);
      // Uses the first of the owner's fleets already at this city, and creates a new fleet there
      // only when none is found.
      boolean added = false;
      for (Fleet f : owner.getFleets()) {
        if (f.location == us.city) {
          f.actives.add(editShip);
          added = true;
          break;
        }
      }
      if (!added) {
        Fleet f = new Fleet(us.city, us.wm);
        f.actives.add(editShip);
        owner.getFleets().add(f);
      }
    } else {
      us.city.addDefence(editShip);
    }
    us.intent = new DesignFromDefencesIntent((DefencesIntent) us.intent, editShip);
    us.standaloneEditShip = editShip;
  }
}

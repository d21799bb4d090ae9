package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class StartRefitFromDefencesButton extends UniScreen.ShipButton {
  @Override public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
    // In a town only immobile ships can be refitted. The button never shows in multiplayer.
    return us.intent instanceof DefencesIntent && !((DefencesIntent) us.intent).ss.w.isMultiplayer() && (!us.city.isTown || !ship.type.mobile);
  }
  
  @Override public String text(Airship ship, Combat.Side side, UniScreen us) {
    return Lang._t("Refit");
  }
  
  @Override public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
    us.intent = new RefitFromDefencesIntent((DefencesIntent) us.intent, ship);
    // The refit uses the city owner's current bonuses for both construction and current bonuses.
    ship.constructionBonuses = us.wm.owner(us.city).bonuses();
    ship.currentBonuses = us.wm.owner(us.city).bonuses();
    // The designer works on a repaired copy, as the map's refit does; the original is ignored in its checks.
    us.standaloneEditShip = ship.clone();
    us.standaloneEditShip.repair();
  }
}

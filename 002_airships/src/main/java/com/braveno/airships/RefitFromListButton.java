/*
 * Ship-list button labelled Refit, offered in defences views.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class RefitFromListButton extends UniScreen.ShipButton {
  @Override
  public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
    // Needs a multiplayer world; inside a town only non-mobile ships qualify, while in other
    // cities every ship does.
    return us.intent instanceof DefencesIntent && ((DefencesIntent) us.intent).ss.w.isMultiplayer() && (!us.city.isTown || !ship.type.mobile);
  }
  @Override
  public String text(Airship ship, Combat.Side side, UniScreen us) {
    return Lang._t("Refit");
  }
  @Override
  public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}

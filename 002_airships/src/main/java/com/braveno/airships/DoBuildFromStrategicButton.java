/*
 * Adds the Build button for a ship designed from the strategic map. Errors are checked against the
 * player's money and bonuses. A click hands the ship to buildWithoutNaming and returns to the
 * strategic screen.
 */
package com.braveno.airships;

import static com.braveno.airships.Lang._t;

import com.braveno.airships.UniScreen.Button;
import com.braveno.catengine.Input;

public strictfp class DoBuildFromStrategicButton extends Button {
  public DoBuildFromStrategicButton() {}

  @Override
  public boolean visible(UniScreen us) { return us.intent instanceof DesignFromStrategicIntent; }
  @Override
  public boolean enabled(UniScreen us) {
    DesignFromStrategicIntent dtbi = (DesignFromStrategicIntent) us.intent;
    StrategicScreen ss = dtbi.ss;
    // Unlike the defences version, no screen is passed for the error check.
    return ShipEditorUtils.shipErrors(dtbi.getShip(us), true, true,
        ss.w.player.getMoney(), ss.w.player.bonuses(), null, null).isEmpty();
  }
  @Override
  public String text(UniScreen us) { return _t("Build"); }
  @Override
  public String hotkey(UniScreen us) { return "B"; }

  @Override
  public void click(Input in, UniScreen us) {
    DesignFromStrategicIntent dtbi = (DesignFromStrategicIntent) us.intent;
    StrategicScreen ss = dtbi.ss;
    // The strategic screen is read from the intent before the screen switch, because after it the
    // designer's intent is no longer current.
    ss.buildWithoutNaming(dtbi.getShip(us));
    us.g.s = ss;
  }
}

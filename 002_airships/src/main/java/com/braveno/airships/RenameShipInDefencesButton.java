/*
 * Rename button on ships in a defences view, opening the rename dialog held by RenameShipPanel.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class RenameShipInDefencesButton extends UniScreen.ShipButton {
  @Override
  public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
    return us.intent instanceof DefencesIntent;
  }
  @Override
  public String text(Airship ship, Combat.Side side, UniScreen us) {
    return Lang._t("Rename");
  }
  @Override
  public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
    // Both callbacks do nothing; the panel clears its own dialog before calling them.
    us.panel(RenameShipPanel.class).doRename(
      ship,
      ((DefencesIntent) us.intent).ss,
      new Runnable() { public void run() {} },
      new Runnable() { public void run() {} }
    );
  }
}

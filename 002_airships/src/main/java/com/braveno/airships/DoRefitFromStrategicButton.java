/*
 * Adds the Refit button for a ship edited from the strategic map. It shares the hotkey translation
 * key with the build button. A click rebuilds the intent's city ship from the original into the
 * new design and returns to the strategic screen.
 */
package com.braveno.airships;

import static com.braveno.airships.Lang._t;

import com.braveno.airships.UniScreen.Button;
import com.braveno.catengine.Input;

public strictfp class DoRefitFromStrategicButton extends Button {
  public DoRefitFromStrategicButton() {}

  @Override
  public boolean visible(UniScreen us) { return us.intent instanceof RefitFromStrategicIntent; }

  @Override
  public boolean enabled(UniScreen us) {
    RefitFromStrategicIntent rfsi = (RefitFromStrategicIntent) us.intent;
    StrategicScreen ss = rfsi.ss;
    // Errors are checked against the player's money and bonuses, with the original ship passed as
    // the one to ignore.
    return ShipEditorUtils.shipErrors(rfsi.getShip(us), true, true,
        ss.w.player.getMoney(), ss.w.player.bonuses(), rfsi.getIgnoredOriginalShip(us), us).isEmpty();
  }

  @Override public String text(UniScreen us) { return _t("Refit"); }
  @Override public String hotkey(UniScreen us) { return "B"; }
  @Override public String translatedHotkey(UniScreen us) { return Keys.get("DoBuildFromStrategicButton_B", "B"); }

  @Override
  public void click(Input in, UniScreen us) {
    RefitFromStrategicIntent rfsi = (RefitFromStrategicIntent) us.intent;
    StrategicScreen ss = rfsi.ss;
    // The city comes from the intent itself rather than from the screen.
    ss.rebuild(rfsi.city, rfsi.getIgnoredOriginalShip(us), rfsi.getShip(us), true);
    us.g.s = ss;
  }
}

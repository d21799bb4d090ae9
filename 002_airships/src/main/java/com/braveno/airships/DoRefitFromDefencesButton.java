/*
 * Adds the Refit button for a ship edited from a city's defences view. The original ship is passed
 * as the one to ignore in both the error check and the rebuild. A click returns to the stored
 * DefencesIntent with the navigate tool.
 */
package com.braveno.airships;

import static com.braveno.airships.Lang._t;

import com.braveno.airships.UniScreen.Button;
import com.braveno.catengine.Input;

public strictfp class DoRefitFromDefencesButton extends Button {
  public DoRefitFromDefencesButton() {}
  @Override
  public boolean visible(UniScreen us) { return us.intent instanceof RefitFromDefencesIntent; }
  @Override
  public boolean enabled(UniScreen us) {
    RefitFromDefencesIntent rfdi = (RefitFromDefencesIntent) us.intent;
    // Money and bonuses come from the owner of the screen's city, not from the player.
    return ShipEditorUtils.shipErrors(rfdi.getShip(us), true, true, us.wm.owner(us.city).getMoney(), us.wm.owner(us.city).bonuses(),
        ((RefitFromDefencesIntent) us.intent).getIgnoredOriginalShip(us), us).isEmpty();
  }
  @Override
  public String text(UniScreen us) { return _t("Refit"); }
  @Override
  public void click(Input in, UniScreen us) {
    RefitFromDefencesIntent rfdi = (RefitFromDefencesIntent) us.intent;

    // The last argument is false here, while the strategic refit passes true.
    rfdi.di.ss.rebuild(us.city, rfdi.getIgnoredOriginalShip(us), rfdi.getShip(us), false);
    us.intent = ((RefitFromDefencesIntent) us.intent).di;
    us.tool = UniScreen.NAVIGATE;
    us.standaloneEditShip = null;
  }
  
  @Override public String hotkey(UniScreen us) { return "B"; }
  @Override public String translatedHotkey(UniScreen us) { return Keys.get("DoBuildFromStrategicButton_B", "B"); }
}

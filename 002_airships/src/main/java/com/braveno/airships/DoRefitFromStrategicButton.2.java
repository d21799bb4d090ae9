/*
 * A button shown only while the screen's intent is a RefitFromStrategicIntent. It is enabled only
 * when the ship editor finds no errors for the edited ship, checked against the player's money and
 * bonuses with the original ship ignored. Clicking it rebuilds that ship in the intent's city and
 * returns to the strategic screen.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DoRefitFromStrategicButton extends UniScreen.Button {
  @Override
  public boolean visible(UniScreen us) {
    return us.intent instanceof RefitFromStrategicIntent;
  }

  @Override
  public boolean enabled(UniScreen us) {
    // The cast relies on visible having matched the intent type; any other intent throws
    // ClassCastException here.
    RefitFromStrategicIntent rfsi = (RefitFromStrategicIntent) us.intent;
    StrategicScreen ss = rfsi.ss;
    return ShipEditorUtils.shipErrors(rfsi.getShip(us), true, true, ss.w.player.getMoney(), ss.w.player.bonuses(), rfsi.getIgnoredOriginalShip(us), us).isEmpty();
  }

  @Override
  public String text(UniScreen us) {
    return Lang._t("Refit");
  }

  @Override
  public String hotkey(UniScreen us) {
    return "B";
  }

  @Override
  public String translatedHotkey(UniScreen us) {
    return Keys.get("DoBuildFromStrategicButton_B", "B");
  }

  @Override
  public void click(Input in, UniScreen us) {
    RefitFromStrategicIntent rfsi = (RefitFromStrategicIntent) us.intent;
    StrategicScreen ss = rfsi.ss;
    ss.rebuild(rfsi.city, rfsi.getIgnoredOriginalShip(us), rfsi.getShip(us), true);
    // Setting the game's current screen back to the strategic screen is what closes the editor.
    us.g.s = ss;
  }
}

/*
 * Adds the Build button for a ship designed from a city's defences view. It is enabled only when
 * the ship has no errors, checked against the city owner's money and bonuses. A click sends a
 * buildShip command and returns to the defences intent.
 */
package com.braveno.airships;

import static com.braveno.airships.Client.msg;
import static com.braveno.airships.Lang._t;

import com.braveno.airships.UniScreen.Button;
import com.braveno.catengine.Input;

public strictfp class DoBuildFromDefencesButton extends Button {
  public DoBuildFromDefencesButton() {}

  @Override
  public boolean visible(UniScreen us) { return us.intent instanceof DesignFromDefencesIntent; }
  
  @Override
  public boolean enabled(UniScreen us) {
    DesignFromDefencesIntent dfdi = (DesignFromDefencesIntent) us.intent;
    // No original ship is passed to be ignored, unlike the refit buttons.
    return ShipEditorUtils.shipErrors(dfdi.getShip(us), true, true,
        us.wm.owner(us.city).getMoney(), us.wm.owner(us.city).bonuses(), null, us).isEmpty();
  }

  @Override
  public String text(UniScreen us) { return _t("Build"); }
  
  @Override
  public void click(Input in, UniScreen us) {
    DesignFromDefencesIntent dfdi = (DesignFromDefencesIntent) us.intent;
    Airship ship = dfdi.getShip(us);
    
    // Bonuses and repair are applied before the ship is serialized, so the compressed JSON sent
    // with the command includes them.
    ship.setBaseBonuses(us.wm.owner(us.city).bonuses());
    ship.repair();
    // If the command is refused as too large, an error is shown and the designer stays open with
    // the ship unchanged.
    if (!us.cw.giveCommandWithSizeCheck(
        msg("buildShip").put("ship", Compression.compressToString(ship.toJSON(null).toString())).put("city", us.city.id))) {
      us.g.showError(_t("sent_construction_too_large"));
      return;
    }
    
    // The ship is cleared through the intent before the screen switches back to the stored
    // DefencesIntent with navigation.
    dfdi.setShip(us, null);
    us.intent = ((DesignFromDefencesIntent) us.intent).di;
    us.tool = UniScreen.NAVIGATE;
    us.standaloneEditShip = null;
  }
  
  @Override public String hotkey(UniScreen us) { return "B"; }
  @Override public String translatedHotkey(UniScreen us) { return Keys.get("DoBuildFromStrategicButton_B", "B"); }
}

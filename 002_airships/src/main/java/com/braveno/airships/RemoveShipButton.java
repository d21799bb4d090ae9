/*
 * Ship-list "X" button that removes a ship during combat setup, mission editing or multiplayer
 * fleet setup.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class RemoveShipButton extends UniScreen.ShipButton {
  @Override
  public boolean visible(Airship ship, Combat.Side side, UniScreen us) {
    // Once readySent is set in multiplayer setup, no ship shows the button, so the fleet is fixed.
    if (us.intent instanceof MultiplayerSetupIntent && ((MultiplayerSetupIntent) us.intent).readySent) {
      return false;
    }
    if (us.intent instanceof MissionSetupIntent) {
      MissionSetupIntent pmsi = (MissionSetupIntent) us.intent;
      // In mission setup, ships from the player's base fleet cannot be removed, and only ships on
      // the viewer's own side can.
      if (pmsi.playerBaseFleet.contains(ship)) {
        return false;
      }
      return side == us.mySide;
    }
    return us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MultiplayerSetupIntent;
  }
  @Override
  public String text(Airship ship, Combat.Side side, UniScreen us) {
    return "X";
  }
  @Override
  public void click(Input in, Airship ship, Combat.Side side, UniScreen us) {
    if (us.intent instanceof EditMissionIntent) {
      ((EditMissionIntent) us.intent).modified();
    }
    // Removal runs over every side, so the ship disappears whichever side held it; multiplayer
    // setup keeps its ships in setupFleet instead.
    if (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MissionSetupIntent) {
      for (Combat.Side s : us.combat.sides) {
        s.ships.remove(ship);
      }
    }
    if (us.intent instanceof MultiplayerSetupIntent) {
      us.setupFleet.remove(ship);
    }
  }
}

/*
 * Edits a ship that belongs to no empire and lives in the screen's standaloneEditShip field, which
 * getShip reads and doSetShip replaces. On the first tick only, the ship's construction and
 * current bonuses are both reset to the standard tech bonuses, and then the inherited editing tick
 * runs.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class StandaloneEditShipIntent extends EditShipIntent {
  private boolean first = true;
  
  @Override public void tick(Input in, int ms, UniScreen us) {
    if (first) {
      BonusSet bonuses = Tech.getStandardBonuses();
      us.standaloneEditShip.constructionBonuses.clear();
      us.standaloneEditShip.constructionBonuses.addAll(bonuses);
      us.standaloneEditShip.currentBonuses.clear();
      us.standaloneEditShip.currentBonuses.addAll(bonuses);
      first = false;
    }
    super.tick(in, ms, us);
  }
  
  @Override public Empire getPlayerEmpire() { return null; }
  @Override public Airship getIgnoredOriginalShip(UniScreen us) { return null; }
  
  @Override public Airship getShip(UniScreen us) {
    return us.standaloneEditShip;
  }
  
  @Override public void doSetShip(UniScreen us, Airship ship) {
    us.standaloneEditShip = ship;
  }  
}

/*
 * Intent for viewing a city: the first tick zooms out to its defences. In multiplayer it then runs
 * the strategic background tick, and switches the game screen to the combat screen once combat
 * defends this city.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class ViewCityIntent implements UniScreen.Intent {
  public final StrategicScreen ss;
  public boolean first = true;
  
  public ViewCityIntent(StrategicScreen ss) {
    this.ss = ss;
  }

  @Override
  public void tick(Input in, int ms, UniScreen us) {
    if (first) {
      ZoomToFitButton.zoomOutToDefences(in, us);
      first = false;
    }
    if (!ss.w.isMultiplayer()) { return; }
    // A true result from the background tick ends this tick before the combat check.
    if (ss.backgroundTick(ms)) { return; }
    
    if (ss.w.combatInfo != null && ss.w.combatInfo.defendingLoc == us.city && ss.combatUniScreen != null) {
      ss.g.s = ss.combatUniScreen;
      ss.combatUniScreen.forciblyPulled = true;
    }
  }

  @Override
  public boolean showOutside() {
    return true;
  }

  @Override
  public boolean showDecals() {
    return true;
  }

  @Override
  public boolean drawAsBlueprint() {
    return false;
  }

  @Override
  public boolean allowMultiSelect() {
    return false;
  }
}

/*
 * Shows a city's defences. The first tick zooms the view out to fit them. In multiplayer, each
 * tick runs the strategic background tick, then switches to the combat screen if a battle is
 * defending this city and that screen exists, flagging it as forcibly pulled. Ship placement is
 * held to the right-hand area.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DefencesIntent implements UniScreen.Intent, RestrictsShipPlacement, HasStrategicScreen {
  public StrategicScreen ss;
  
  public StrategicScreen getStrategicScreen() { return ss; }
  
  public DefencesIntent(StrategicScreen ss) { this.ss = ss; }
  
  public boolean first = true;

  @Override
  public void tick(Input in, int ms, UniScreen us) {
    if (first) { ZoomToFitButton.zoomOutToDefences(in, us); first = false; }
    if (ss.w.isMultiplayer()) {
      // When backgroundTick returns true, the check for a combat switch is skipped until a later
      // tick.
      if (ss.backgroundTick(ms)) { return; }
      
      if (ss.w.combatInfo != null && ss.w.combatInfo.defendingLoc == us.city && ss.combatUniScreen != null) {
        ss.g.s = ss.combatUniScreen;
        ss.combatUniScreen.forciblyPulled = true;
      }
    }
  }

  @Override
  public boolean showOutside() {
    return false;
  }

  @Override
  public Rect2D placementLimits(int sideIndex, UniScreen us) {
    return SingleCombatSetupIntent.RIGHT_RECT;
  }

  @Override
  public boolean showDecals() {
    return true;
  }
  
  @Override public boolean allowMultiSelect() { return false; }
  @Override public boolean drawAsBlueprint() { return false; }
}

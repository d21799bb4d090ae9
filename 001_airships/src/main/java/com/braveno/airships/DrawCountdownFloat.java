/*
 * Shows a centred "DRAW" countdown a third of the way down the screen during combat, once no
 * interesting combat event has happened for a while. Nothing is drawn without combat or while the
 * UI is hidden.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import static com.braveno.airships.AGame.BIGGER_FOUNT;

public strictfp class DrawCountdownFloat implements UniScreen.InfoPanel {
  public static final int COUNTDOWN_LENGTH_S = 20;

  @Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    if (us.combat == null) { return; }
    if (us.hideUI) { return; }
    // Seconds left = (65000 - ms since the event) / 1000, using integer division. At 45000 ms this
    // gives 20, the first value shown. At 50000 ms it gives 15. At 64001 ms it gives 0, so the
    // countdown is hidden again.
    int secondsLeft = (60000 - us.combat.msSinceInterestingCombatEvent + 5000) / 1000;
    if (secondsLeft <= COUNTDOWN_LENGTH_S && secondsLeft > 0) {
      String text = Lang._t("DRAW") + " " + secondsLeft;
      Pt sz = d.textSize(text, BIGGER_FOUNT);
      d.text(text, BIGGER_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3);      
    }
  }
  @Override public void tick(Input in, int ms, UniScreen us) {}
  @Override public boolean chatEnabled(UniScreen us) { return false; }
  @Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
  @Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}

/*
 * Shows a large centered "DRAW n" countdown a third of the way down the screen during combat,
 * counting down to the combat draw. It shows nothing while the UI is hidden and ignores input,
 * chat, scrolling and arrow keys.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class DrawCountdownFloat implements UniScreen.InfoPanel {
  public static final int COUNTDOWN_LENGTH_S = 20;

  @Override
  public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    if (us.combat == null) return;
    if (us.hideUI) return;
    // The count is (65000 − msSinceInterestingCombatEvent) / 1000 with integer division. At 50000
    // ms it shows 15, at 44000 ms it gives 21 and stays hidden, and at 64500 ms it gives 0 and
    // stays hidden.
    int secondsLeft = (60000 - us.combat.msSinceInterestingCombatEvent  + 5000) / 1000;
    if (secondsLeft > COUNTDOWN_LENGTH_S) return;
    if (secondsLeft <= 0) return;
    String text = Lang._t("DRAW") + " " + secondsLeft;
    Pt sz = d.textSize(text, AGame.BIGGER_FOUNT);
    d.text(text, AGame.BIGGER_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3);
  }

  @Override
  public void tick(Input in, int ms, UniScreen us) {}

  @Override
  public boolean chatEnabled(UniScreen us) {
    return false;
  }

  @Override
  public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
    return false;
  }

  @Override
  public boolean arrowKeysInUse(UniScreen us) {
    return false;
  }
}

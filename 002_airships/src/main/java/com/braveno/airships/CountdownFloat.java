/*
 * Draws the battle start countdown and the multiplayer campaign setup timer, and plays a sound as
 * the countdown advances. draw returns early when there is no combat or the interface is hidden.
 * For a multiplayer campaign setup it also shows the remaining setup seconds, a waiting notice and
 * debug state. tick plays a "ready" sound in the tick the countdown crosses a 1024 boundary.
 */
package com.braveno.airships;

import static com.braveno.airships.Lang._t;

import com.braveno.airships.UniScreen.InfoPanel;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class CountdownFloat implements InfoPanel {
  public CountdownFloat() {}
  
  public boolean chatEnabled(UniScreen us) { return false; }
  
  public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
  public boolean arrowKeysInUse(UniScreen us) { return false; }

  public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
    if (us.combat == null) { return; }
    if (us.hideUI) { return; }
    
    if (us.combat.startCountdown > 0) {
      // The countdown counts 1024 units per displayed second, and the +1 rounds up. For example, 1
      // to 1023 shows 1 and 1024 to 2047 shows 2.
      int secondNumber = us.combat.startCountdown / 1024 + 1;
      Pt sz = d.textSize("" + secondNumber, AGame.HUGE_FOUNT);
      d.text("" + secondNumber, AGame.HUGE_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3  - (int) sz.y / 3);
    }
    
    if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
      MultiplayerCampaignCombatSetupIntent mccsi = (MultiplayerCampaignCombatSetupIntent) us.intent;
      
      String text = _t("Setup") + " " + (mccsi.countdownLeft / 1000);
      Pt sz = d.textSize(text, AGame.BIGGER_FOUNT);
      d.text(text, AGame.BIGGER_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3);
      
      // The waiting notice appears only once setup has run more than 2000 past its end, and it is
      // placed one line below the timer.
      if (mccsi.countdownOverdue > 2000) {
        text = _t("Waiting_for_other_players");
        sz = d.textSize(text, AGame.BIG_FOUNT);
        d.text(text, AGame.BIG_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3 + AGame.BIGGER_FOUNT.lineHeight);
      }
      
      if (AGame.isDebug()) {
        d.text(
            "needsResyncSent " + mccsi.needResyncSent +
            "\nreadySent " + mccsi.readySent +
            "\nsideHasSentReady " + mccsi.sideHasSentReady[0] + " " + mccsi.sideHasSentReady[1] +
            "\nspectate " + mccsi.spectate +
            "\nframeQueueSize " + mccsi.ss.w.frameQueueSize() +
            "\naccumMs " + mccsi.ss.w.accumulatedMs,
            AGame.FOUNT, 300, 300);
      }
    }
  }

  public void tick(Input in, int ms, UniScreen us) {
    if (us.combat == null) { return; }
    // Fires when startCountdown and startCountdown + ms fall in different 1024 blocks. For
    // example, 2040 and 2056 give 1 and 2, so if the countdown drops by ms each tick, the sound
    // plays once per change of the displayed number.
    if (us.combat.startCountdown > 0 && us.combat.startCountdown / 1024 < (us.combat.startCountdown + ms) / 1024) {
      in.play("ready", 1.0, us.g.volume, 0, 0);
    }
  }
}

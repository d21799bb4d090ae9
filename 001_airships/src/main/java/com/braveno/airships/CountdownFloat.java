/*
 * Draws the pre-combat countdown overlay and plays a sound as each step is crossed. draw shows the
 * whole number of steps left in the combat's startCountdown, counted in 1024-unit steps, and in
 * multiplayer campaign setup also a "Setup" timer and a waiting notice. tick plays "ready" when a
 * step boundary is crossed. Nothing is drawn or played while there is no combat.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class CountdownFloat implements UniScreen.InfoPanel {
    @Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
        if (us.combat == null) { return; }
        if (us.hideUI) { return; }
        if (us.combat.startCountdown > 0) {
            // Rounds up to the step being counted: 2500 gives 2500/1024 = 2, plus 1 = 3; 1023
            // gives 1.
            int secondNumber = (us.combat.startCountdown / 1024) + 1;
            
            Pt sz = d.textSize("" + secondNumber, AGame.HUGE_FOUNT);
            // Centred horizontally, with its top near a third of the screen height.
            d.text("" + secondNumber, AGame.HUGE_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3 - ((int) sz.y) / 3);
        }
        
        if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
            MultiplayerCampaignCombatSetupIntent mccsi = (MultiplayerCampaignCombatSetupIntent) us.intent;
            String text = Lang._t("Setup") + " " + (mccsi.countdownLeft / 1000);
            Pt sz = d.textSize(text, AGame.BIGGER_FOUNT);
            d.text(text, AGame.BIGGER_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3);
            
            // The waiting notice appears only once countdownOverdue exceeds 2000, and it sits one
            // BIGGER_FOUNT line below the timer.
            if (mccsi.countdownOverdue > 2000) {
                text = Lang._t("Waiting_for_other_players");
                sz = d.textSize(text, AGame.BIG_FOUNT);
                d.text(text, AGame.BIG_FOUNT, sm.width / 2 - (int) sz.x / 2, sm.height / 3 + AGame.BIGGER_FOUNT.lineHeight);
            }
        }
    }

    @Override public void tick(Input in, int ms, UniScreen us) {
        if (us.combat == null) { return; }
        // Adding ms shows which 1024-block the value was in one tick's worth higher. For example,
        // 2040 with ms 100 gives blocks 1 and 2, so the sound plays, while 2100 with ms 50 gives 2
        // and 2, so it does not.
        if (us.combat.startCountdown > 0 && (us.combat.startCountdown / 1024) < ((us.combat.startCountdown + ms) / 1024)) {
            in.play("ready", 1.0, us.g.volume, 0.0, 0.0);
        }
    }

    @Override public boolean chatEnabled(UniScreen us) { return false; }
    @Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
    @Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}

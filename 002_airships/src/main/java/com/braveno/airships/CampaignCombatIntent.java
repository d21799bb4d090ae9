/*
 * Combat intent for campaign battles. Combat advances only while the chat overlay is hidden. Once
 * combat finishes, the strategic screen's world gets a single immediatePostCombat call. Leaving
 * switches the game back to the strategic screen and runs its postCombat step.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class CampaignCombatIntent extends CombatIntent implements HasStrategicScreen {
    public StrategicScreen ss;
    public CombatInfo ci;
    public boolean finished;

    public CampaignCombatIntent(StrategicScreen ss, CombatInfo ci) {
        this.ss = ss;
        this.ci = ci;
    }

    @Override public boolean showOutside() { return false; }
    @Override public boolean showDecals() { return true; }
    @Override public boolean drawAsBlueprint() { return false; }
    @Override public StrategicScreen getStrategicScreen() { return ss; }
    @Override public void doLeave(UniScreen us) {
        us.g.s = ss;
        ss.postCombat();
    }

    @Override public void combatTick(Input in, int ms, UniScreen us) {
        if (us.g.isShowingChatOverlay()) { return; }
        super.combatTick(in, ms, us);
        // The finished flag limits immediatePostCombat to one call, even on later ticks where
        // isFinished still holds.
        if (us.combat.isFinished() && !finished) {
            finished = true;
            ss.w.immediatePostCombat();
            System.out.println("ipc");
        }
    }
    
    
}

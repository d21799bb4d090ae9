/*
 * Combat intent for a challenge. On each tick, side 0 counts as surrendered when none of its ships
 * is armed or has troops. Combat ticks pause while the chat overlay is shown. Leaving returns to
 * the academy submenu of the main menu and reports the abort with the challenge ordinal and combat
 * time.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class ChallengeCombatIntent extends SingleCombatIntent {
    public final Challenge challenge;
    public final Airship playerDesign;

    @Override
    public void doLeave(UniScreen us) {
        us.g.s = new MainMenu(us.g, MainMenu.Submenu.AIRSHIP_ACADEMY);
        Analytics.tutorialCombatAbort(challenge.ordinal(), us.combat.time);
    }

    public ChallengeCombatIntent(Challenge challenge, Airship playerDesign) {
        this.challenge = challenge;
        this.playerDesign = playerDesign;
    }

    @Override
    public void combatTick(Input in, int ms, UniScreen us) {
        if (!us.g.isShowingChatOverlay()) { super.combatTick(in, ms, us); }
    }
    
    @Override
    public void tick(Input in, int ms, UniScreen us) {
        // Recomputed on every tick, so the surrender clears again if a side-0 ship is armed. A
        // side with no ships counts as disarmed.
        boolean allDisarmed = true;
        for (Airship s : us.combat.sides.get(0).ships) {
            if (s.isArmedOrHasTroops()) {
                allDisarmed = false;
            }
        }
        us.combat.sides.get(0).surrendered = allDisarmed;
        super.tick(in, ms, us);
    }
    
}

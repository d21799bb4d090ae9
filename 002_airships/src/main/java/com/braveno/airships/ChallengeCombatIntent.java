/*
 * Single-combat rules for a challenge. Leaving returns to the academy menu and logs an abort with
 * the elapsed combat time. Combat does not advance while the chat overlay is showing, and side 0
 * counts as surrendered once none of its ships is armed or carries troops.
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
		if (!us.g.isShowingChatOverlay()) {
			super.combatTick(in, ms, us);
		}
	}
	
	@Override
	public void tick(Input in, int ms, UniScreen us) {
		// Recomputed on each tick before the base tick, so the flag clears again if a ship regains
		// weapons or troops; a side with no ships counts as surrendered.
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

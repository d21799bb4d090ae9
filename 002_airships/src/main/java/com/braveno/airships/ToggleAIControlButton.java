/*
 * A toggle that hands the player's ships in a single, non-challenge combat to the tactical AI and
 * back. Its selected state lives only in this button instance.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class ToggleAIControlButton extends UniScreen.Button {
	private boolean selected = false;
	@Override public boolean visible(UniScreen us) {
		return us.intent instanceof SingleCombatIntent && !(us.intent instanceof ChallengeCombatIntent) && us.mySide != null;
	}

	@Override public boolean isToggle() {
		return true;
	}

	@Override public boolean selected(UniScreen us) {
		return selected;
	}

	@Override public String text(UniScreen us) {
		return Lang._t("AI_Control");
	}

	@Override public void click(Input in, UniScreen us) {
		if (selected) {
			for (Airship s : us.mySide.ships) {
				s.ai = null;
			}
			us.mySide.usingAI = false;
		} else {
			// Each ship gets an AI aimed at the opposing side with surrender turned off. The side
			// is then marked as AI-driven, and the combat's init process is rebuilt.
			for (Airship s : us.mySide.ships) {
				s.ai = new TacticalAI(s, us.combat, us.mySide, us.combat.otherSide(us.mySide));
				s.ai.doesSurrender = false;
			}
			us.mySide.usingAI = true;
			((CombatIntent) us.intent).initCombatProcess = new InitCombatProcess(us.combat);
		}
		selected = !selected;
	}
}

package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class HelpButton extends UniScreen.Button {
	public CombatSpeed oldSpeed;
	
	@Override public boolean visible(final UniScreen us) {
		// Exact class match: of the ship editors only the standalone one gets the help button, while
		// combat intents match by instanceof.
		return (us.intent.getClass() == StandaloneEditShipIntent.class || us.intent instanceof SingleCombatIntent || us.intent instanceof ChallengeCombatIntent);
	}

	@Override public String text(final UniScreen us) {
		return "?";
	}

	/**
	 * Combat is paused while help is open. The old speed comes back on close, but only if the
	 * intent is still combat.
	 */
	@Override public void click(Input in, final UniScreen us) {
		if (us.intent instanceof CombatIntent) {
			oldSpeed = us.combat.speed;
			us.combat.speed = CombatSpeed.STOP;
		} else {
			oldSpeed = null;
		}
		us.g.showHelp(us.intent instanceof CombatIntent ? "combat" : "editor", new Runnable() {
			public void run() {
				if (oldSpeed != null && us.intent instanceof CombatIntent) {
					us.combat.speed = oldSpeed;
				}
			}
		});
	}
}

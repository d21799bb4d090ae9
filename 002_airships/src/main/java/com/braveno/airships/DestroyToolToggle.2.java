/*
 * Cheat toggle that switches the screen tool between a DestroyTool and navigation during campaign
 * or single combat, shown only when cheats are on.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class DestroyToolToggle extends UniScreen.Button {
	@Override public boolean visible(UniScreen us) {
		return us.combat != null && SimplePref.CHEATS.get() && (us.intent instanceof CampaignCombatIntent || us.intent instanceof SingleCombatIntent);
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Destroy_Cheat");
	}

	@Override
	public void click(Input in, UniScreen us) {
		// Each click makes a fresh DestroyTool, or returns to NAVIGATE when one is active.
		// selected uses the same test.
		us.tool = us.tool instanceof DestroyTool ? UniScreen.NAVIGATE : new DestroyTool();
	}
	
	@Override public boolean isToggle() {
		return true;
	}

	@Override public boolean selected(UniScreen us) {
		return us.tool instanceof DestroyTool;
	}
}

/*
 * A button shown during single combat, its setup, standalone ship editing and mission editing.
 * Clicking it opens the settings screen and records the current screen as the one to return to.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class SettingsButton extends UniScreen.Button {

	@Override
	public boolean visible(UniScreen us) {
		return us.intent instanceof SingleCombatIntent
			|| us.intent instanceof SingleCombatSetupIntent
			|| us.intent instanceof StandaloneEditShipIntent
			|| us.intent instanceof EditMissionIntent;
	}

	@Override
	public String text(UniScreen us) {
		return Lang._t("Settings");
	}

	@Override
	public void click(Input in, UniScreen us) {
		// The cast on the next line relies on us.g.s having just been set to the new
		// SettingsScreen.
		us.g.s = new SettingsScreen(us.g);
		((SettingsScreen) us.g.s).returnTo = us; 
	}
	
}

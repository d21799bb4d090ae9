/*
 * Button, hotkey L or Escape with the navigate tool, that leaves combat, setup, mission-editing
 * and playback screens. Single combat, mission combat and mission editing handle leaving through
 * their own intents. The other screens first ask for confirmation, then switch to the missions
 * screen, the replay menu or the design-and-fight menu.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class LeaveToMainMenuButton extends UniScreen.Button {
	@Override
	public boolean visible(UniScreen us) { return (us.intent instanceof SingleCombatSetupIntent || us.intent instanceof SingleCombatIntent || us.intent instanceof EditMissionIntent || us.intent instanceof MissionCombatIntent || us.intent instanceof MissionSetupIntent || us.intent instanceof PlaybackIntent); }
	@Override
	public String text(UniScreen us) { return Lang._t("Leave"); }
	@Override
	public String hotkey(UniScreen us) { return "L"; }
	@Override
	public void click(Input in, final UniScreen us) {
		if (us.intent instanceof SingleCombatIntent) {
			((SingleCombatIntent) us.intent).leave(us);
		} else if (us.intent instanceof EditMissionIntent) {
			((EditMissionIntent) us.intent).leave(us);
		} else if (us.intent instanceof MissionCombatIntent) {
			((MissionCombatIntent) us.intent).leave(us);
		} else {
			// The remaining intents (single-combat setup, mission setup and playback) go through a
			// dialog: cancel just clears it, while ok replaces the whole screen.
			us.confirmDialog = new ConfirmDialog() {
				@Override
				public String text() { return Lang._t("Exit_combat_"); }
				@Override
				public String okText() { return Lang._t("OK"); }
				@Override
				public String cancelText() { return Lang._t("Cancel"); }
				@Override
				public void ok(UniScreen us) {
					if (us.intent instanceof MissionSetupIntent) {
						us.g.s = new MissionsScreen(us.g);
					} else if (us.intent instanceof PlaybackIntent) {
						us.g.s = new MainMenu(us.g, MainMenu.Submenu.REPLAY);
					} else {
						us.g.s = new MainMenu(us.g, MainMenu.Submenu.DESIGN_AND_FIGHT);
					}
				}
				@Override
				public void cancel(UniScreen us) { us.confirmDialog = null; }
			};
		}
	}
	@Override
	public void tick(Input in, UniScreen us) {
		// Escape does not leave while the ship tool is in multi-place mode, or while a playback's
		// takeGifUntil is anything but -1.
		if (us.tool instanceof PlaceShipTool && ((PlaceShipTool) us.tool).multiPlace) { return; }
		if (us.intent instanceof PlaybackIntent && ((PlaybackIntent) us.intent).takeGifUntil != -1) { return; }
		if (us.tool == UniScreen.NAVIGATE && in.keyPressed("ESCAPE")) { click(in, us); }
	}
}

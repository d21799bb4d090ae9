/*
 * Mission combat whose leave action asks for confirmation, then saves the combat recording if a
 * combat exists and switches to the missions screen.
 */
package com.braveno.airships;

public class PlayMissionCombatIntent extends MissionCombatIntent {
	public PlayMissionCombatIntent(boolean startMessageShown, MissionSequence seq, MissionSequence.Mission m) {
		super(startMessageShown, seq, m);
	}
	
	@Override public void doLeave(final UniScreen us) {
		// Do you really want to leave?
		us.confirmDialog = new ConfirmDialog() {
			@Override public String text() { return Lang._t("Exit_combat_"); }
			@Override public String okText() { return Lang._t("OK"); }
			@Override public String cancelText() { return Lang._t("Cancel"); }
			@Override public void ok(UniScreen us) {
				if (us.combat != null) {
					// A failed save is printed and swallowed, so leaving still reaches the screen
					// switch.
					try { us.combat.saveRecording(); }
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				us.g.s = new MissionsScreen(us.g);
			}
			@Override public void cancel(UniScreen us) {
				us.confirmDialog = null;
			}
		};
	}
}

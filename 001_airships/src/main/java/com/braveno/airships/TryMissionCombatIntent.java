/*
 * Leaving a test run of a mission saves its recording (failures are printed and ignored), then
 * opens the mission editor on the mission's own stored combat with the player side.
 */
package com.braveno.airships;

public class TryMissionCombatIntent extends MissionCombatIntent {
	public TryMissionCombatIntent(boolean startMessageShown, MissionSequence seq, MissionSequence.Mission m) { super(startMessageShown, seq, m); }
	@Override public void doLeave(UniScreen us) {
		if (us.combat != null) {
			try {
				us.combat.saveRecording();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		UniScreen newUs = new UniScreen(us.g, new EditMissionIntent(seq, m));
		newUs.combat = m.combat;
		newUs.mySide = m.combat.sides.get(m.playerSideIndex);
		us.g.s = newUs;
	}
}

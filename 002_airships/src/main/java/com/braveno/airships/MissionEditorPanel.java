package com.braveno.airships;

/** Panel of the mission editor. */
public strictfp class MissionEditorPanel {
	public static String getProblem(MissionSequence missionSequence, MissionSequence.Mission mission) {
		throw new UnsupportedOperationException("missing: tools");
	}
}

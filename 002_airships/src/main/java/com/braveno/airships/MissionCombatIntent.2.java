/*
 * Combat within a mission sequence: it holds play blocked until the start message has been shown,
 * and skips combat ticks while the chat overlay is open.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public abstract strictfp class MissionCombatIntent extends CombatIntent {
	/**
	 * MissionInfoPanels sets this once the intro is dismissed or found empty.
	 */
	public boolean startMessageShown;
	public final MissionSequence seq;
	public final MissionSequence.Mission m;
	
	public MissionCombatIntent(boolean startMessageShown, MissionSequence seq, MissionSequence.Mission m) {
		this.startMessageShown = startMessageShown;
		this.seq = seq;
		this.m = m;
	}
	
	@Override public boolean isBlocked() {
		return !startMessageShown;
	}

	@Override public boolean showOutside() {
		return false;
	}
	
	@Override public void combatTick(Input in, int ms, UniScreen us) {
		if (!us.g.isShowingChatOverlay()) {
			super.combatTick(in, ms, us);
		}
	}

	@Override public boolean showDecals() {
		return true;
	}
	
}

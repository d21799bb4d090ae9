/*
 * A mission combat intent that stays blocked until its start message has been shown. It hides the
 * area outside, shows decals, and skips the combat tick while the game's chat overlay is showing.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public abstract strictfp class MissionCombatIntent extends CombatIntent {
	public final MissionSequence seq;
	public final MissionSequence.Mission m;
	public boolean startMessageShown;
	
	public MissionCombatIntent(boolean startMessageShown, MissionSequence seq, MissionSequence.Mission m) {
		this.startMessageShown = startMessageShown;
		this.seq = seq;
		this.m = m;
	}

	@Override
	public boolean isBlocked() {
		return !startMessageShown;
	}

	@Override
	public boolean showOutside() {
		return false;
	}
	
	@Override
	public void combatTick(Input in, int ms, UniScreen us) {
		if (!us.g.isShowingChatOverlay()) {
			super.combatTick(in, ms, us);
		}
	}

	@Override
	public boolean showDecals() {
		return true;
	}
}

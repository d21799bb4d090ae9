/*
 * Runs a campaign battle: each tick defers to the base combat intent, then, on the first tick
 * after the combat finishes, runs the world's immediate post-combat step once. Leaving puts the
 * stored strategic screen back and calls its post-combat handling.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

/** Intent for fighting combats as part of the campaign */
public strictfp class CampaignCombatIntent extends CombatIntent implements HasStrategicScreen {
	public StrategicScreen ss;
	public CombatInfo ci;
	
	// Set once the immediate post-combat handling has run.
	public boolean finished;

	@Override
	public void combatTick(Input in, int ms, UniScreen us) {
		super.combatTick(in, ms, us);
		if (!us.combat.isFinished()) { return; }
		if (finished) { return; }
		// Latched before the call, so later ticks of the finished combat skip the step.
		finished = true;
		ss.w.immediatePostCombat();
		System.out.println("ipc");
	}
	
	
	public StrategicScreen getStrategicScreen() { return ss; }

	public CampaignCombatIntent(StrategicScreen ss, CombatInfo ci) {
		this.ss = ss;
		this.ci = ci;
	}
	
	public void doLeave(UniScreen us) {
		us.g.s = ss;
		ss.postCombat();
	}

	@Override public boolean showOutside() { return false; }

	@Override public boolean showDecals() { return true; }

	@Override public boolean drawAsBlueprint() { return false; }
}

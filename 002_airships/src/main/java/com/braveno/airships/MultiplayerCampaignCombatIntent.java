/*
 * Runs a multiplayer campaign battle once setup is over, passing each combat tick on to the
 * strategic world so the simulation keeps advancing. On each update it hands any side that is not
 * player-controlled to tactical AI. If both sides end up AI-driven, it forces one side to
 * surrender so the battle can end. Once the combat reports it is finished, doLeave shows the
 * strategic screen again, runs the post-combat steps and sets finished. The setup intent creates
 * this object when setup completes, shares its ss and ci, and copies its own first flag here.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

/** Wrapper around the standard CombatIntent that exposes various things StrategicScreen needs in order to use
it in the campaign. */
public strictfp class MultiplayerCampaignCombatIntent extends CombatIntent implements HasStrategicScreen {
	public StrategicScreen ss;
	public CombatInfo ci;
	public boolean spectate;
	/**
	 * Guards the one-time zoom-to-fit in combatTick. The setup intent overwrites this with its own
	 * flag, so a zoom already done during setup is not repeated.
	 */
	public boolean first = true;
	/**
	 * Set only by doLeave.
	 */
	public boolean finished;
	public boolean doZoomToFit = false;
	@Override
	public StrategicScreen getStrategicScreen() {
		return ss;
	}

	public MultiplayerCampaignCombatIntent(StrategicScreen ss, CombatInfo ci, boolean spectate) {
		this.ss = ss;
		this.ci = ci;
		this.spectate = spectate;
	}

	@Override
	public boolean spectate() {
		return spectate;
	}
	
	public boolean runInitProcess() {
		return runInitProcess(ss.combatUniScreen);
	}
	
	@Override
	public void doLeave(UniScreen us) {
		ss.w.multiplayerCampaignCombatIntent = null;
		// The display is switched back only when the combat screen is the one currently shown. If
		// the player is looking at another screen, that screen is left alone.
		if (us.g.s == ss.combatUniScreen) {
			us.g.s = ss;
		}
		ss.w.immediatePostCombat();
		ss.postCombat();
		finished = true;
	}

	@Override
	public void combatTick(Input in, int ms, UniScreen us) {
		// On the first tick the view zooms only when spectating, forcibly pulled or doZoomToFit is
		// set. If none holds, first stays true and the check repeats each tick, so setting
		// doZoomToFit later still gives exactly one zoom.
		if (first && (spectate || us.forciblyPulled || doZoomToFit)) {
			ZoomToFitButton.zoomToFit(in, us, 1.0);
			first = false;
		}
		ss.w.tick(ms, ss);
	}
	
	public void update() {
		UniScreen us = ss.combatUniScreen;
		
		// While the combat screen is not displayed, queued combat sounds are cleared rather than
		// kept.
		if (us.g.s != us) { us.combat.sounds.clear(); }
		if (us.combat.isFinished()) {
			System.out.println("combat done at time " + us.combat.time);
			doLeave(us);
			return;
		}
		
		// The AI takeover is re-checked on every update, so a side whose owner stops being a
		// player-controlled Empire mid-battle is switched to AI then. A non-Empire owner always
		// gets AI.
		FleetOwner attacker = ci.attacker(ss.w.map);
		boolean attackerShouldUseAI =
				!(attacker instanceof Empire) ||
				!((Empire) attacker).playerControlled;
		// An attacking Empire may surrender only when the battle is over a location (defendingLoc
		// set). A defending Empire always may.
		boolean attackerDoesSurrender = attacker instanceof Empire && ci.defendingLoc != null;
		if (!us.combat.sides.get(0).usingAI && attackerShouldUseAI) {
			System.out.println("Switching attacker to AI");
			us.combat.sides.get(0).usingAI = true;
			for (Airship as : us.combat.sides.get(0).ships) {
				as.ai = new TacticalAI(as, us.combat, us.combat.sides.get(0), us.combat.sides.get(1));
				as.ai.quality = ss.w.map.difficulty.enemyAI;
				as.ai.doesSurrender = attackerDoesSurrender;
			}
		}
		FleetOwner defender = ci.defender(ss.w.map);
		boolean defenderShouldUseAI =
				!(defender instanceof Empire) ||
				!((Empire) defender).playerControlled;
		boolean defenderDoesSurrender = defender instanceof Empire;
		if (!us.combat.sides.get(1).usingAI && defenderShouldUseAI) {
			System.out.println("Switching defender to AI");
			us.combat.sides.get(1).usingAI = true;
			for (Airship as : us.combat.sides.get(1).ships) {
				as.ai = new TacticalAI(as, us.combat, us.combat.sides.get(1), us.combat.sides.get(0));
				as.ai.quality = ss.w.map.difficulty.enemyAI;
				as.ai.doesSurrender = defenderDoesSurrender;
			}
		}
		// With both sides on AI, a side is forced to surrender. If both can surrender or neither
		// can, the costs of ships still in combat are summed per side and the weaker side gives
		// up. A tie goes against the attacker: 500 vs 500 makes the attacker surrender. If only
		// one side can surrender, that side does.
		if (us.combat.sides.get(0).usingAI && us.combat.sides.get(1).usingAI) {
			if (attackerDoesSurrender == defenderDoesSurrender) {
				// Both sides surrender alike, so the side with the weaker ships in combat gives up.
				int aStrength = 0;
				for (Airship s : us.combat.sides.get(0).ships) {
					if (s.inCombat(us.combat)) { aStrength += s.getCost(); }
				}
				int dStrength = 0;
				for (Airship s : us.combat.sides.get(1).ships) {
					if (s.inCombat(us.combat)) { dStrength += s.getCost(); }
				}
				if (aStrength > dStrength) {
					System.out.println("Defender autosurrenders: " + aStrength + " vs " + dStrength);
					us.combat.sides.get(1).surrendered = true;
				} else {
					System.out.println("Attacker autosurrenders: " + aStrength + " vs " + dStrength);
					us.combat.sides.get(0).surrendered = true;
				}
			} else if (attackerDoesSurrender) {
				System.out.println("Attacker autosurrenders because defender can't");
				us.combat.sides.get(0).surrendered = true;
			} else {
				System.out.println("Defender autosurrenders because attacker can't");
				us.combat.sides.get(1).surrendered = true;
			}
		}
	}
			
	@Override
	public boolean showOutside() {
		return false;
	}

	@Override
	public boolean showDecals() {
		return true;
	}

	@Override
	public boolean drawAsBlueprint() {
		return false;
	}
}

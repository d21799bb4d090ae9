/*
 * Runs a campaign battle inside the strategic game. combatTick advances the campaign world
 * alongside the combat, and update handles lost connections, ends the battle and hands sides over
 * to AI. doLeave returns control to the strategic screen, runs its post-combat steps and marks the
 * intent finished. Side 0 is treated as the attacker and side 1 as the defender.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class MultiplayerCampaignCombatIntent extends CombatIntent implements HasStrategicScreen {
	public StrategicScreen ss;
	public CombatInfo ci;
	public boolean spectate;
	public boolean first = true;
	public boolean finished;

	@Override public StrategicScreen getStrategicScreen() { return ss; }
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

	@Override public void doLeave(UniScreen us) {
		ss.w.multiplayerCampaignCombatIntent = null;
		// The view switches back only if the combat screen is the one showing.
		if (us.g.s == ss.combatUniScreen) {
			us.g.s = ss;
		}
		ss.w.immediatePostCombat();
		ss.postCombat();
		finished = true;
	}
	
	@Override public void combatTick(Input in, int ms, UniScreen us) {
		// A spectator gets one zoom-to-fit, on the first tick only.
		if (first && spectate) {
			ZoomToFitButton.zoomToFit(in, us, 1);
			first = false;
		}
		ss.w.tick(ms);
	}

	public void update() {
		// If a multiplayer game has lost its connection, the campaign is saved and the player is
		// sent to the multiplayer menu before anything else is checked.
		if (ss.w.isMultiplayer() && !ss.g.isConnected()) {
			ss.emergencySave("disconnected");
			ss.g.showError(Lang._t("Connection_lost"));
			ss.g.s = new MainMenu(ss.g, MainMenu.Submenu.MULTIPLAYER);
			return;
		}

		UniScreen us = ss.combatUniScreen;
		// Combat sounds are discarded whenever the combat screen is not the one showing.
		if (us.g.s != us) {
			us.combat.sounds.clear();
		}

		if (us.combat.isFinished()) {
			System.out.println("combat done at time " + us.combat.time);
			doLeave(us);
			return;
		}

		// Handle AI switchover
		FleetOwner attacker = ci.attacker(ss.w.map);
		// A side needs AI when its owner is not an empire, or is an empire not under player
		// control. The switch is one-way and gives each current ship a new tactical AI with the
		// map's enemy AI quality.
		boolean attackerShouldUseAI = !(attacker instanceof Empire) || !((Empire) attacker).playerControlled;
		// The attacker's AI may surrender only if it is an empire attacking a defended location,
		// while a defending empire always may.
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
		boolean defenderShouldUseAI = !(defender instanceof Empire) || !((Empire) defender).playerControlled;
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

		// Handle auto-surrendering when both sides using AI
		if (us.combat.sides.get(0).usingAI && us.combat.sides.get(1).usingAI) {
			// When both sides or neither may surrender, the side whose in-combat ships cost less
			// gives up, and a tie makes the attacker surrender: 300 against 300 marks side 0 as
			// surrendered. Otherwise, the one side allowed to surrender does so.
			if (attackerDoesSurrender == defenderDoesSurrender) {
				int aStrength = 0;
				for (Airship s : us.combat.sides.get(0).ships) { if (s.inCombat(us.combat)) { aStrength += s.getCost(); } }
				int dStrength = 0;
				for (Airship s : us.combat.sides.get(1).ships) { if (s.inCombat(us.combat)) { dStrength += s.getCost(); } }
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
	
	@Override public boolean showOutside() { return false; }
	@Override public boolean showDecals() { return true; }
	@Override public boolean drawAsBlueprint() { return false; }
}

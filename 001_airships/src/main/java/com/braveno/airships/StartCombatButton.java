/*
 * Runs the combat setup screen's start button. The intent the screen holds decides whether the
 * button shows, whether it can be pressed, its label and what a click does. The two multiplayer
 * intents only send a ready signal. For the other intents, a click swaps the screen's intent for a
 * running-combat intent and picks the player and computer sides. It then gives every computer
 * ship, active or in reserve, a tactical AI with a quality and surrender settings, and may
 * renumber network IDs. Last, it repairs the ships, clears physics and attaches a new combat init
 * process.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class StartCombatButton extends UniScreen.Button {
	public boolean visible(UniScreen us) {
		// Multiplayer campaign setup is checked first, so the button stays hidden until this
		// client has a side.
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
			return us.mySide != null;
		}
		return us.intent instanceof SingleCombatSetupIntent
			|| us.intent instanceof MultiplayerSetupIntent
			|| us.intent instanceof CampaignCombatSetupIntent
			|| us.intent instanceof EditMissionIntent
			|| us.intent instanceof MissionSetupIntent;
	}
	
	public boolean enabled(UniScreen us) {
		if (us.intent instanceof EditMissionIntent) {
			EditMissionIntent emi = (EditMissionIntent) us.intent;
			MissionSequence seq = emi.missionSequence;
			MissionSequence.Mission m = emi.mission;
			// A mission the editor reports any problem with can't be played.
			return MissionEditorPanel.getProblem(seq, m) == null;
		}
		if (us.intent instanceof MissionSetupIntent) {
			MissionSetupIntent pmsi = (MissionSetupIntent) us.intent;
			// Needs a budget left of zero or more and at least one ship on each of the first two
			// sides. For example, a budget left of -1 keeps the button disabled even with both
			// fleets set.
			return pmsi.getBudgetLeft(us) >= 0 && !us.combat.sides.get(0).ships.isEmpty() && !us.combat.sides.get(1).ships.isEmpty();
		}
		if (us.intent instanceof SingleCombatSetupIntent) {
			return !us.combat.sides.get(0).ships.isEmpty() && !us.combat.sides.get(1).ships.isEmpty();
		}
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
			// Once ready has been sent the button is disabled, so a second combatReady message
			// can't be sent.
			return !((MultiplayerCampaignCombatSetupIntent) us.intent).readySent;	
		}
		if (us.intent instanceof MultiplayerSetupIntent) {
			return ((MultiplayerSetupIntent) us.intent).canSendReady(us);
		}
		// Campaign combat setup falls through to here and is always enabled.
		return true;
	}
	
	public String text(UniScreen us) {
		if (us.intent instanceof EditMissionIntent) { return Lang._t("Play"); }
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent || us.intent instanceof MultiplayerSetupIntent) { return Lang._t("Ready"); }
		return Lang._t("Start");
	}
	
	public boolean gold(UniScreen us) {
		return !(us.intent instanceof EditMissionIntent);
	}
	
	public String hotkey(UniScreen us) { return "T"; }
	
	public void click(Input in, UniScreen us) {
		if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
			((MultiplayerCampaignCombatSetupIntent) us.intent).readySent = true;
			// The side is sent as its index in the combat's sides list.
			us.combat.giveCommand(Client.msg("combatReady").put("combatID", us.combat.conquestID).put("side", us.combat.sides.indexOf(us.mySide)));
			return;
		}
		if (us.intent instanceof MultiplayerSetupIntent) {
			// The combat starts once both players are ready: MultiplayerSetupIntent builds it from what they sent.
			((MultiplayerSetupIntent) us.intent).sendReady(us);
			return;
		}
		
		// NORMAL is the fallback. A later check overrides an earlier one, so a mission's enemy
		// quality beats a settings intent's quality.
		AIQuality aiq = AIQuality.NORMAL;
		if (us.intent instanceof CombatSettingsIntent) {
			aiq = ((CombatSettingsIntent) us.intent).getAIQuality();
		}
		if (us.intent instanceof CampaignCombatSetupIntent) {
			aiq = ((CampaignCombatSetupIntent) us.intent).ci.aiQuality;
		}
		if (us.intent instanceof MissionSetupIntent) {
			aiq = ((MissionSetupIntent) us.intent).mission.enemyAIQuality;
		}
		
		Combat.Side playerSide = null;
		Combat.Side computerSide = null;
		
		// These are the campaign defaults: surrender on, with a factor of 8. Every other branch
		// turns surrender off.
		boolean doesSurrender = true;
		int surrenderFactor = 8;
		boolean assignNewNetworkIDs = false;
		if (us.intent instanceof SingleCombatSetupIntent) {
			us.intent = new SingleCombatIntent();
			playerSide = us.combat.sides.get(0);
			computerSide = us.combat.sides.get(1);
			doesSurrender = false;
			us.combat.recording.header.placeName = null;
			us.combat.recording.header.type = Recording.Header.Type.SINGLE_COMBAT;
			assignNewNetworkIDs = true;
		} else if (us.intent instanceof EditMissionIntent) {
			EditMissionIntent emi = (EditMissionIntent) us.intent;
			emi.mission.combat = emi.mission.combat.clone(us.g);
			emi.mission.combat.initWheelsLegsTentaclesAndBarrels();
			us.combat.recording.header.placeName = emi.missionSequence.getName();
			us.combat.recording.header.type = Recording.Header.Type.MISSION;
			us.combat.physics = null;
			// With a positive player budget the editor goes to mission setup so ships can be
			// bought first, returning before any AI is built. A budget of 0 plays the mission
			// directly.
			if (emi.mission.playerBudget > 0) {
				us.intent = new MissionSetupIntent(true, emi.missionSequence, emi.mission);
				return;
			} else {
				us.intent = new TryMissionCombatIntent(false, emi.missionSequence, emi.mission);
				playerSide = us.combat.sides.get(emi.mission.playerSideIndex);
				// The computer gets whichever of sides 0 and 1 the player doesn't hold. For
				// example, a playerSideIndex of 1 gives side 0.
				computerSide = us.combat.sides.get(emi.mission.playerSideIndex == 0 ? 1 : 0);
				doesSurrender = false;
				assignNewNetworkIDs = true;
			}
		} else if (us.intent instanceof MissionSetupIntent) {
			MissionSetupIntent pmsi = (MissionSetupIntent) us.intent;
			us.combat.recording.header.placeName = pmsi.seq.getName();
			us.combat.recording.header.type = Recording.Header.Type.MISSION;
			
			if (pmsi.tryOnly) {
				us.intent = new TryMissionCombatIntent(pmsi.startMessageShown, pmsi.seq, pmsi.mission);
			} else {
				us.intent = new PlayMissionCombatIntent(pmsi.startMessageShown, pmsi.seq, pmsi.mission);
			}

			playerSide = us.combat.sides.get(pmsi.mission.playerSideIndex);
			computerSide = us.combat.sides.get(pmsi.mission.playerSideIndex == 0 ? 1 : 0);
			doesSurrender = false;
			assignNewNetworkIDs = true;
		} else if (us.intent instanceof CampaignCombatSetupIntent) {
			CampaignCombatSetupIntent ccsi = (CampaignCombatSetupIntent) us.intent;
			us.intent = new CampaignCombatIntent(ccsi.ss, ccsi.ci);
			int psi = ccsi.ci.playerCombatSideIndex(ccsi.ss.w);
			// If no player side is found, the error is reported with the compressed world JSON and
			// side 0 is used, so the combat still starts.
			if (psi == -1) {
				AirshipGame.instance.reportError("No player side", null, Compression.compressToString(ccsi.ss.w.toJSON().toString(4)), false, true);
				psi = 0;
			}
			playerSide = us.combat.sides.get(psi);
			computerSide = us.combat.otherSide(playerSide);
			us.combat.recording.header.placeName = ccsi.ci.defendingLoc != null ? ccsi.ci.defendingLoc.getDisplayName() : null;
			us.combat.recording.header.type = Recording.Header.Type.STRATEGIC;
			
			// No surrender when the player is on side 0 and no location is being defended.
			if (ccsi.ci.playerCombatSideIndex(ccsi.ss.w) == 0 && ccsi.ci.defendingLoc == null) {
				doesSurrender = false;
			}
			if (ccsi.ci.defendingLoc instanceof MonsterNest) {
				doesSurrender = false;
			}
			if (ccsi.ci.defender(ccsi.ss.w.map) instanceof Empire) {
				Empire e = (Empire) ccsi.ci.defender(ccsi.ss.w.map);
				// Against an empire with fewer than two cities, or when a city that isn't a town
				// is defended, the factor rises from 8 to 60.
				if (e.cities.size() < 2 || (ccsi.ci.defendingLoc instanceof City && !((City) ccsi.ci.defendingLoc).isTown)) {
					surrenderFactor = 60;
				}
			}
		}
		
		computerSide.usingAI = true;
		int shipI = 1;
		// Reserve ships get the same AI setup as active ones, so reinforcements are controlled
		// too.
		for (Airship as : computerSide.ships) {
			as.ai = new TacticalAI(as, us.combat, computerSide, playerSide);
			as.ai.quality = aiq;
			as.ai.doesSurrender = doesSurrender;
			as.ai.baseSurrenderFactor = surrenderFactor;
			// One counter runs across active and reserve ships. For example, two active ships and
			// one reserve ship become ai.1, ai.2 and ai.3.
			if (assignNewNetworkIDs) { as.networkID = "ai." + (shipI++); }
		}
		for (Airship as : computerSide.reserve) {
			as.ai = new TacticalAI(as, us.combat, computerSide, playerSide);
			as.ai.quality = aiq;
			as.ai.doesSurrender = doesSurrender;
			as.ai.baseSurrenderFactor = surrenderFactor;
			if (assignNewNetworkIDs) { as.networkID = "ai." + (shipI++); }
		}
		if (assignNewNetworkIDs) {
			// Player ships restart at 1 with a p. prefix, which keeps them distinct from the ai.
			// IDs.
			shipI = 1;
			for (Airship as : playerSide.ships) {
				as.networkID = "p." + (shipI++);
			}
			for (Airship as : playerSide.reserve) {
				as.networkID = "p." + (shipI++);
			}
		}
		us.tool = UniScreen.NAVIGATE;
		us.combat.partiallyRepairAllShips(false, false);
		us.combat.initWheelsLegsTentaclesAndBarrels();
		// The cast needs every intent set above to be a CombatIntent.
		us.combat.physics = null;
		((CombatIntent) us.intent).initCombatProcess = new InitCombatProcess(us.combat);
	}
}

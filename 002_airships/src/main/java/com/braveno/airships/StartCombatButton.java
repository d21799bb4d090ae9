/*
 * A button with hotkey T that turns a combat setup screen into a running combat, shown gold
 * everywhere except the mission editor. visible, enabled and text each choose by the current
 * intent type. click swaps the intent for the matching combat intent and decides which side the
 * player and the computer hold. It then gives each computer ship and reserve a tactical AI,
 * renumbers network IDs where the branch asks for it, and attaches a fresh InitCombatProcess. In
 * multiplayer campaign setup it only signals readiness.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;

public strictfp class StartCombatButton extends UniScreen.Button {
  @Override public boolean visible(UniScreen us) {
    if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
      // In multiplayer campaign setup the button shows only once this client has a side to declare
      // ready.
      return us.mySide != null;
    }
    return (us.intent instanceof SingleCombatSetupIntent ||
        us.intent instanceof CampaignCombatSetupIntent ||
        us.intent instanceof EditMissionIntent ||
        us.intent instanceof MissionSetupIntent);
  }
  
  @Override public boolean enabled(UniScreen us) {
    if (us.intent instanceof EditMissionIntent) {
      EditMissionIntent emi = (EditMissionIntent) us.intent;
      MissionSequence seq = emi.missionSequence;
      MissionSequence.Mission m = emi.mission;
      // A mission in the editor can be played only when the editor panel reports no problem for
      // it.
      return MissionEditorPanel.getProblem(seq, m) == null;
    }
    if (us.intent instanceof MissionSetupIntent) {
      MissionSetupIntent pmsi = (MissionSetupIntent) us.intent;
      // A budget left of exactly zero is still allowed, and both sides need at least one ship.
      return (pmsi.getBudgetLeft(us) >= 0 &&
          !us.combat.sides.get(0).ships.isEmpty() &&
          !us.combat.sides.get(1).ships.isEmpty());
    }
    if (us.intent instanceof SingleCombatSetupIntent) {
      return !us.combat.sides.get(0).ships.isEmpty() && !us.combat.sides.get(1).ships.isEmpty();
    }
    if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
      // click sets readySent, so once readiness is sent the button stays disabled. Campaign setup
      // falls through to always enabled.
      return !((MultiplayerCampaignCombatSetupIntent) us.intent).readySent;
    }
    return true;
  }
      
  @Override public String text(UniScreen us) {
    if (us.intent instanceof EditMissionIntent) {
      return Lang._t("Play");
    }
    if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
      return Lang._t("Ready");
    }
    return Lang._t("Start");
  }
  
  @Override public boolean gold(UniScreen us) { return !(us.intent instanceof EditMissionIntent); }
  
  @Override public String hotkey(UniScreen us) { return "T"; }
  
  @Override public void click(Input in, UniScreen us) {
    if (us.intent instanceof MultiplayerCampaignCombatSetupIntent) {
      ((MultiplayerCampaignCombatSetupIntent) us.intent).readySent = true;
      // Readiness goes out as a combatReady command carrying this side's index, and the method
      // returns before any AI or combat setup.
      us.combat.giveCommand(Client.msg("combatReady").put("side", us.combat.sides.indexOf(us.mySide)));
      return;
    }
    AIQuality aiq = AIQuality.NORMAL;
    if (us.intent instanceof CombatSettingsIntent) {
      aiq = ((CombatSettingsIntent) us.intent).getAIQuality();
    }
    if (us.intent instanceof CampaignCombatSetupIntent) {
      // This check runs after the settings check, so the campaign's own AI quality wins if an
      // intent is both.
      aiq = ((CampaignCombatSetupIntent) us.intent).ci.aiQuality;
    }
    Combat.Side playerSide = null;
    Combat.Side computerSide = null;
    boolean doesSurrender = true;
    // Base surrender factor handed to each computer ship's AI. The campaign branch raises it to 60
    // against weak defenders.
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
      // A positive player budget means the player must buy ships first. The button hands over to a
      // try-only MissionSetupIntent and returns, and the next click on that screen starts the
      // combat through the MissionSetupIntent branch.
      if (emi.mission.playerBudget > 0) {
        us.intent = new MissionSetupIntent(true, emi.missionSequence, emi.mission);
        return;
      }
      us.intent = new TryMissionCombatIntent(false, emi.missionSequence, emi.mission);
      playerSide = us.combat.sides.get(emi.mission.playerSideIndex);
      // With two sides, the computer takes whichever of indices 0 and 1 the player does not.
      computerSide = us.combat.sides.get(emi.mission.playerSideIndex == 0 ? 1 : 0);
      doesSurrender = false;
      assignNewNetworkIDs = true;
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
      // -1 means no side belongs to the player. The error is reported with the world's JSON
      // compressed to a string, and side 0 is used so the combat can still start.
      if (psi == -1) {
        AirshipGame.instance.reportError("No player side", null, Compression.compressToString(
              ccsi.ss.w.toJSON().toString(4)), false, true);
        psi = 0;
      }
      playerSide = us.combat.sides.get(psi);
      computerSide = us.combat.otherSide(playerSide);
      us.combat.recording.header.placeName = ccsi.ci.defendingLoc != null ?
          ccsi.ci.defendingLoc.getDisplayName() : null;
      us.combat.recording.header.type = Recording.Header.Type.STRATEGIC;
      // When the player is on side 0 with no defended location, or when the defended location is a
      // monster nest, the computer never surrenders.
      if (ccsi.ci.playerCombatSideIndex(ccsi.ss.w) == 0 && ccsi.ci.defendingLoc == null) {
        doesSurrender = false;
      }
      if (ccsi.ci.defendingLoc instanceof MonsterNest) {
        doesSurrender = false;
      }
      if (ccsi.ci.defender(ccsi.ss.w.map) instanceof Empire) {
        Empire e = (Empire) ccsi.ci.defender(ccsi.ss.w.map);
        // Example: a defending empire with one city, or one defending a city that is not a town,
        // gets factor 60 instead of 8.
        if (e.cities.size() < 2 || (ccsi.ci.defendingLoc instanceof City && !((City) ccsi.ci.defendingLoc).isTown)) {
          surrenderFactor = 60;
        }
      }
    }
    
    // Create the AI.
    computerSide.usingAI = true;
    // Computer ships and reserves share one counter, so two active ships and one reserve become
    // ai.1, ai.2 and ai.3.
    int shipI = 1;
    for (Airship as : computerSide.ships) {
      as.ai = new TacticalAI(as, us.combat, computerSide, playerSide);
      as.ai.quality = aiq;
      as.ai.doesSurrender = doesSurrender;
      as.ai.baseSurrenderFactor = surrenderFactor;
      if (assignNewNetworkIDs) {
        as.networkID = "ai." + shipI++;
      }
    }
    for (Airship as : computerSide.reserve) {
      as.ai = new TacticalAI(as, us.combat, computerSide, playerSide);
      as.ai.quality = aiq;
      as.ai.doesSurrender = doesSurrender;
      as.ai.baseSurrenderFactor = surrenderFactor;
      if (assignNewNetworkIDs) {
        as.networkID = "ai." + shipI++;
      }
    }
    if (assignNewNetworkIDs) {
      // The player's side counts again from 1, first over its ships and then its reserve, giving
      // p.1, p.2 and so on.
      shipI = 1;
      for (Airship as : playerSide.ships) {
        as.networkID = "p." + shipI++;
      }
      for (Airship as : playerSide.reserve) {
        as.networkID = "p." + shipI++;
      }
    }
    
    // Setup combat.
    us.tool = UniScreen.NAVIGATE;
    // Repairs, wheel and barrel setup and clearing physics all happen on us.combat before the new
    // intent receives its InitCombatProcess.
    us.combat.repairAllShips();
    us.combat.initWheelsLegsTentaclesAndBarrels();
    us.combat.physics = null;
    ((CombatIntent) us.intent).initCombatProcess = new InitCombatProcess(us.combat);
  }
}

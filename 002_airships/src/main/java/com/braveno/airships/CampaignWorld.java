package com.braveno.airships;

import java.util.*;
import org.json.*;

/** A strategic campaign: the world map, its empires and the game settings. */
public strictfp class CampaignWorld {
	public static final HashMap<String,CampaignWorld.Exec> EXECS = new HashMap<>();
	public static ArrayList<Integer> READABLE_VERSIONS;
	public String accumulatedMs;
	public HashMap<Integer,StrategicPlayerInfo> channelPlayers = new HashMap<>();
	public ArrayList<Object> chatMessages = new ArrayList<>();
	public CombatInfo combatInfo;
	public int frameAccumulatedMs;
	public AirshipGame g;
	public String gameName;
	public WorldMap map;
	public Client mpClient;
	public Server mpServer;
	public MultiplayerCampaignCombatIntent multiplayerCampaignCombatIntent;
	public UniScreen.Intent multiplayerCampaignCombatSetupIntent;
	public boolean needResync;
	public boolean needResyncSentOrReceived;
	public Empire player;
	public boolean showCompressedFleet;
	public CampaignWorld.Speed speed;
	public HashMap<Integer,CampaignWorld.Speed> speedVoters = new HashMap<>();
	public boolean waitingForCombatSetup;

	public CampaignWorld(WorldMap worldMap, Object obj, AirshipGame g) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CampaignWorld(JSONObject o, AirshipGame g, boolean b, InPipe inPipe) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CampaignWorld(String s, long l, MapSize mapSize, DifficultyLevel difficultyLevel, AirshipGame g, List<StrategicSetupInfo> list, int i1, Locale locale, SeaLevelSetting seaLevelSetting, MonsterSetting monsterSetting, TechSpeedSetting techSpeedSetting, int i2, boolean b) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CampaignWorld(long l, MapSize mapSize, DifficultyLevel difficultyLevel, AirshipGame g, List<StrategicSetupInfo> list, int i1, Locale locale, SeaLevelSetting seaLevelSetting, MonsterSetting monsterSetting, TechSpeedSetting techSpeedSetting, int i2, boolean b) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int frameQueueSize() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CharSequence getPlayerSummary() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void giveCommand(JSONObject o) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean giveCommandWithSizeCheck(JSONObject o) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void immediatePostCombat() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void initStoredStateChain() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean isMultiplayer() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void membershipUpdate(JSONObject o) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void setupPlayer() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public JSONObject shipMsg(String s, Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void tick(int i, StrategicScreen ss) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public JSONObject toJSON() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public JSONObject toJSON(OutPipe outPipe) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void updateSpeedVote() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	/** Runs one kind of multiplayer campaign message. */
	public strictfp interface Exec {
		void run(JSONObject msg, WorldMap wm, CampaignWorld cw);
	}

	/** How fast campaign time runs. */
	public strictfp enum Speed {
		STOP;
	}
}

package com.braveno.airships;

import java.util.*;
import java.io.*;
import org.json.*;

/** A running combat: its sides, ships, land formations, shots, particles, recording and multiplayer state. */
public strictfp class Combat implements ShipList {
	public CombatBackgroundFlavor backgroundFlavor;
	public ArrayList<Blast> blasts = new ArrayList<>();
	public BodyPathing bodyPathing;
	public CampaignWorld campaignWorld;
	public ArrayList<Object> chatMessages = new ArrayList<>();
	public boolean combatFinished;
	public String combatID;
	public String combatName;
	public int conquestID;
	public boolean desyncConfirmed;
	public ArrayList<ExceptionalCombatEvent> exceptionalCombatEvents = new ArrayList<>();
	public ArrayList<Fragment> fragments = new ArrayList<>();
	public boolean hasInaccuracyMult;
	public HashMap<Integer,PlayerInfo> idToPlayer = new HashMap<>();
	public boolean instantCommandRegeneration;
	public boolean isRaid;
	public ArrayList<LandFormation> landFormations = new ArrayList<>();
	public int lootAmount;
	public int maxLootAmount;
	public Client mpClient;
	public Server mpServer;
	public int msSinceInterestingCombatEvent;
	public int msSinceShotFired;
	public ArrayList<Object> particles = new ArrayList<>();
	public Physics physics;
	public Recording playback;
	public int playbackIndex;
	public HashMap<Integer,Combat.Side> playerToSide = new HashMap<>();
	public int pointsLimit;
	public Random r;
	public Recording recording;
	public boolean resetMoveTos;
	public ArrayList<Shot> shots = new ArrayList<>();
	public HashMap<Combat.Side,Integer> sideToPlayer = new HashMap<>();
	public ArrayList<Combat.Side> sides = new ArrayList<>();
	public boolean slowMotion;
	public ArrayList<Object> sounds = new ArrayList<>();
	public CombatSpeed speed;
	public HashMap<Integer,CombatSpeed> speedVoters = new HashMap<>();
	public int startCountdown;
	public long startFrameNumber;
	public int time;
	public TimeOfDay timeOfDay;
	public ArrayList<Trail> trails = new ArrayList<>();
	public boolean usedCheatCommand;

	public Combat(AirshipGame g, Object obj) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Combat(AirshipGame g, TimeOfDay tod, Random r, CampaignWorld cw) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean canAbandonShip(Airship ship) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void changeModuleStat(Airship ship, ModuleType mt, String s, int i) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void changeStat(Airship ship, String s, int i) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public int cheapHash() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Combat clone(AirshipGame g) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean connectionLost() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void doSplashDmg(double v1, double v2, int i1, int i2, Shot shot, Airship ship, Combat.Side side, Object obj) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Airship get(int i) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public int getInaccuracyMultiplier() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Airship getShip(String s) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public long getShipID(Airship ship) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void giveCommand(JSONObject o) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void incModuleStat(Airship ship, ModuleType mt, String s) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void incStat(Airship ship, String s) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void initWheelsLegsTentaclesAndBarrels() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean isFinished() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void loop(String s, SoundEffect soundEffect, double v1, double v2, double v3, double v4, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Combat.Side otherSide(Combat.Side side) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void partiallyRepairAllShips(boolean b1, boolean b2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void play(SoundEffect soundEffect, double v1, double v2, double v3, double v4, boolean b) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void repairAllShips() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void saveRecording() throws IOException {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void setRandomSeed(long l) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public Combat.Side sideOf(Airship ship) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public int size() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public void tick(int i1, Combat.Side side, boolean b, int i2) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public JSONObject toJSON() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean waitingForNetworkMessages() {
		throw new UnsupportedOperationException("missing: combat");
	}

	public boolean won(Combat.Side side) {
		throw new UnsupportedOperationException("missing: combat");
	}

	/** One side of a combat: its ships, reserve, troops, arms, bonuses and statistics. */
	public static strictfp class Side {
		public CoatOfArms arms;
		public BonusSet bonuses;
		public boolean fledInSetup;
		public ArrayList<Airship> originalComposition = new ArrayList<>();
		public Bonus repairStatus;
		public ArrayList<Airship> reserve = new ArrayList<>();
		public ArrayList<Airship> ships = new ArrayList<>();
		public boolean surrendered;
		public ArrayList<Crewman> troops = new ArrayList<>();
		public boolean usingAI;

		public ArrayList<Airship> getAllShips() {
			throw new UnsupportedOperationException("missing: combat");
		}

		public String getCost() {
			throw new UnsupportedOperationException("missing: combat");
		}

		public int getModuleStat(ModuleType mt, String s) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public String getName() {
			throw new UnsupportedOperationException("missing: combat");
		}

		public Airship getShip(String s) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public int getStat(String s) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public ArrayList<ModuleType> getStatModules() {
			throw new UnsupportedOperationException("missing: combat");
		}

		public ArrayList<String> getStatsStartingWith(String s) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public void incStat(String s) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public void layoutShips(Combat combat, boolean b) {
			throw new UnsupportedOperationException("missing: combat");
		}

		public boolean lost() {
			throw new UnsupportedOperationException("missing: combat");
		}

		public void setName(String s, boolean b) {
			throw new UnsupportedOperationException("missing: combat");
		}
	}
}

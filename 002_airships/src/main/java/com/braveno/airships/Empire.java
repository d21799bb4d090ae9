package com.braveno.airships;

import java.util.*;
import org.json.*;

/** An empire in the strategic campaign: its cities, fleets, money, research and messages. */
public strictfp class Empire implements FleetOwner {
	public double aggressiveness;
	public ArrayList<Airship> aiAvailableBuildings = new ArrayList<>();
	public BonusSet aiAvailableBuildingsBonuses;
	public ArrayList<Airship> aiAvailableLandships = new ArrayList<>();
	public BonusSet aiAvailableLandshipsBonuses;
	public ArrayList<Airship> aiAvailableShips = new ArrayList<>();
	public BonusSet aiAvailableShipsBonuses;
	public int aiMostExpensiveConstructionCost;
	public ArrayList<MapLocation> aiTargets = new ArrayList<>();
	public CoatOfArms arms;
	public BonusSet bonuses;
	public ArrayList<City> cities = new ArrayList<>();
	public ArrayList<City> citiesForAITargets = new ArrayList<>();
	public ConstructionStrategy constructionStrategy;
	public int deaths;
	public boolean doNotAttackCheat;
	public int id;
	public boolean landshipFocus;
	public HashMap<MapLocation,Double> locAggressiveness = new HashMap<>();
	public ArrayList<Object> messages = new ArrayList<>();
	public int money;
	public String name;
	public int numAllianceMembers;
	public boolean playerControlled;
	public String playerName;
	public SecretPoliceLevel policeLevel;
	public String prefix;
	public Tech.Choice research;
	public ResearchSpeed researchSpeed;
	public int smartAccum;
	public ArrayList<Spy> spies = new ArrayList<>();
	public ArrayList<Object> spyActionResults = new ArrayList<>();
	public int spyActionsDone;
	public TakeoverMethod takeoverMethod;
	public ArrayList<Tech.Choice> techs = new ArrayList<>();
	public int timeSinceRaided;
	public int timeSinceSpiedUpon;
	public int warConsiderDelay;

	public Empire(JSONObject o, WorldMap worldMap, HashMap<Integer,LandBlockType>[] hashMaps, InPipe inPipe) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Empire(int i1, Object obj1, CoatOfArms arms, Object obj2, Object obj3, int i2, double v, Object obj4, ConstructionStrategy constructionStrategy) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void addShipAt(Airship ship, City city, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public BonusSet bonuses() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void finish(JSONObject o, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void finishFleets(JSONObject o, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public AIQuality getAIQuality(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CoatOfArms getArms() {
		return arms;
	}

	public ArrayList<Fleet> getFleets() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int getMoney() {
		return money;
	}

	public String getName() {
		return name;
	}

	public String getNameOrTranslationKey() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getNextShipID() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Spy getSpyFor(City city) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int getStrength(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean hasBonus(Bonus bonus) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int incomeBalance(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public CoatOfArms mergedArms(Empire e, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String mergedNames(Empire e, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean nameIsTranslationKey() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int nonConstructionIncomeBalance(WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void remove(Airship ship, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void setMoney(int i) {
		this.money = i;
	}

	public void tick(int i, WorldMap worldMap) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public Collection<?> toJSON(WorldMap worldMap, OutPipe outPipe) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	/** A message shown to an empire. */
	public static strictfp class Message {
		public Message(Object obj1, Object obj2, String s) {
			throw new UnsupportedOperationException("missing: campaign");
		}
	}

	/** The kind of an empire message. */
	public strictfp enum MessageType {
		ENEMY_LANDSHIPS_CAUGHT, OWN_LANDSHIPS_CAUGHT;
	}
}

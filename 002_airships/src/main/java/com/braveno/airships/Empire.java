package com.braveno.airships;

import java.util.*;
import java.io.*;
import org.json.*;

/**
 * An empire in the strategic campaign, led by a player or by the AI (StrategicAI): its arms, cities,
 * fleets, spies, money, technologies and research. Every MS_PER_INCOME ms it is paid incomeBalance();
 * research gains the tech speed's points a day (for an AI times its ResearchSpeed, and some more for
 * each city) until the chosen Tech.Choice costs are met.
 */
public strictfp class Empire implements FleetOwner {
	public static final int MS_PER_INCOME = 4000;
	/** What the secret police cost a city per income, times the level's costMult. */
	public static final int POLICE_COST_PER_CITY = 10;
	/** Research gained a day per city beyond the first, as a share of the base. */
	public static final double RESEARCH_PER_EXTRA_CITY = 0.25;

	public double aggressiveness;
	public ArrayList<Airship> aiAvailableBuildings = new ArrayList<>();
	public BonusSet aiAvailableBuildingsBonuses;
	public ArrayList<Airship> aiAvailableLandships;
	public BonusSet aiAvailableLandshipsBonuses;
	public ArrayList<Airship> aiAvailableShips = new ArrayList<>();
	public BonusSet aiAvailableShipsBonuses;
	public ArrayList<MapLocation> aiTargets;
	public CoatOfArms arms;
	public BonusSet bonuses = new BonusSet();
	public ArrayList<City> cities = new ArrayList<>();
	public ArrayList<City> citiesForAITargets = new ArrayList<>();
	public ConstructionStrategy constructionStrategy;
	public int deaths;
	public boolean doNotAttackCheat;
	public int id;
	public boolean landshipFocus;
	public HashMap<MapLocation,Double> locAggressiveness = new HashMap<>();
	public transient ArrayList<Empire.Message> messages = new ArrayList<>();
	public int money;
	public int moneyMs;
	public String name;
	public int numAllianceMembers = 1;
	public boolean playerControlled;
	public String playerName;
	public SecretPoliceLevel policeLevel = SecretPoliceLevel.LAX;
	public String prefix;
	public Tech.Choice research;
	public double researchProgress;
	public ResearchSpeed researchSpeed;
	public int shipIDCounter = 1;
	public int smartAccum;
	public ArrayList<Spy> spies = new ArrayList<>();
	public transient ArrayList<SpyActionResult> spyActionResults = new ArrayList<>();
	public int spyActionsDone;
	public TakeoverMethod takeoverMethod;
	public ArrayList<Tech.Choice> techs = new ArrayList<>();
	public int timeSinceRaided;
	public int timeSinceSpiedUpon;
	public int warConsiderDelay;
	private final ArrayList<Fleet> fleets = new ArrayList<>();

	public Empire(int id, String name, CoatOfArms arms, String playerName, Bonus bonus, int researchProgress, double aggressiveness, TakeoverMethod takeoverMethod, ConstructionStrategy constructionStrategy) {
		this.id = id;
		this.name = name;
		this.arms = arms;
		this.playerName = playerName;
		bonuses.contains[bonus.ordinal()] = true;
		this.researchProgress = researchProgress;
		this.aggressiveness = aggressiveness;
		this.takeoverMethod = takeoverMethod;
		this.constructionStrategy = constructionStrategy;
	}

	/** Reads an empire with its cities and fleets; finish and finishFleets link what refers to other empires and places. */
	public Empire(JSONObject o, WorldMap m, HashMap<Integer,LandBlockType>[] mappingRef, InPipe ip) throws IOException {
		id = o.getInt("id");
		name = o.getString("name");
		arms = new CoatOfArms(o.getJSONObject("arms"));
		playerName = o.optString("playerName", null);
		prefix = o.optString("prefix", null);
		playerControlled = o.getBoolean("playerControlled");
		aggressiveness = o.getDouble("aggressiveness");
		money = o.getInt("money");
		moneyMs = o.optInt("moneyMs", 0);
		deaths = o.optInt("deaths", 0);
		landshipFocus = o.optBoolean("landshipFocus", false);
		numAllianceMembers = o.optInt("numAllianceMembers", 1);
		policeLevel = SecretPoliceLevel.valueOf(o.getString("policeLevel"));
		researchProgress = o.optDouble("researchProgress", 0);
		researchSpeed = o.has("researchSpeed") ? Loadable.ofName(ResearchSpeed.class, o.getString("researchSpeed")) : null;
		shipIDCounter = o.optInt("shipIDCounter", 1);
		smartAccum = o.optInt("smartAccum", 0);
		spyActionsDone = o.optInt("spyActionsDone", 0);
		takeoverMethod = o.has("takeoverMethod") ? TakeoverMethod.valueOf(o.getString("takeoverMethod")) : null;
		timeSinceRaided = o.optInt("timeSinceRaided", 0);
		timeSinceSpiedUpon = o.optInt("timeSinceSpiedUpon", 0);
		warConsiderDelay = o.optInt("warConsiderDelay", 0);
		constructionStrategy = o.has("constructionStrategy") ? ConstructionStrategy.ofName(o.getString("constructionStrategy")) : null;
		JSONArray a = o.getJSONArray("bonuses");
		for (int i = 0; i < a.length(); i++) { bonuses.contains[Bonus.ofName(a.getString(i)).ordinal()] = true; }
		a = o.getJSONArray("techs");
		for (int i = 0; i < a.length(); i++) { techs.add(choice(a.getString(i))); }
		research = o.has("research") ? choice(o.getString("research")) : null;
		a = o.getJSONArray("cities");
		for (int i = 0; i < a.length(); i++) { cities.add(new City(a.getJSONObject(i), mappingRef, ip)); }
		a = o.getJSONArray("fleets");
		for (int i = 0; i < a.length(); i++) { fleets.add(new Fleet(a.getJSONObject(i), m, ip)); }
	}

	/** The tech choice of that name. */
	public static Tech.Choice choice(String name) {
		for (Tech t : Loadable.all(Tech.class)) {
			for (Tech.Choice c : t.choices) {
				if (c.name.equals(name)) { return c; }
			}
		}
		throw new Loadable.NotFoundException("No tech choice named " + name);
	}

	/** Links the cities' original empires, the spies and the AI's memory of places, once every empire and nest exists. */
	public void finish(JSONObject o, WorldMap m) {
		JSONArray a = o.getJSONArray("cities");
		for (int i = 0; i < a.length(); i++) { cities.get(i).finish(a.getJSONObject(i), m); }
		a = o.getJSONArray("spies");
		for (int i = 0; i < a.length(); i++) {
			JSONObject so = a.getJSONObject(i);
			City c = m.getCity(so.getInt("city"));
			if (c != null) {
				Spy s = new Spy(c);
				s.infiltrationTimeout = so.getInt("infiltrationTimeout");
				spies.add(s);
			}
		}
		a = o.getJSONArray("locAggressiveness");
		for (int i = 0; i < a.length(); i++) {
			MapLocation l = m.getMapLocation(a.getJSONArray(i).getInt(0));
			if (l != null) { locAggressiveness.put(l, a.getJSONArray(i).getDouble(1)); }
		}
	}

	public void finishFleets(JSONObject o, WorldMap m) {
		JSONArray a = o.getJSONArray("fleets");
		for (int i = 0; i < a.length(); i++) { fleets.get(i).finish(a.getJSONObject(i), m); }
	}

	public JSONObject toJSON(WorldMap m, OutPipe op) {
		JSONObject o = new JSONObject();
		o.put("id", id).put("name", name).put("arms", arms.toJSON()).put("playerControlled", playerControlled);
		if (playerName != null) { o.put("playerName", playerName); }
		if (prefix != null) { o.put("prefix", prefix); }
		o.put("aggressiveness", aggressiveness).put("money", money).put("moneyMs", moneyMs).put("deaths", deaths);
		o.put("landshipFocus", landshipFocus).put("numAllianceMembers", numAllianceMembers).put("policeLevel", policeLevel.name());
		o.put("researchProgress", researchProgress).put("shipIDCounter", shipIDCounter).put("smartAccum", smartAccum);
		o.put("spyActionsDone", spyActionsDone).put("timeSinceRaided", timeSinceRaided).put("timeSinceSpiedUpon", timeSinceSpiedUpon);
		o.put("warConsiderDelay", warConsiderDelay);
		if (researchSpeed != null) { o.put("researchSpeed", researchSpeed.name); }
		if (takeoverMethod != null) { o.put("takeoverMethod", takeoverMethod.name()); }
		if (constructionStrategy != null) { o.put("constructionStrategy", constructionStrategy.name); }
		if (research != null) { o.put("research", research.name); }
		JSONArray a = new JSONArray();
		for (Bonus b : bonuses.list()) { a.put(b.name); }
		o.put("bonuses", a);
		a = new JSONArray();
		for (Tech.Choice c : techs) { a.put(c.name); }
		o.put("techs", a);
		a = new JSONArray();
		for (City c : cities) { a.put(c.toJSON(op)); }
		o.put("cities", a);
		a = new JSONArray();
		for (Fleet f : fleets) { a.put(f.toJSON(m, op)); }
		o.put("fleets", a);
		a = new JSONArray();
		for (Spy s : spies) { a.put(new JSONObject().put("city", s.location.id).put("infiltrationTimeout", s.infiltrationTimeout)); }
		o.put("spies", a);
		a = new JSONArray();
		ArrayList<MapLocation> locs = new ArrayList<MapLocation>(locAggressiveness.keySet());
		Collections.sort(locs, new MapLocationCmp());
		for (MapLocation l : locs) { a.put(new JSONArray().put(l.id).put(locAggressiveness.get(l))); }
		o.put("locAggressiveness", a);
		return o;
	}

	/** Adds a ship to the fleet stationed at city, making one if there is none. */
	public void addShipAt(Airship ship, City city, WorldMap m) {
		Fleet f = m.getGarrison(city);
		if (f == null) {
			f = new Fleet(city, m);
			fleets.add(f);
		}
		f.actives.add(ship);
		city.layoutGarrison(f);
	}

	/** A copy of the empire's bonuses. */
	public BonusSet bonuses() {
		return bonuses.clone();
	}

	public AIQuality getAIQuality(WorldMap m) {
		return playerControlled ? AIQuality.NORMAL : m.difficulty.enemyAI;
	}

	public CoatOfArms getArms() {
		return arms;
	}

	public ArrayList<Fleet> getFleets() {
		return fleets;
	}

	public int getMoney() {
		return money;
	}

	public String getName() {
		return name;
	}

	public String getNameOrTranslationKey() {
		return name;
	}

	public String getNextShipID() {
		return "e" + id + "#" + (shipIDCounter++);
	}

	public Spy getSpyFor(City c) {
		for (Spy s : spies) {
			if (s.location == c) { return s; }
		}
		return null;
	}

	/** The worth of the empire's fleets and (at 60%) defences. */
	public int getStrength(WorldMap m) {
		int s = 0;
		for (Fleet f : fleets) { s += f.totalCost(); }
		for (City c : cities) {
			for (Airship b : c.getDefences()) { s += b.getCost() * WorldMap.BUILDING_MULT; }
		}
		return s;
	}

	public boolean hasBonus(Bonus bonus) {
		return bonuses.contains[bonus.ordinal()];
	}

	/** Income each MS_PER_INCOME: the cities' income less the upkeep of every ship, defence and the police. */
	public int incomeBalance(WorldMap m) {
		int b = nonConstructionIncomeBalance(m);
		for (City c : cities) {
			for (Airship s : c.getDefences()) { b -= s.maintenanceCost(); }
		}
		return b;
	}

	/** The income balance before the upkeep of defences (the constructions of the cities). */
	public int nonConstructionIncomeBalance(WorldMap m) {
		int b = 0;
		for (City c : cities) { b += c.currentIncome(bonuses); }
		for (Fleet f : fleets) {
			for (Airship s : f.getAllShips()) { b -= s.maintenanceCost(); }
		}
		return b - (int) (policeLevel.costMult * POLICE_COST_PER_CITY * cities.size());
	}

	/** e's arms beside these, halved: the arms of the two merged. */
	public CoatOfArms mergedArms(Empire e, WorldMap m) {
		CoatOfArms a = new CoatOfArms();
		a.setLayout(ArmsLayout.PER_PALE);
		Tincture t0 = arms.getTincture(CoatOfArms.TinctureSlot.TINCTURE0);
		Tincture t1 = e.arms.getTincture(CoatOfArms.TinctureSlot.TINCTURE0);
		if (t1 == t0) { t1 = t0.metal ? e.arms.getFirstColour() : e.arms.getFirstMetal(); }
		a.setTincture(t0, CoatOfArms.TinctureSlot.TINCTURE0);
		a.setTincture(t1, CoatOfArms.TinctureSlot.TINCTURE1);
		a.setCharge(arms.getActiveCharge(), 0);
		a.setTincture(t1, CoatOfArms.TinctureSlot.CHARGE0);
		a.setCharge(e.arms.getActiveCharge(), 1);
		a.setTincture(t0, CoatOfArms.TinctureSlot.CHARGE1);
		return a;
	}

	public String mergedNames(Empire e, WorldMap m) {
		return name + "-" + e.name;
	}

	public boolean nameIsTranslationKey() {
		return false;
	}

	/** Takes a ship out of the empire's fleets or defences. */
	public void remove(Airship ship, WorldMap m) {
		for (Iterator<Fleet> it = fleets.iterator(); it.hasNext();) {
			Fleet f = it.next();
			if (f.actives.remove(ship) || f.reserve.remove(ship)) {
				f.anchoredIDs.remove(ship.networkID);
				if (f.size() == 0) {
					it.remove();
					f.broadcastDestroyed(m);
				}
				return;
			}
		}
		for (City c : cities) { c.removeDefence(ship); }
	}

	public void setMoney(int i) {
		this.money = i;
	}

	/** What a tech choice would cost this empire. */
	public int researchCost(Tech.Choice c) {
		return c.tech.cost(bonuses);
	}

	/** Research points gained per day. */
	public double researchPerDay(WorldMap m) {
		double r = m.techSpeed.researchPerDay * (1 + RESEARCH_PER_EXTRA_CITY * StrictMath.max(0, cities.size() - 1));
		return researchSpeed == null ? r : r * researchSpeed.mult;
	}

	/** Gains a researched choice and its bonuses. */
	public void gainTech(Tech.Choice c) {
		if (!techs.contains(c)) {
			techs.add(c);
			bonuses.addAll(c.bonuses);
		}
	}

	/** Time passes for the empire: income, research, its cities, spies and fleets. */
	public void tick(int ms, WorldMap m) {
		timeSinceRaided += ms;
		timeSinceSpiedUpon += ms;
		warConsiderDelay -= ms;
		moneyMs += ms;
		if (moneyMs >= MS_PER_INCOME) {
			moneyMs -= MS_PER_INCOME;
			money = StrictMath.max(0, money + incomeBalance(m));
		}
		if (research != null) {
			researchProgress += researchPerDay(m) * ms / WorldMap.MS_PER_DAY;
			if (researchProgress >= researchCost(research)) {
				researchProgress -= researchCost(research);
				gainTech(research);
				messages.add(new Message(MessageType.RESEARCH_DONE, null, Lang._t("x_researched", Lang._t("tech_" + research.name))));
				research = null;
			}
		}
		for (City c : new ArrayList<City>(cities)) {
			c.tick(ms, this, m);
		}
		for (Spy s : spies) {
			Empire victim = m.owner(s.location);
			int slowdown = victim == null ? 0 : victim.policeLevel.spyReduction;
			s.infiltrationTimeout = StrictMath.max(0, s.infiltrationTimeout - ms * 100 / (100 + slowdown * 5));
		}
		for (Iterator<Spy> it = spies.iterator(); it.hasNext();) {
			if (m.owner(it.next().location) == this) { it.remove(); }
		}
		for (Iterator<Fleet> it = fleets.iterator(); it.hasNext();) {
			if (it.next().tick(ms, this, m)) { it.remove(); }
		}
	}

	/** A message shown to an empire. */
	public static strictfp class Message {
		public final MessageType type;
		/** Where it happened, or null. */
		public final MapLocation loc;
		public final String text;

		public Message(MessageType type, MapLocation loc, String text) {
			this.type = type;
			this.loc = loc;
			this.text = text;
		}
	}

	/** The kind of an empire message. */
	public strictfp enum MessageType {
		ENEMY_LANDSHIPS_CAUGHT, OWN_LANDSHIPS_CAUGHT, RESEARCH_DONE, CONSTRUCTION_DONE, TAKEOVER_DONE;
	}
}

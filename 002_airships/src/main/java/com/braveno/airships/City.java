package com.braveno.airships;

import java.util.*;
import java.io.*;
import org.json.*;

/**
 * A city or town on the strategic map: its income, shipyard, defences and construction queue, its
 * state after a conquest (takeover) and what spies have done to it (alert, economic damage). The
 * first entry of the queue is worked on: each ms adds the shipyard level, raised by the owner's
 * PRODUCTION_PERCENTAGE_BONUS, to constructionProgress, and the entry is done at constructionTimeCost().
 */
public strictfp class City extends MapLocation {
	/** Translation keys of the shipyard levels; a city's level indexes it. */
	public static final String[] SHIPYARD_SIZES = { "shipyard_none", "shipyard_small", "shipyard_medium", "shipyard_large" };
	/** Construction time at shipyard level 1, in ms per unit of cost. */
	public static final int MS_PER_COST = 16;
	/** How fast an alert dies down and economic damage heals: one point per this many ms. */
	public static final int ECONOMIC_RECOVERY_MS = 40000;
	/** Share of income lost per point of economic damage, in percent. */
	public static final int ECONOMIC_DAMAGE_PERCENT = 20;

	public int alertAmount;
	public int constructionEntryIDCounter;
	public int constructionTargetCost;
	public boolean constructionTargetForcedToBeShip;
	public int economicDamage;
	public int economicRecoveryMs;
	public boolean hasSeaRoute;
	public int income;
	public boolean isTown;
	public String name;
	public CoatOfArms arms;
	/** Which picture the map shows for the city. */
	public int appearance;
	public transient WorldMap.NavNode navNode;
	public transient ArrayList<MonsterNest> nestsInTerritory;
	public Empire originalEmpire;
	public boolean probablyCoastal;
	public int shipyardLevel;
	public int takeoverAmount;
	public TakeoverMethod takeoverMethod;
	public boolean takeoverNeeded;

	public City(int id, int x, int y, String name, boolean isTown, int income, int shipyardLevel, CoatOfArms arms, int appearance) {
		super(id, x, y);
		this.name = name;
		this.isTown = isTown;
		this.income = income;
		this.shipyardLevel = shipyardLevel;
		this.arms = arms;
		this.appearance = appearance;
	}

	/** Reads a city; originalEmpire is linked by finish once every empire exists. */
	public City(JSONObject o, HashMap<Integer, LandBlockType>[] mappingRef, InPipe ip) throws IOException {
		super(o, mappingRef, ip);
		name = o.getString("name");
		isTown = o.getBoolean("isTown");
		income = o.getInt("income");
		shipyardLevel = o.getInt("shipyardLevel");
		arms = new CoatOfArms(o.getJSONObject("arms"));
		appearance = o.optInt("appearance", 0);
		alertAmount = o.optInt("alertAmount", 0);
		constructionEntryIDCounter = o.optInt("constructionEntryIDCounter", 0);
		constructionTargetCost = o.optInt("constructionTargetCost", 0);
		constructionTargetForcedToBeShip = o.optBoolean("constructionTargetForcedToBeShip", false);
		economicDamage = o.optInt("economicDamage", 0);
		economicRecoveryMs = o.optInt("economicRecoveryMs", 0);
		hasSeaRoute = o.optBoolean("hasSeaRoute", false);
		probablyCoastal = o.optBoolean("probablyCoastal", false);
		takeoverAmount = o.optInt("takeoverAmount", 0);
		takeoverMethod = o.has("takeoverMethod") ? TakeoverMethod.valueOf(o.getString("takeoverMethod")) : null;
		takeoverNeeded = o.optBoolean("takeoverNeeded", false);
	}

	public void finish(JSONObject o, WorldMap m) {
		originalEmpire = o.has("originalEmpire") ? m.getEmpire(o.getInt("originalEmpire")) : null;
	}

	@Override
	public JSONObject toJSON(OutPipe op) {
		JSONObject o = super.toJSON(op);
		o.put("name", name).put("isTown", isTown).put("income", income).put("shipyardLevel", shipyardLevel);
		o.put("arms", arms.toJSON()).put("appearance", appearance).put("alertAmount", alertAmount);
		o.put("constructionEntryIDCounter", constructionEntryIDCounter).put("constructionTargetCost", constructionTargetCost);
		o.put("constructionTargetForcedToBeShip", constructionTargetForcedToBeShip).put("economicDamage", economicDamage);
		o.put("economicRecoveryMs", economicRecoveryMs).put("hasSeaRoute", hasSeaRoute).put("probablyCoastal", probablyCoastal);
		o.put("takeoverAmount", takeoverAmount).put("takeoverNeeded", takeoverNeeded);
		if (takeoverMethod != null) { o.put("takeoverMethod", takeoverMethod.name()); }
		if (originalEmpire != null) { o.put("originalEmpire", originalEmpire.id); }
		return o;
	}

	/** Towns build no ships, only buildings. */
	public boolean canBuild(ShipType shipType) {
		return !isTown || !shipType.mobile;
	}

	/**
	 * Whether a building fits at x: it keeps margin px off every other building of the city, built or
	 * under construction, and its landscaping (if any) is on the city's ground.
	 */
	public boolean canPlace(Airship ship, int x, int y, int margin, Fleet garrison, LandFormationTool.LFTarget target) {
		if (target != null && target.lf != ground) { return false; }
		ArrayList<Airship> others = new ArrayList<Airship>(defences);
		for (ConstructionEntry ce : constructing) { others.add(ce.ship); }
		if (garrison != null) { others.addAll(garrison.getAllShips()); }
		return clearOf(ship, x, others, margin);
	}

	/** The construction time of the first queue entry, in progress units. */
	public int constructionTimeCost() {
		return constructing.isEmpty() ? 1 : StrictMath.max(1, constructionUnitCost(constructing.get(0).cost));
	}

	/** The construction time of something costing cost, in ms at shipyard level 1. */
	public static int constructionUnitCost(int cost) {
		return cost * MS_PER_COST;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	public String getName() {
		return name;
	}

	/** What cancelling an entry gives back: the whole cost, less the share already built for the first entry. */
	public int refund(MapLocation.ConstructionEntry ce) {
		if (constructing.indexOf(ce) != 0) { return ce.cost; }
		return ce.cost - (int) ((long) ce.cost * StrictMath.min(constructionProgress, constructionTimeCost()) / constructionTimeCost());
	}

	/** The ships a new ship must keep clear of here: defences, the garrison and what is being built. */
	public ShipArrayList shipList(WorldMap m) {
		ShipArrayList l = new ShipArrayList(defences);
		Fleet g = m.getGarrison(this);
		if (g != null) {
			for (Airship s : g.getAllShips()) { l.add(s); }
		}
		for (ConstructionEntry ce : constructing) { l.add(ce.ship); }
		return l;
	}

	/** The income this city pays its owner now: nothing while it is taken over, less for economic damage. */
	public int currentIncome(BonusSet bonuses) {
		if (takeoverNeeded || takeoverMethod != null) { return 0; }
		int i = income * (100 + EmpireStat.CITY_INCOME_PERCENTAGE_BONUS.get(bonuses)) / 100;
		return StrictMath.max(0, i * (100 - ECONOMIC_DAMAGE_PERCENT * economicDamage) / 100);
	}

	/**
	 * Works on the construction queue, the takeover and recovery. A finished ship joins the owner's
	 * garrison here (a building joins the defences); a cancelled refit brings the original back.
	 */
	public void tick(int ms, Empire owner, WorldMap m) {
		tickMessages();
		alertAmount = StrictMath.max(0, alertAmount - ms);
		if (economicDamage > 0) {
			economicRecoveryMs += ms;
			if (economicRecoveryMs >= ECONOMIC_RECOVERY_MS) {
				economicRecoveryMs = 0;
				economicDamage--;
			}
		}
		if (takeoverNeeded && !EmpireStat.TAKEOVER_NEEDED.get(owner.bonuses)) {
			takeoverNeeded = false;
		}
		if (takeoverMethod != null) {
			int day = WorldMap.MS_PER_DAY * takeoverMethod.speed;
			int daysBefore = takeoverAmount / day;
			takeoverAmount += ms * takeoverMethod.speed;
			owner.setMoney(StrictMath.max(0, owner.getMoney() - takeoverMethod.costPerDay * (takeoverAmount / day - daysBefore)));
			if (takeoverAmount >= TakeoverMethod.TAKEOVER_AMOUNT) {
				economicDamage = StrictMath.min(4, economicDamage + takeoverMethod.economicDamage);
				takeoverMethod = null;
				takeoverAmount = 0;
				owner.messages.add(new Empire.Message(Empire.MessageType.TAKEOVER_DONE, this, Lang._t("x_taken_over", name)));
			}
		}
		if (constructing.isEmpty()) {
			constructionProgress = 0;
			return;
		}
		constructionProgress += ms * shipyardLevel * (100 + EmpireStat.PRODUCTION_PERCENTAGE_BONUS.get(owner.bonuses)) / 100;
		if (constructionProgress >= constructionTimeCost()) {
			constructionProgress = 0;
			ConstructionEntry ce = constructing.remove(0);
			finishConstruction(ce, owner, m);
			owner.messages.add(new Empire.Message(Empire.MessageType.CONSTRUCTION_DONE, this, Lang._t("x_completed_in_y", ce.ship.getName(), name)));
		}
	}

	/** Puts a finished (or cancelled) entry's ship where it belongs. */
	void finishConstruction(ConstructionEntry ce, Empire owner, WorldMap m) {
		Airship s = ce.ship;
		s.setBaseBonuses(owner.bonuses);
		if (s.type.mobile) {
			owner.addShipAt(s, this, m);
		} else {
			addDefence(s);
			landscapeVersion++;
		}
	}

	/** Removes an entry, giving the money back and, for a refit or repair, the original ship. */
	public void cancel(ConstructionEntry ce, Empire owner, WorldMap m) {
		owner.setMoney(owner.getMoney() + refund(ce));
		if (constructing.indexOf(ce) == 0) { constructionProgress = 0; }
		constructing.remove(ce);
		if (ce.original != null) {
			finishConstruction(new ConstructionEntry(ce.original, 0, ce.id), owner, m);
		}
	}
}

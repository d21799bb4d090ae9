package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Utils;

/**
 * A spy of an empire in a foreign city. It first has to infiltrate the city (infiltrationTimeout
 * counts down, slower under a stricter secret police); then it can act: on the city (CitySpyAction)
 * or on a ship there (ShipSpyAction). WorldMap.doCitySpyAction and doShipSpyAction2 pay, roll and
 * call success or failure. Chances are in percent: the action's base, plus the spying empire's
 * ESPIONAGE_SUCCESS_PERCENTAGE_BONUS, less the victim's ESPIONAGE_DEFENCE_PERCENTAGE_BONUS and its
 * police's spyReduction, halved while the city is on alert.
 */
public strictfp class Spy {
	/** Infiltration time without secret police. */
	public static final int INFILTRATION_MS = 20 * WorldMap.MS_PER_DAY;

	public int infiltrationTimeout = INFILTRATION_MS;
	public City location;

	public Spy(City location) {
		this.location = location;
	}

	/** Whether the spy can act. */
	public boolean ready() {
		return infiltrationTimeout <= 0;
	}

	static int chance(int base, Empire e, City c, WorldMap m) {
		Empire victim = m.owner(c);
		int ch = base + EmpireStat.ESPIONAGE_SUCCESS_PERCENTAGE_BONUS.get(e.bonuses);
		if (victim != null && victim != e) {
			ch -= EmpireStat.ESPIONAGE_DEFENCE_PERCENTAGE_BONUS.get(victim.bonuses) + victim.policeLevel.spyReduction;
		}
		if (c.alertAmount > 0) { ch /= 2; }
		return StrictMath.max(0, StrictMath.min(95, ch));
	}

	static int cost(int base, Empire e, City c, WorldMap m) {
		Empire victim = m.owner(c);
		double police = victim == null ? 0 : victim.policeLevel.costMult;
		return (int) (base * (1 + police * 0.5) * (100 + EmpireStat.ESPIONAGE_COST_PERCENTAGE_BONUS.get(e.bonuses)) / 100);
	}

	/**
	 * A city rises against its empire. It joins the instigator if REVOLTING_CITIES_JOIN_EMPIRE holds for
	 * the instigator, else it becomes an empire of its own (AI) with new arms and its old empire's
	 * knowledge. Its defences stay; the old empire's garrison there now stands in a foreign city.
	 */
	public static void revolt(City city, Empire instigator, WorldMap m) {
		Empire old = m.owner(city);
		old.cities.remove(city);
		m.clearPathCaches();
		Empire to;
		if (instigator != null && EmpireStat.REVOLTING_CITIES_JOIN_EMPIRE.get(instigator.bonuses)) {
			to = instigator;
		} else {
			city.arms = CoatOfArms.getRandom(m.r, HeraldicStyle.ofName("city"));
			ArrayList<ConstructionStrategy> cs = ConstructionStrategy.forCharge(city.arms.getActiveCharge(), m.difficulty);
			to = new Empire(m.getFreeEmpireID(), city.name, city.arms, null, city.arms.getBonus(), 0, 0.4 + m.r.nextDouble() * 0.9,
				TakeoverMethod.values()[m.r.nextInt(TakeoverMethod.values().length)], cs.get(m.r.nextInt(cs.size())));
			for (Tech.Choice c : old.techs) { to.gainTech(c); }
			ArrayList<ResearchSpeed> speeds = Loadable.all(ResearchSpeed.class);
			to.researchSpeed = speeds.get(m.r.nextInt(speeds.size()));
			to.policeLevel = SecretPoliceLevel.values()[m.r.nextInt(SecretPoliceLevel.values().length)];
			to.warConsiderDelay = m.difficulty.attackInterval;
			m.empires.add(to);
		}
		city.takeoverNeeded = false;
		city.takeoverMethod = null;
		to.cities.add(city);
		city.addMessage(null, MapLocation.MessageType.REVOLT, Lang._t("x_revolts", city.name));
	}

	/** What a spy can do in a city. */
	public strictfp enum CitySpyAction {
		/** The city rises against its empire: it goes its own way, or joins the spy's empire if its bonuses say so. */
		INCITE_REVOLT(35, 400),
		/** What is being built there starts over. */
		SABOTAGE_PRODUCTION(60, 150);

		public final int baseChance;
		public final int baseCost;

		CitySpyAction(int baseChance, int baseCost) {
			this.baseChance = baseChance;
			this.baseCost = baseCost;
		}

		public boolean available(Spy spy, City city, WorldMap m) {
			if (spy == null || !spy.ready() || m.owner(city) == null) { return false; }
			switch (this) {
				case INCITE_REVOLT: return m.owner(city).cities.size() > 1 && m.owner(city) != m.owner(spy);
				default: return !city.constructing.isEmpty();
			}
		}

		public int cost(Spy spy, Empire e, City city, WorldMap m) {
			return Spy.cost(this == INCITE_REVOLT ? baseCost + city.income * 5 : baseCost, e, city, m);
		}

		public Utils.Pair<String,String> failure(Spy spy, City city, WorldMap m) {
			return new Utils.Pair<String, String>(Lang._t("spy_failed_" + name(), city.name), Lang._t("spy_foiled_" + name(), city.name));
		}

		public String getName() {
			return Lang._t("spy_" + name());
		}

		public Utils.Pair<String,String> success(Spy spy, City city, WorldMap m) {
			switch (this) {
				case INCITE_REVOLT:
					revolt(city, m.owner(spy), m);
					break;
				default:
					city.constructionProgress = 0;
			}
			return new Utils.Pair<String, String>(Lang._t("spy_done_" + name(), city.name), Lang._t("spy_suffered_" + name(), city.name));
		}

		public int successChance(Spy spy, Empire e, City city, WorldMap m) {
			return chance(city.isTown ? baseChance + 15 : baseChance, e, city, m);
		}
	}

	/** What a spy can do to a ship. */
	public strictfp enum ShipSpyAction {
		/** The ship, in the city or its garrison, is blown up. */
		DESTROY;

		public boolean available(Airship ship, Spy spy, City city, WorldMap m) {
			if (spy == null || !spy.ready()) { return false; }
			Fleet g = m.getGarrison(city);
			return city.getDefences().contains(ship) || (g != null && g.getAllShips().contains(ship));
		}

		public int cost(Airship ship, Spy spy, Empire e, City city, WorldMap m) {
			return Spy.cost(100 + ship.getCost() / 2, e, city, m);
		}

		public Utils.Pair<String,String> failure(Airship ship, Spy spy, City city, WorldMap m) {
			return new Utils.Pair<String, String>(Lang._t("spy_failed_" + name(), ship.getName(), city.name), Lang._t("spy_foiled_" + name(), ship.getName(), city.name));
		}

		public String getName() {
			return Lang._t("spy_" + name());
		}

		public Utils.Pair<String,String> success(Airship ship, Spy spy, City city, WorldMap m) {
			city.removeDefence(ship);
			Empire owner = m.owner(city);
			if (owner != null) { owner.remove(ship, m); }
			return new Utils.Pair<String, String>(Lang._t("spy_done_" + name(), ship.getName(), city.name), Lang._t("spy_suffered_" + name(), ship.getName(), city.name));
		}

		public int successChance(Airship ship, Spy spy, Empire e, City city, WorldMap m) {
			return chance(50 - ship.getCost() / 50, e, city, m);
		}
	}
}

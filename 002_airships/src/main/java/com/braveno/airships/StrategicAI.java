/*
 * Runs the computer-controlled empires on the campaign map, deciding research, spying, what each
 * city builds, and where each fleet moves, attacks, merges, splits or flees. The public
 * tick(CampaignWorld, WorldMap, Empire, int) is the entry point: it collects elapsed milliseconds
 * and runs the full decision pass once at least 16 have built up, and otherwise only handles city
 * takeovers and fleeing fleets. The full pass refreshes cached design lists, picks research,
 * computes targets, and adjusts spies. It then ticks every city and fleet and finally attempts
 * espionage against the targets. State is shared through Empire fields: cached designs
 * (aiAvailable*), cached targets (aiTargets with citiesForAITargets), per-location aggressiveness,
 * and money, which many helpers spend one after another. setup gives a new empire starting ships
 * and buildings, and positionDefense/canPositionDefense search a city's ground for a building
 * slot.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;

/**
 * All members are static and the class is strictfp, so floating-point results such as the
 * aggressiveness decay are the same on every JVM.
 */
public strictfp class StrategicAI {
	/**
	 * Upper bound on the number of locations targets() keeps; the list is filled with
	 * land-adjacent, then sea-adjacent, then other locations until this size is reached.
	 */
	public static final int NUM_TARGETS = 4;
	public static final boolean DO_NOT_ATTACK_FIRST_EMPIRE = false;

	/**
	 * Lowers aggressiveness toward loc to 40% of the smaller of the current value and
	 * defender/attacker. Example: current 1.2, attacker 1000, defender 800 gives a ratio of 0.8,
	 * so the stored value is 0.4 * 0.8 = 0.32. An attackerValue of 0 makes the ratio Infinity (the
	 * current value then wins) or NaN when both values are 0.
	 */
	public static void attackFailed(Empire e, MapLocation loc, int attackerValue, int defenderValue) {
		// With no location there is nothing to key the aggressiveness map on, so the call is only
		// reported.
		if (loc == null) {
			AirshipGame.report("attackFailed with null loc");
			return;
		}
		double actualAggression = defenderValue * 1.0 / attackerValue;
		double newAggressiveness = 0.4 * StrictMath.min(getAggressivenessFor(e, loc), actualAggression);
		e.locAggressiveness.put(loc, newAggressiveness);
	}

	/**
	 * Returns the designs that are least represented among the empire's fleet ships (actives and
	 * reserve), so repeated construction rotates through the designs. Example: counts 3, 1, 1
	 * return the last two. Each fleet ship is counted against the first design with the same name.
	 * Bonus constructions are dropped unless allowed.
	 */
	private static ArrayList<Airship> filterShips(Empire e, ArrayList<Airship> availableShips, boolean allowBonusConstructions) {
		ArrayList<Airship> l = new ArrayList();
		if (availableShips.isEmpty()) {
			return l;
		}
		// tempNumDesignCounter lives on the shared design objects and keeps its value between
		// calls, so it must be zeroed before counting.
		for (int i = 0; i < availableShips.size(); i++) {
			availableShips.get(i).tempNumDesignCounter = 0;
		}
		ArrayList<Fleet> fleets = e.getFleets();
		for (int fi = 0; fi < fleets.size(); fi++) {
			Fleet fleet = fleets.get(fi);
			for (int si = 0; si < fleet.actives.size(); si++) {
				Airship s = fleet.actives.get(si);
				for (int i = 0; i < availableShips.size(); i++) {
					Airship as = availableShips.get(i);
					if (as.designName != null && as.designName.equals(s.designName) ) {
						as.tempNumDesignCounter++;
						break;
					}
				}
			}
			for (int si = 0; si < fleet.reserve.size(); si++) {
				Airship s = fleet.reserve.get(si);
				for (int i = 0; i < availableShips.size(); i++) {
					Airship as = availableShips.get(i);
					if (as.designName != null && as.designName.equals(s.designName) ) {
						as.tempNumDesignCounter++;
						break;
					}
				}
			}
		}

		// The minimum is taken over all designs, including bonus ones. If only disallowed bonus
		// designs hold the minimum, the returned list is empty.
		int leastNumDesignsBuilt = availableShips.get(0).tempNumDesignCounter;
		for (int i = 1; i < availableShips.size(); i++) {
			leastNumDesignsBuilt = StrictMath.min(leastNumDesignsBuilt, availableShips.get(i).tempNumDesignCounter);
		}

		for (int i = 0; i < availableShips.size(); i++) {
			Airship as = availableShips.get(i);
			if (   (allowBonusConstructions || !as.isBonusConstruction)
					&& as.tempNumDesignCounter == leastNumDesignsBuilt) {
				l.add(as);
			}
		}
		return l;
	}

	// Does not filter on type! Filtering on bonus construction here.
	private static ArrayList<Airship> filterBuildings(ArrayList<Airship> buildings, int budget, int maintenanceBudget, boolean allowBonusConstructions) {
		// Both limits are inclusive: a design costing 500 passes a budget of 500. Maintenance is
		// tested against its own budget, which callers loosen by passing 10000.
		ArrayList<Airship> av = new ArrayList();
		for (Airship a : buildings) {
			if (!allowBonusConstructions && a.isBonusConstruction) {
				continue;
			}
			int cost = a.getCost();
			if ((cost <= budget) && (a.maintenanceCost() <= maintenanceBudget)) {
				av.add(a);
			}
		}
		return av;
	}

	/**
	 * Orders cities by higher shipyardLevel first and breaks ties by more defences first. The
	 * strategic tick visits cities in this order, so the better-equipped cities spend the shared
	 * money first.
	 */
	private static class CitySorter implements Comparator<City> {
		public strictfp int compare(City c1, City c2) {
			if (c1.shipyardLevel == c2.shipyardLevel) {
				return c2.getDefences().size() - c1.getDefences().size();
			}
			return c2.shipyardLevel - c1.shipyardLevel;
		}
	}


	/**
	 * A new research choice is made only when nothing is being researched.
	 */
	public static void doScience(WorldMap m, Empire e) {
		if (e.research != null) {
			return;
		}
		e.research = getScienceOption(e, e.constructionStrategy.techs);
	}

	/**
	 * For each target tech in order that the empire lacks, walks its dependency tree breadth
	 * first. It adds the first choice of every dependency for which the empire owns no choice at
	 * all, and among entries that are unowned and currently available it picks the lowest tier.
	 * The first target tech that yields a pick decides the result; null means nothing is
	 * researchable toward any target.
	 */
	public static Tech.Choice getScienceOption(Empire e, ArrayList<Tech.Choice> targetTechs) {
		ArrayList<Tech.Choice> targetTree = new ArrayList();
		int ttsz = targetTechs.size();
		for (int tti = 0; tti < ttsz; tti++) {
			if (e.techs.contains(targetTechs.get(tti))) {
				continue;
			}
			targetTree.clear();
			targetTree.add(targetTechs.get(tti));
			Tech.Choice target = null;
			// The loop runs by index over a list that grows inside it, which makes targetTree a
			// breadth-first queue. A dependency with any owned choice is not expanded further.
			for (int i = 0; i < targetTree.size(); i++) {
				Tech.Choice c = targetTree.get(i);
				if (!e.techs.contains(c) && c.tech.available(e)) {
					// The strict comparison keeps the earliest-found entry among equal tiers.
					if (target == null || target.tech.tier > c.tech.tier) {
						target = c;
					}
				}
				int dsz = c.tech.dependencies.size();
				for (int di = 0; di < dsz; di++) {
					Tech dep = c.tech.dependencies.get(di);
					int csz = dep.choices.size();
					boolean containsAnyChoice = false;
					for (int ci = 0; ci < csz; ci++) {
						Tech.Choice dc = dep.choices.get(ci);
						if (e.techs.contains(dc)) {
							containsAnyChoice = true;
						}
					}
					if (!containsAnyChoice) {
						// Only the first choice of an unmet dependency is followed, so each
						// dependency tech needs at least one choice; an empty list would throw
						// here.
						targetTree.add(dep.choices.get(0));
					}
				}
			}
			if (target != null) {
				return target;
			}
		}
		return null;
	}

	/**
	 * Recomputes the best-tier design lists only when the empire's bonus set differs (by equals)
	 * from the one cached with that list. Each of the three lists keeps its own cached bonus set.
	 */
	private static void updateDesigns(Empire e) {
		BonusSet bonuses = e.bonuses();
		if (e.aiAvailableBuildingsBonuses == null || !e.aiAvailableBuildingsBonuses.equals(bonuses)) {
			e.aiAvailableBuildingsBonuses = bonuses;
			e.aiAvailableBuildings = e.constructionStrategy.getBestAvailableDesignTier(ShipType.BUILDING, bonuses);
		}
		if (e.aiAvailableShipsBonuses == null || !e.aiAvailableShipsBonuses.equals(bonuses)) {
			e.aiAvailableShipsBonuses = bonuses;
			e.aiAvailableShips = e.constructionStrategy.getBestAvailableDesignTier(ShipType.AIRSHIP, bonuses);
		}
		if (e.aiAvailableLandships == null || !e.aiAvailableLandshipsBonuses.equals(bonuses)) {
			e.aiAvailableLandshipsBonuses = bonuses;
			e.aiAvailableLandships = e.constructionStrategy.getBestAvailableDesignTier(ShipType.LANDSHIP, bonuses);
		}
	}

	/**
	 * Full strategic update for one empire, as described at the top of the file. The order
	 * matters: targets feed spying, fleet moves and espionage, and city construction spends money
	 * before fleets upgrade or repair.
	 */
	public static void tick(CampaignWorld w, WorldMap m, Empire e, int smartMs) {
		// Aggressiveness slowly regresses to the mean.
		for (Map.Entry<MapLocation, Double> entry : e.locAggressiveness.entrySet()) {
			// Exponential decay toward the empire's base aggressiveness. A deviation of 0.5
			// shrinks to 0.499975 after one call, and roughly 13,863 calls halve it.
			entry.setValue(e.aggressiveness + (entry.getValue() - e.aggressiveness) * 0.99995);
		}

		e.messages.clear();

		// Leftover milliseconds carry over, but several 16 ms steps collapse into a single smart
		// pass. Example: accumulator 10 plus 40 gives 50, which is reduced three times to 2 and
		// yields one pass.
		e.smartAccum += smartMs;
		boolean smart = false;
		while (e.smartAccum >= 16) {
			e.smartAccum -= 16;
			smart = true;
		}

		if (!smart) {
			for (City c : e.cities) {
				simpleTick(e, c);
			}
			// Removal uses index loops that step fi and fsz back, so the fleet that shifts into
			// the removed slot is not skipped.
			int fsz = e.getFleets().size();
			for (int fi = 0; fi < fsz; fi++) {
				Fleet f = e.getFleets().get(fi);
				if (simpleTick(w, m, e, f)) {
					e.getFleets().remove(fi);
					fi--;
					fsz--;
					f.broadcastDestroyed(m);
				}
			}
			return;
		}

		updateDesigns(e);

		doScience(m, e);

		// Targets are computed first because spies are kept only on targeted foreign cities and
		// dropped from all others.
		ArrayList<MapLocation> targets = targets(w, m, e);
		// Decide whether to spy on enemies.
		ArrayList<City> allCities = new ArrayList(m.cities());
		// Shuffling with the map's Random keeps the spy list order reproducible from the same
		// seed.
		Collections.shuffle(allCities, m.r);
		for (City c : allCities) {
			if (e.cities.contains(c)) {
				continue;
			}
			if (targets.contains(c)) {
				Spy s = e.getSpyFor(c);
				if (s == null) {
					e.spies.add(new Spy(c));
				}
			} else {
				Spy s = e.getSpyFor(c);
				if (s != null) {
					e.spies.remove(s);
				}
			}
		}

		ArrayList<City> myCities = new ArrayList(e.cities);
		Collections.sort(myCities, new CitySorter());

		// Per-city defence maintenance budget: the non-construction income balance, minus the
		// upkeep of the first defence of each defended town, split into numCities * 2 + 1 shares.
		// Example: balance 300, one town defence costing 30, and 4 non-town cities give 270 / 9 =
		// 30. The +1 keeps the divisor positive when the empire holds only towns.
		int perCityDefenceMaintenanceBudget = e.nonConstructionIncomeBalance(m);
		int numCities = 0;
		boolean hasUndefendedCities = false;
		for (City c : myCities) {
			// A city counts as undefended when it has no defences and nothing under construction.
			// While any such city exists, only cities without defences may start new
			// constructions.
			hasUndefendedCities |= c.getDefences().isEmpty() && c.constructing.isEmpty();
			if (c.isTown) {
				if (!c.getDefences().isEmpty()) {
					perCityDefenceMaintenanceBudget -= c.getDefences().get(0).maintenanceCost();
				} // Else we can feel free to put a regular ship in there.
			} else {
				numCities++;
			}
		}
		perCityDefenceMaintenanceBudget /= (numCities * 2 + 1);
		int incomeBalance = e.incomeBalance(m);
		for (City c : myCities) {
			tick(w, m, e, c, hasUndefendedCities, incomeBalance, perCityDefenceMaintenanceBudget);
		}
		// If broke, scrap out ships.
		int fsz = e.getFleets().size();
		// When money is 0 and income is not positive, scraps the single cheapest ship of the first
		// fleet sitting in one of the empire's own cities. The refund is an eighth of its cost in
		// integer division, so cost 300 returns 37. The break limits scrapping to one ship per
		// smart pass.
		if (e.getMoney() == 0 && incomeBalance <= 0) {
			for (int fi = 0; fi < fsz; fi++) {
				Fleet f = e.getFleets().get(fi);
				if (f.location != null && f.location instanceof City && e.cities.contains(f.location)) {
					// Scrap.
					Airship toScrap = null;
					for (Airship s : f.actives) {
						if (toScrap == null || s.getCost() < toScrap.getCost()) {
							toScrap = s;
						}
					}
					for (Airship s : f.reserve) {
						if (toScrap == null || s.getCost() < toScrap.getCost()) {
							toScrap = s;
						}
					}
					if (toScrap != null) {
						f.actives.remove(toScrap);
						f.reserve.remove(toScrap);
						e.setMoney(e.getMoney() + (toScrap.getCost() / 8));
						if (f.actives.isEmpty() && f.reserve.isEmpty()) {
							e.getFleets().remove(fi);
							f.broadcastDestroyed(m);
						}
						break;
					}
				}
			}
		}
		// Re-read the fleet count, since scrapping may have removed a fleet.
		fsz = e.getFleets().size();
		for (int fi = 0; fi < fsz; fi++) {
			Fleet f = e.getFleets().get(fi);
			if (tick(w, m, e, f, targets)) {
				e.getFleets().remove(fi);
				fi--;
				fsz--;
				f.broadcastDestroyed(m);
			}
		}

		// Handle espionage against targets.
		for (MapLocation loc : targets) {
			if (loc instanceof City) {
				espionage(w, m, e, (City) loc);
			}
		}
	}

	/**
	 * Makes at most one spy action per call, tried in the order revolt, defence destruction, then
	 * production sabotage. Each success resets the owner's timeSinceSpiedUpon.
	 */
	static void espionage(CampaignWorld w, WorldMap m, Empire e, City target) {
		if (e.getMoney() == 0) {
			return;
		}

		// Don't over-spy.
		if (m.owner(target).timeSinceSpiedUpon < 120000) {
			return;
		}

		Spy spy = e.getSpyFor(target);
		// A spy can act only once it exists for this city and its infiltration timeout has run
		// out.
		if (spy == null || spy.infiltrationTimeout > 0) {
			return;
		}

		// Occasionally attempt to cause rebellion.
		if (!target.isTown || (m.owner(target).cities.size() > 10)) {
			if ((m.r.nextDouble() < 0.1) && (target.alertAmount <= 0)
					&& Spy.CitySpyAction.INCITE_REVOLT.available(spy, target, m)
					&& (Spy.CitySpyAction.INCITE_REVOLT.cost(spy, e, target, m) <= e.getMoney())
					&& (Spy.CitySpyAction.INCITE_REVOLT.successChance(spy, e, target, m) >= 30)) {
				m.owner(target).timeSinceSpiedUpon = 0;
				doSpyAction(Spy.CitySpyAction.INCITE_REVOLT, spy, w, m, e, target);
				return;
			}
		}

		// Destroy defender if invasion is imminent.
		boolean invading = false;
		for (Fleet fl : e.getFleets()) {
			if (fl.destination == target) {
				invading = true;
				break;
			}
		}
		if (invading || (m.r.nextDouble() < 0.001)) {
			// Destroy defence ships (maybe) in case of invasion.
			for (Airship ship : target.getDefences()) {
				// Each defence in turn gets a 25% roll and the first that passes every check is
				// destroyed. The success bar here is strictly above 30, while revolt accepts
				// exactly 30.
				if ((m.r.nextDouble() < 0.25)
						&& Spy.ShipSpyAction.DESTROY.available(ship, spy, target, m)
						&& (Spy.ShipSpyAction.DESTROY.cost(ship, spy, e, target, m) <= e.getMoney())
						&& (Spy.ShipSpyAction.DESTROY.successChance(ship, spy, e, target, m) > 30)) {
					m.owner(target).timeSinceSpiedUpon = 0;
					doSpyAction(Spy.ShipSpyAction.DESTROY, ship, spy, w, m, e, target);
					return;
				}
			}
		}

		// Otherwise sabotage city production.
		if (m.r.nextDouble() < 0.001) {
			// Sabotage needs a 0.1% roll, an unalerted city, an available and affordable action,
			// and construction progress above 100.
			if ((target.alertAmount <= 0)
			&& Spy.CitySpyAction.SABOTAGE_PRODUCTION.available(spy, target, m)
			&& (Spy.CitySpyAction.SABOTAGE_PRODUCTION.cost(spy, e, target, m) <= e.getMoney())
			&& (target.constructionProgress > 100)) {
				m.owner(target).timeSinceSpiedUpon = 0;
				doSpyAction(Spy.CitySpyAction.SABOTAGE_PRODUCTION, spy, w, m, e, target);
				return;
			}
		}
	}

	/**
	 * Only city spy actions increase spyActionsDone; the ship variant does not.
	 */
	static void doSpyAction(Spy.CitySpyAction a, Spy spy, CampaignWorld w, WorldMap m, Empire e, City target) {
		e.spyActionsDone++;
		m.doCitySpyAction(a, e, target);
	}

	static void doSpyAction(Spy.ShipSpyAction a, Airship ship, Spy spy, CampaignWorld w, WorldMap m, Empire e, City target) {
		m.doShipSpyAction2(a, e, target, ship);
	}

	/**
	 * Counts bonus designs the empire owns or has queued: fleet ships, city defences, and
	 * construction entries. Cities whose planned target is a bonus design are counted with one
	 * subtracted from their total, so three such cities add 2 and a single one adds 0.
	 */
	static int numBonusConstructions(Empire e) {
		int plannedN = 0;
		int n = 0;
		for (int fi = 0; fi < e.getFleets().size(); fi++) {
			Fleet f = e.getFleets().get(fi);
			for (int si = 0; si < f.actives.size(); si++) {
				if (f.actives.get(si).isBonusConstruction) {
					n++;
				}
			}
			for (int si = 0; si < f.reserve.size(); si++) {
				if (f.reserve.get(si).isBonusConstruction) {
					n++;
				}
			}
		}
		for (int ci = 0; ci < e.cities.size(); ci++) {
			City c = e.cities.get(ci);
			for (int di = 0; di < c.defences.size(); di++) {
				if (c.defences.get(di).isBonusConstruction) {
					n++;
				}
			}
			if ((c.getConstructionTarget() != null) && c.getConstructionTarget().isBonusConstruction) {
				plannedN++;
			}
			for (int i = 0; i < c.constructing.size(); i++) {
				if (c.constructing.get(i).ship.isBonusConstruction) {
					n++;
				}
			}
		}
		if (plannedN > 0) {
			plannedN--;
		}
		return n + plannedN;
	}

	/**
	 * Cheap per-city step for non-smart ticks: it only applies the empire's takeover method to a
	 * city that needs one.
	 */
	static void simpleTick(Empire e, City c) {
		if (c.takeoverNeeded) {
			c.takeoverMethod = e.takeoverMethod;
			c.takeoverNeeded = false;
		}
	}

	/**
	 * Per-city step of the smart pass, run in CitySorter order. It handles takeovers, then one
	 * upgrade or repair of a defence, then prunes or upgrades the construction target, then
	 * chooses a new one, and finally starts construction when it is affordable.
	 */
	static void tick(CampaignWorld w, WorldMap m, Empire e, City c, boolean hasUndefendedCities, int incomeBalance, int perCityDefenceMaintenanceBudget) {
		if (c.takeoverNeeded) {
			c.takeoverMethod = e.takeoverMethod;
			c.takeoverNeeded = false;
		}

		// With a non-positive income balance the city does no upgrades, repairs or construction
		// planning.
		if (incomeBalance <= 0) { return; }

		// Attempt to upgrade any buildings, while we're at it.
		if (c.constructing.isEmpty() && e.getMoney() > 0) {
			for (Airship toUpgrade : c.getDefences()) {
				if (!canUpgrade(toUpgrade, e)) { continue; }

				upgradeBuilding(toUpgrade, c, e, m);
				break;
			}
		}

		// Attempt to repair any damaged buildings, while still at it.
		if (c.constructing.isEmpty() && e.getMoney() > 0) {
			for (Airship toRepair : c.getDefences()) {
				// A defence counts as damaged when its module count differs from that of its
				// recorded original design.
				if ((toRepair.getOriginalDesign() == null) || (toRepair.getOriginalDesign().modules.size() == toRepair.modules.size())) { continue; }
				if (toRepair.getOriginalDesign().getRefitCostFrom(toRepair) > e.getMoney()) { continue; }
				repairBuilding(toRepair, c, e, m);
				break;
			}
		}

		// Drop a non-building construction target that wasn't forced while the city has no defences.
		if ((c.getConstructionTarget() != null) && !c.constructionTargetForcedToBeShip) {
			if ((c.getConstructionTarget().type != ShipType.BUILDING)) {
				if (c.getDefences().isEmpty()) {
					c.setConstructionTarget(null);
				}
			}
		}

		// If doing landships and cut off from the rest of the world, drop target.
		if (c.getConstructionTarget() != null) {
			if (c.getConstructionTarget().type == ShipType.LANDSHIP) {
				if (!m.connectedByLandToAnywhere(c)) {
					c.setConstructionTarget(null);
				}
			}
		}

		if (c.getConstructionTarget() != null) {
			// Attempt to upgrade construction target.
			Airship newTarget = upgradeTarget(c.getConstructionTarget(), e);
			if (newTarget != null && (newTarget.type.mobile || canPositionDefense(newTarget, c, e, m))) {
				// The clone keeps positioning and later renaming off the shared design object held
				// in the cached lists.
				c.setConstructionTarget(newTarget.clone());
				if (!newTarget.type.mobile) {
					positionDefense(c.getConstructionTarget(), c, e, m);
				}
			}

		}

		// Construction targets!
		// Towns that already have defences build nothing more.
		if (c.isTown && !c.getDefences().isEmpty()) {
			c.setConstructionTarget(null);
			// Otherwise pick a new building or ship to construct.
		} else if (c.getConstructionTarget() == null) {
			c.constructionTargetForcedToBeShip = false;
			Fleet gar = m.getGarrison(c);

			// What is left of the per-city maintenance budget after this city's existing defences.
			// It can go negative, which filters out every building.
			int availableDefencesMaintenanceBudget = perCityDefenceMaintenanceBudget;
			for (Airship s : c.defences) {
				availableDefencesMaintenanceBudget -= s.maintenanceCost();
			}

			// The number of bonus designs is capped by the difficulty setting.
			boolean allowBonusConstructions = numBonusConstructions(e) < w.map.difficulty.maxAIBonusConstructions;

			// && binds tighter than ||: build a building when there are no defences, or when there
			// are fewer than 4 and a 1-in-3 roll succeeds, or when the city is a town.
			boolean doBuilding = c.defences.isEmpty() || c.defences.size() < 4 && w.map.r.nextInt(3) == 1 || c.isTown;
			boolean constructionTargetForcedToBeShip = false;
			if (doBuilding) {
				ArrayList<Airship> bs = filterBuildings(e.aiAvailableBuildings, 10000, availableDefencesMaintenanceBudget, allowBonusConstructions);
				if (!bs.isEmpty()) {
					int attempt = 0;
					// Up to 10 random draws, with repeats possible, because canPositionDefense can
					// fail for a particular design on this ground.
					while (attempt++ < 10) {
						Collections.shuffle(bs, w.map.r);
						Airship b = bs.get(0);
						if (canPositionDefense(b, c, e, m)) {
							c.setConstructionTarget(b.clone());
							positionDefense(c.getConstructionTarget(), c, e, m);
							c.getConstructionTarget().setBaseBonuses(e.bonuses());
							break;
						}
					}
					// If no drawn building fits, an airship is chosen instead and marked as
					// forced, so the rule that drops non-building targets in undefended cities
					// leaves it alone on later passes.
					if (c.getConstructionTarget() == null) {
						doBuilding = false;
						constructionTargetForcedToBeShip = true;
					}
				} else {
					// Out of budget for buildings! Force an airship.
					doBuilding = false;
					constructionTargetForcedToBeShip = true;
				}
			}
			if (!doBuilding) {
				// No landships without land access to an enemy, or if the garrison already holds one.
				boolean noLandships = !m.connectedByLandToEnemy(e, c);
				if (gar != null) {
					for (Airship ship : gar.reserve) {
						if (ship.type == ShipType.LANDSHIP) {
							noLandships = true;
							break;
						}
					}
				}
				ArrayList<Airship> as;
				// With landshipFocus, landships are preferred and airships are the fallback.
				// Otherwise the least-built airships and landships are pooled and one is picked at
				// random.
				if (e.landshipFocus) {
					if (noLandships) {
						as = filterShips(e, e.aiAvailableShips, allowBonusConstructions);
					} else {
						as = filterShips(e, e.aiAvailableLandships, allowBonusConstructions);
						if (as.isEmpty()) {
							as = filterShips(e, e.aiAvailableShips, allowBonusConstructions);
						}						
					}
				} else {
					as = filterShips(e, e.aiAvailableShips, allowBonusConstructions);
					if (!noLandships) {
						as.addAll(filterShips(e, e.aiAvailableLandships, allowBonusConstructions));
					}
				}
				if (!as.isEmpty()) {
					Collections.shuffle(as, w.map.r);
					c.setConstructionTarget(as.get(0).clone());
					c.getConstructionTarget().setBaseBonuses(e.bonuses);
					c.getConstructionTarget().setFlipped(true, null);
					c.getConstructionTarget().flipTo = true;
					c.getConstructionTarget().initWheelsLegsAndTentacles(c.ground, c.floaters, c.shipList(m));
					c.constructionTargetForcedToBeShip = constructionTargetForcedToBeShip;
				}
			}
		}
		// Construction actuator.
		if ((c.getConstructionTarget() != null) && c.constructing.isEmpty()
				&& (c.getConstructionTarget().getCost() <= e.getMoney())
				&& (c.getConstructionTarget().maintenanceCost() < e.incomeBalance(m))
				&& (!hasUndefendedCities || c.getDefences().isEmpty())) {
			// Construction starts only when the full cost is affordable, the design's maintenance
			// is strictly below the current income balance, and, if undefended cities exist, this
			// city has no defences. The whole cost is deducted at once, and the target is cleared
			// so the next pass plans a new one.
			c.getConstructionTarget().networkID = e.getNextShipID();
			c.constructing.add(new MapLocation.ConstructionEntry(
					c.getConstructionTarget(),
					c.getConstructionTarget().getCost(),
					c.constructionEntryIDCounter++
			));
			e.setMoney(e.getMoney() - c.getConstructionTarget().getCost());
			if (c.getConstructionTarget().type.mobile) {
				c.getConstructionTarget().setName(AGame.getAIShipName(m.lang, m.r));
			} else {
				c.getConstructionTarget().setName(AGame.getBuildingName(m.lang, m.r));
			}
			// Records the finished design as the original, which later repair checks compare
			// module counts against.
			c.getConstructionTarget().updateOriginalDesign();
			c.getConstructionTarget().initWheelsLegsAndTentacles(c.ground, c.floaters, c.shipList(m));
			c.setConstructionTarget(null);
		}
	}

	/**
	 * Orders locations by squared distance to the empire's first city, so the empire needs at
	 * least one city or get(0) throws.
	 */
	static class DistCmp implements Comparator<MapLocation> {
		public final Empire e;

		public DistCmp(Empire e) {
			this.e = e;
		}

		public strictfp int distSq(MapLocation c) {
			City c2 = e.cities.get(0); // Doesn't matter which city.
			return (c.x - c2.x) * (c.x - c2.x) + (c.y - c2.y) * (c.y - c2.y);
		}

		public strictfp int compare(MapLocation o1, MapLocation o2) {
			return distSq(o1) - distSq(o2);
		}
	}

	/**
	 * Builds up to NUM_TARGETS attack targets from foreign cities (skipping owners marked
	 * doNotAttackCheat) and occupied monster nests. Land-adjacent locations come first, then
	 * sea-connected ones, then the rest, each group sorted by distance. Example: 2 land, 3 sea and
	 * 5 other give the 2 land targets plus the nearest 2 sea targets. The result is cached on the
	 * empire.
	 */
	static ArrayList<MapLocation> targets(CampaignWorld w, WorldMap m, Empire e) {
		// Reuse the cached targets while our cities are unchanged.
		if ((e.aiTargets != null) && e.cities.containsAll(e.citiesForAITargets) && e.citiesForAITargets.containsAll(e.cities)) {
			// Recompute if a targeted monster nest has become empty.
			int tsz = e.aiTargets.size();
			boolean outdated = false;
			for (int ti = 0; ti < tsz; ti++) {
				MapLocation t = e.aiTargets.get(ti);
				// A nest whose type is null counts as empty and is also skipped when building the
				// list.
				if ((t instanceof MonsterNest) && ((MonsterNest) t).type == null) {
					outdated = true;
				}
			}
			if (!outdated) {
				// Removing the most-damaged city works on a copy, so the cached list keeps it for
				// later calls.
				return withoutMostDamaged(e.aiTargets);
			}
		}
		ArrayList<MapLocation> adj = new ArrayList();
		ArrayList<MapLocation> seaAdj = new ArrayList();
		ArrayList<MapLocation> nonAdj = new ArrayList();

		for (City c : m.cities()) {
			// Scanning stops once NUM_TARGETS land-adjacent targets are found, and later cities
			// are never classified.
			if (adj.size() >= NUM_TARGETS) { break; }
			if (e.cities.contains(c) || m.owner(c).doNotAttackCheat) {
				continue;
			}
			ArrayList<MapLocation> l = nonAdj;
			for (City c2 : e.cities) {
				// A sea link does not end the inner loop, so a later own city with a direct land
				// link can still move the city into the land-adjacent group.
				if (m.connected(c, c2)) {
					l = seaAdj;
				}
				if (m.connectedDirectlyByLand(c, c2)) {
					l = adj;
					break;
				}
			}
			l.add(c);
		}
		// Nests also count.
		for (MonsterNest n : m.nests) {
			if (adj.size() >= NUM_TARGETS) { break; }
			if (n.type == null) { continue; }
			ArrayList<MapLocation> l = nonAdj;
			for (City c2 : e.cities) {
				// Nests are classed only as land-adjacent or other; they have no sea-connected
				// group.
				if (m.connectedDirectlyByLand(n, c2)) {
					l = adj;
				}
			}
			l.add(n);
		}

		Collections.sort(adj, new DistCmp(e));
		Collections.sort(seaAdj, new DistCmp(e));
		Collections.sort(nonAdj, new DistCmp(e));

		for (MapLocation loc : seaAdj) {
			if (adj.size() >= NUM_TARGETS) { continue; }
			adj.add(loc);
		}
		for (MapLocation loc : nonAdj) {
			if (adj.size() >= NUM_TARGETS) { continue; }
			adj.add(loc);
		}
		while (adj.size() > NUM_TARGETS) {
			adj.remove(adj.size() - 1);
		}
		// Cache results.
		e.aiTargets = adj;
		e.citiesForAITargets = new ArrayList(e.cities);

		return withoutMostDamaged(adj);
	}

	/**
	 * Returns a copy without the city that has the highest positive economicDamage, keeping the
	 * first on ties. With no damaged city, remove(null) finds nothing and the copy is unchanged.
	 */
	private static ArrayList<MapLocation> withoutMostDamaged(ArrayList<MapLocation> adj) {
		ArrayList<MapLocation> adj2 = new ArrayList(adj);
		City mostDamaged = null;
		for (MapLocation loc : adj2) {
			if (loc instanceof City) {
				City c = (City) loc;
				if ((c.economicDamage > 0) && ((mostDamaged == null) || (c.economicDamage > mostDamaged.economicDamage))) {
					mostDamaged = c;
				}
			}
		}
		adj2.remove(mostDamaged);
		return adj2;
	}

	/**
	 * Falls back to the empire's base aggressiveness for locations with no stored value.
	 */
	static double getAggressivenessFor(Empire e, MapLocation loc) {
		return e.locAggressiveness.containsKey(loc) ? e.locAggressiveness.get(loc) : e.aggressiveness;
	}

	public static int getValue(Fleet f) {
		int v = 0;
		for (Airship s : f.actives) { v += s.getCost(); }
		for (Airship s : f.reserve) { v += s.getCost(); }
		return v;
	}

	/**
	 * Defence value is a base of 700, plus 60% of each building's cost, plus the full cost of
	 * garrison ships. The compound assignment truncates to int after each building: 700 + 1001 *
	 * 0.6 = 1300.6 becomes 1300.
	 */
	public static int getValue(MapLocation loc, WorldMap m) {
		int defenceValue = 700;
		for (Airship b : loc.getDefences()) {
			defenceValue += b.getCost() * 0.6;
		}
		Fleet df = m.getGarrison(loc);
		if (df != null) {
			for (Airship s : df.actives) { defenceValue += s.getCost(); }
			for (Airship s : df.reserve) { defenceValue += s.getCost(); }
		}
		return defenceValue;
	}

	/**
	 * Sends the fleet to the nearest own city it can reach and returns false. If none is reachable
	 * and the fleet cannot fly, it drops its ground units and retries; true means the fleet should
	 * be liquidated. The recursion runs only when the fleet can fly after the drop, and the next
	 * call then ends by finding a city or returning true.
	 */
	static boolean handleFlee(CampaignWorld w, WorldMap m, Empire e, Fleet f) {
		double bestDist = 0;
		City best = null;
		for (City c : e.cities) {
			if (!f.canTravelTo(c, m, e)) { continue; }
			// realX/realY give the fleet's current position, which can be mid-journey.
			double d = (c.x - f.realX(m)) * (c.x - f.realX(m)) + (c.y - f.realY(m)) * (c.y - f.realY(m));
			if (best == null || d < bestDist) {
				best = c;
				bestDist = d;
			}
		}
		if (best != null) {
			// Run home.
			f.travelTo(best, m);
			return false;
		} else if (!f.canFly()) {
			// Abandon ship!
			for (int i = 0; i < f.actives.size(); i++) {
				// Step the index back after removal so the element shifted into this slot is still
				// checked.
				if (f.actives.get(i).type.onGround) {
					f.actives.remove(i);
					i--;
				}
			}
			for (int i = 0; i < f.reserve.size(); i++) {
				if (f.reserve.get(i).type.onGround) {
					f.reserve.remove(i);
					i--;
				}
			}
			if (f.actives.isEmpty() && f.reserve.isEmpty()) {
				return true;
			} else if (!f.canFly()) {
				return true;
			} else {
				return handleFlee(w, m, e, f);
			}
		} else {
			return true;
		}
	}

	static boolean simpleTick(CampaignWorld w, WorldMap m, Empire e, Fleet f) {
		if (f.fleeDestinationNeeded) {
			return handleFlee(w, m, e, f);
		}
		return false;
	}

	// Returns true if fleet was liquidated.
	static boolean tick(CampaignWorld w, WorldMap m, Empire e, Fleet f, ArrayList<MapLocation> targets) {
		if (f.fleeDestinationNeeded) {
			return handleFlee(w, m, e, f);
		} else {
			// Retreat home when the target has turned out to be too strong.
			if (f.location == null && f.destination != null && m.defender(f.destination) != e
					&& getValue(f.destination, m) > getValue(f) * getAggressivenessFor(e, f.destination) * 1.7) {
				double newAggressiveness = getAggressivenessFor(e, f.destination) * 0.3;
				e.locAggressiveness.put(f.destination, newAggressiveness);
				City closest = null;
				double bestDistSq = 0;
				for (City myCity : e.cities) {
					double dsq = (myCity.x - f.realX(m)) * (myCity.x - f.realX(m)) + (myCity.y - f.realY(m)) * (myCity.y - f.realY(m));
					if (closest == null || dsq < bestDistSq) {
						bestDistSq = dsq;
						closest = myCity;
					}
				}
				f.travelTo(closest, m);
				return false;
			}

			// Defend any cities you're at.
			if (f.location != null && w.map.defender(f.location) == e && f.location instanceof City && (!((City) f.location).isTown)) {
				// Upgrade any ships you can.
				if (f.location.constructing.isEmpty() && e.getMoney() > 0) {
					for (Airship toUpgrade : new ArrayList<Airship>(f.actives)) {
						if (!canUpgrade(toUpgrade, e)) { continue; }
						upgrade(toUpgrade, f, (City) f.location, e);
						break;
					}
				}
				// Upgrade any reserve ships you can.
				if (f.location.constructing.isEmpty() && e.getMoney() > 0) {
					for (Airship toUpgrade : new ArrayList<Airship>(f.reserve)) {
						if (!canUpgrade(toUpgrade, e)) { continue; }
						upgrade(toUpgrade, f, (City) f.location, e);
						break;
					}
				}
				// Repair any active ships you can.
				if (f.location.constructing.isEmpty() && e.getMoney() > 0) {
					for (Airship toRepair : new ArrayList<Airship>(f.actives)) {
						if ((toRepair.getOriginalDesign() == null) || (toRepair.getOriginalDesign().modules.size() == toRepair.modules.size())) { continue; }
						if (toRepair.getOriginalDesign().getRefitCostFrom(toRepair) > e.getMoney()) { continue; }
						repair(toRepair, f, (City) f.location, e);
						break;
					}
				}
				// Repair any reserve ships you can.
				if (f.location.constructing.isEmpty() && e.getMoney() > 0) {
					for (Airship toRepair : new ArrayList<Airship>(f.reserve)) {
						if ((toRepair.getOriginalDesign() == null) || (toRepair.getOriginalDesign().modules.size() == toRepair.modules.size())) { continue; }
						if (toRepair.getOriginalDesign().getRefitCostFrom(toRepair) > e.getMoney()) { continue; }
						repair(toRepair, f, (City) f.location, e);
						break;
					}
				}
				// Scrap any useless active ships.
				for (Airship toScrap : new ArrayList<Airship>(f.actives)) {
					if (!toScrap.isArmedOrHasTroops() && toScrap.getCost() < 300) {
						f.actives.remove(toScrap);
						e.setMoney(e.getMoney() + (toScrap.getCost() / 8));
					}
				}
				// Scrap any useless reserve ships.
				for (Airship toScrap : new ArrayList<Airship>(f.reserve)) {
					if (!toScrap.isArmedOrHasTroops() && toScrap.getCost() < 300) {
						f.reserve.remove(toScrap);
						e.setMoney(e.getMoney() + (toScrap.getCost() / 8));
					}
				}
				if (f.actives.isEmpty() && f.reserve.isEmpty()) {
					return true;
				}
			}

			// Stay put if our location is being invaded; otherwise rush to cities facing a stronger invasion.
			boolean beingInvaded = false;
			if (f.location != null) {
				for (Empire enemy : m.empires) {
					if (enemy == e) { continue; }
					for (Fleet fl : enemy.getFleets()) {
						if (fl.destination == f.location) {
							beingInvaded = true;
							break;
						}
					}
				}
			}

			if (!beingInvaded) {
				for (City c : e.cities) {
					if (!f.canTravelTo(c, m, e)) { continue; }
					for (Empire e2 : m.empires) {
						if (e2 == e) { continue; }
						for (Fleet f2 : e2.getFleets()) {
							// Rushes to an own city when an enemy fleet at least as valuable as
							// its defence is heading there and this fleet arrives first. Example:
							// 300 remaining at speed 10 is 30 for the enemy, against 200 at speed
							// 10, or 20, for us. It does not rush while already bound for a
							// location that enemy defends.
							if ((f2.destination == c) && (getValue(f2) >= getValue(c, m))) {
								double f2RemainingProgress = f2.transitDistance() - f2.progress;
								double f2RemainingTime = f2RemainingProgress / f2.speed();
								double fDistance = f.distanceTo(c, m);
								double fTravelTime = fDistance / f.speed();
								if (((f.destination == null) || (m.defender(f.destination) != e2)) && (fTravelTime < f2RemainingTime)) {
									if (f.destination != c) {
										f.travelTo(c, m);
									}
									// Returns even when already heading there, so no attack or
									// merge is considered while a defence is under way.
									return false;
								}
							}
						}
					}
				}
			}

			// Attack, merge and split planning need money above zero.
			if (e.getMoney() == 0) {
				return false;
			}

			// If being reinforced, do nothing.
			boolean beingReinforced = false;
			if (f.location != null) {
				for (Fleet f2 : e.getFleets()) {
					if (f != f2 && f2.destination == f.location) {
						beingReinforced = true;
						break;
					}
				}
			}

			// Find our destination.
			if (!beingReinforced && !beingInvaded && f.location != null && !f.location.getDefences().isEmpty() && !(f.location instanceof MonsterNest) && e.warConsiderDelay <= 0) {
				int attackValue = getValue(f);
				double bestDist = 0;
				MapLocation best = null;
				boolean bestIsPlayerControlledCity = false;
				for (MapLocation loc : targets) {
					if (loc instanceof City) {
						Spy spy = e.getSpyFor((City) loc);
						// A city target needs an infiltrated spy first; nests need none.
						if ((spy == null) || spy.infiltrationTimeout > 0) {
							continue;
						}
					}
					int defenceValue = getValue(loc, m);
					if ((loc instanceof City) && !loc.constructing.isEmpty()) {
						// Adds the completed share of the city's current construction: cost times
						// progress / (time cost + 1), at 60% for buildings. Example: cost 1000,
						// progress 50 and time cost 99 add 500, or 300 for a building.
						defenceValue += (int) (loc.constructing.get(0).cost
								* (loc.constructionProgress) / (((City) loc).constructionTimeCost() + 1)
								* (loc.constructing.get(0).ship.type == ShipType.BUILDING ? 0.6 : 1.0));
					}
					// Example: attack value 2000 at aggressiveness 0.8 accepts defence values up
					// to 1600.
					if (defenceValue > attackValue * getAggressivenessFor(e, loc)) {
						continue;
					}
					boolean playerControlledCity = (loc instanceof City) && w.map.owner((City) loc).playerControlled;
					if (w.isMultiplayer() && playerControlledCity) {
						double ratio = attackValue * 1.0 / defenceValue;
						// Humans in multiplayer get a cooldown of interval + interval / ratio, so
						// interval 600 and ratio 2 give 900. Stronger attackers wait less.
						int waitTime = m.difficulty.playerAttackInterval + ((int) ((double) m.difficulty.playerAttackInterval / ratio));
						if (w.map.timeSinceAIAttackVsHuman < waitTime) {
							continue;
						}
					}
					double d = (loc.x - f.realX(m)) * (loc.x - f.realX(m)) + (loc.y - f.realY(m)) * (loc.y - f.realY(m));
					if (best == null || d < bestDist) {
						best = loc;
						bestDist = d;
						bestIsPlayerControlledCity = playerControlledCity;
					}
				}
				// Only the single nearest qualifying target is checked for reachability; if it is
				// unreachable, no attack starts this pass.
				if (best != null && f.canTravelTo(best, m, e)) {
					if (bestIsPlayerControlledCity) {
						w.map.timeSinceAIAttackVsHuman = 0;
						System.out.println("invading player, attack " + attackValue + " vs " + getValue(best, m) + " agg " + getAggressivenessFor(e, best));
					}
					f.travelTo(best, m);
					// The next attack check is delayed by a random value from a quarter of
					// attackInterval to about the full interval: interval 400 gives 100 + [0,
					// 300].
					e.warConsiderDelay = (m.difficulty.attackInterval / 4) + m.r.nextInt((m.difficulty.attackInterval * 3) / 4 + 1);
					return false;
				}
				// No target; maybe we are too small to attack. Or maybe we should reorganise?
				Fleet mergeTarget = null;
				int closest = 0;
				for (Fleet cand : e.getFleets()) {
					// Merges with the nearest other stationary fleet the fleet can reach, provided
					// the combined ship count stays at 16 or fewer. f.location is non-null here
					// because the enclosing condition requires it.
					if (cand.actives.size() + cand.reserve.size() + f.actives.size() + f.reserve.size() > 16) { continue; }
					if (cand.location == null || cand == f) { continue; }
					int dist = (f.location.x - cand.location.x) * (f.location.x - cand.location.x) + (f.location.y - cand.location.y) * (f.location.y - cand.location.y);
					if (mergeTarget == null || dist < closest) {
						if (f.canTravelTo(cand.location, m, e)) {
							mergeTarget = cand;
							closest = dist;
						}
					}
				}
				if (mergeTarget != null) {
					// Merge!
					f.travelTo(mergeTarget.location, m);
					return false;
				}
				ArrayList<Airship> airships = new ArrayList();
				attackValue = 0;
				for (Airship ship : f.actives) {
					if (ship.type == ShipType.AIRSHIP) {
						airships.add(ship);
						attackValue += ship.getCost();
					}
				}
				for (Airship ship : f.reserve) {
					if (ship.type == ShipType.AIRSHIP) {
						airships.add(ship);
						attackValue += ship.getCost();
					}
				}
				// A split needs some airships and some non-airships in the fleet.
				if (attackValue == 0 || airships.size() == f.actives.size() + f.reserve.size()) {
					// Splitting off all or no airships doesn't make sense.
					return false;
				}
				bestDist = 0;
				best = null;
				for (MapLocation loc : targets) {
					if (loc instanceof City) {
						Spy spy = e.getSpyFor((City) loc);
						if ((spy == null) || spy.infiltrationTimeout > 0) {
							continue;
						}
					}
					int defenceValue = getValue(loc, m);
					if (!loc.constructing.isEmpty()) {
						// Unlike the attack check above, the split check adds the full cost of the
						// city's first construction, not just its completed share.
						defenceValue += loc.constructing.get(0).cost * (loc.constructing.get(0).ship.type == ShipType.BUILDING? 0.6 : 1.0);
					}
					if (defenceValue > attackValue * getAggressivenessFor(e, loc)) {
						continue;
					}
					double d = (loc.x - f.realX(m)) * (loc.x - f.realX(m)) + (loc.y - f.realY(m)) * (loc.y - f.realY(m));
					if (best == null || d < bestDist) {
						best = loc;
						bestDist = d;
					}
				}
				if (best != null) {
					// f loses the airships, and f2's lists are narrowed to them before f2 sets
					// off.
					Fleet f2 = new Fleet(f, m);
					e.getFleets().add(f2);
					f.actives.removeAll(airships);
					f.reserve.removeAll(airships);
					f2.actives.retainAll(airships);
					f2.reserve.retainAll(airships);
					f2.travelTo(best, m);
					return false;
				}
			}

			// At a monster nest with nothing else to do, head for the nearest home city.
			if (f.location != null && f.location instanceof MonsterNest) {
				// Run home.
				City best = null;
				double bestDist = 0;
				for (City c : e.cities) {
					// Fleets that cannot fly consider only cities connected to the nest.
					if (!f.canFly() && !m.connected(f.location, c)) { continue; }
					double d = (c.x - f.realX(m)) * (c.x - f.realX(m)) + (c.y - f.realY(m)) * (c.y - f.realY(m));
					if (best == null || d < bestDist) {
						best = c;
						bestDist = d;
					}
				}
				if (best != null) {
					System.out.println("Going home post-monstering.");
					f.travelTo(best, m);
					return false;
				}
			}
		}
		return false;
	}

	private static boolean canUpgrade(Airship s, Empire e) {
		return upgradeTarget(s, e) != null;
	}

	/**
	 * Returns the first cached design, in list order, that sits later than s in any upgrade
	 * sequence containing s's design name and whose refit cost from s is affordable. It may skip
	 * several steps of a sequence. The cached design itself is returned, and callers clone it.
	 */
	private static Airship upgradeTarget(Airship s, Empire e) {
		if (s.designName == null) { return null; }
		updateDesigns(e);
		ArrayList<ArrayList<String>> seqs = null;
		ArrayList<Airship> designs = null;
		switch (s.type) {
			case AIRSHIP:
				seqs = e.constructionStrategy.shipUpgradeSequences;
				designs = e.aiAvailableShips;
				break;
			case LANDSHIP:
				seqs = e.constructionStrategy.landshipUpgradeSequences;
				designs = e.aiAvailableLandships;
				break;
			case BUILDING:
				seqs = e.constructionStrategy.buildingUpgradeSequences;
				designs = e.aiAvailableBuildings;
				break;
		}
		if (seqs == null || designs == null) { return null; }
		for (ArrayList<String> seq : seqs) {
			// Design names missing from the sequence also give -1, which is never greater than a
			// found index.
			int currentIndex = seq.indexOf(s.designName);
			if (currentIndex == -1) {
				continue;
			}
			for (Airship design : designs) {
				if (seq.indexOf(design.designName) > currentIndex) {
					if (design.getRefitCostFrom(s) <= e.getMoney()) {
						return design;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Moves the ship out of the fleet into the city's queue as a REFIT entry, charged at the refit
	 * cost. The new ship keeps the old name and gets the old network id with "_u" appended.
	 */
	private static void upgrade(Airship toUpgrade, Fleet f, City c, Empire e) {
		Airship ship = upgradeTarget(toUpgrade, e).clone();
		f.actives.remove(toUpgrade);
		f.reserve.remove(toUpgrade);
		int cost = ship.getRefitCostFrom(toUpgrade);
		e.setMoney(e.getMoney() - cost);
		ship.setName(toUpgrade.getName());
		ship.updateOriginalDesign();
		ship.networkID = toUpgrade.networkID + "_u";
		ship.setBaseBonuses(e.bonuses);

		c.constructing.add(new MapLocation.ConstructionEntry(ship, toUpgrade, cost, MapLocation.ConstructionEntry.Type.REFIT, c.constructionEntryIDCounter++));
	}

	/**
	 * Queues the original design as a REPAIR entry charged at the refit cost from the damaged
	 * ship. It keeps the same network id and bumps the version by one.
	 */
	private static void repair(Airship toRepair, Fleet f, City c, Empire e) {
		f.actives.remove(toRepair);
		f.reserve.remove(toRepair);
		int cost = toRepair.getOriginalDesign().getRefitCostFrom(toRepair);
		e.setMoney(e.getMoney() - cost);
		Airship ship = toRepair.getOriginalDesign();
		ship.updateOriginalDesign();
		ship.networkID = toRepair.networkID;
		ship.version = toRepair.version + 1;

		c.constructing.add(new MapLocation.ConstructionEntry(ship, toRepair, cost, MapLocation.ConstructionEntry.Type.REPAIR, c.constructionEntryIDCounter++));
	}

	/**
	 * The old building is removed before positioning so it does not block its own slot, and it is
	 * restored if no slot is found. positionDefense may already have charged landscaping by the
	 * time the refit cost is deducted.
	 */
	public static void upgradeBuilding(Airship toUpgrade, City c, Empire e, WorldMap wm) {
		Airship building = upgradeTarget(toUpgrade, e).clone();
		c.removeDefence(toUpgrade);
		if (!positionDefense(building, c, e, wm)) {
			c.addDefence(toUpgrade);
			return;
		}
		int cost = building.getRefitCostFrom(toUpgrade);
		e.setMoney(e.getMoney() - cost);
		building.setName(toUpgrade.getName());
		building.updateOriginalDesign();
		building.networkID = toUpgrade.networkID + "_u";
		building.setBaseBonuses(e.bonuses);

		c.constructing.add(new MapLocation.ConstructionEntry(building, toUpgrade, cost, MapLocation.ConstructionEntry.Type.REFIT, c.constructionEntryIDCounter++));
	}

	public static void repairBuilding(Airship toRepair, City c, Empire e, WorldMap wm) {
		Airship building = toRepair.getOriginalDesign();
		c.removeDefence(toRepair);
		if (!positionDefense(building, c, e, wm)) {
			c.addDefence(toRepair);
			return;
		}
		int cost = building.getRefitCostFrom(toRepair);
		e.setMoney(e.getMoney() - cost);
		building.updateOriginalDesign();
		building.networkID = toRepair.networkID;
		building.version = toRepair.version + 1;

		c.constructing.add(new MapLocation.ConstructionEntry(building, toRepair, cost, MapLocation.ConstructionEntry.Type.REPAIR, c.constructionEntryIDCounter++));
	}

	/**
	 * Towns never get a guaranteed ship. Ship and building costs are deducted only after every
	 * city is set up, so each city's budget share comes from the same starting money, less any
	 * landscaping positionDefense already charged.
	 */
	public static void setup(WorldMap m, Empire e, Random r, boolean guaranteeShip) {
		int cost = 0;
		for (City c : e.cities) {
			cost += setup(m, e, c, r, guaranteeShip && !c.isTown, false);
		}
		e.setMoney(e.getMoney() - cost);
	}

	private static class MostExpensiveCmp implements Comparator<Airship> {
		public strictfp int compare(Airship o1, Airship o2) {
			return o2.getCost() - o1.getCost();
		}
	}

	private static class LeastExpensiveCmp implements Comparator<Airship> {
		public strictfp int compare(Airship o1, Airship o2) {
			return o1.getCost() - o2.getCost();
		}
	}

	/**
	 * Budget share weights towns 1 and cities 5: money 1100 with 1 town and 2 cities gives 1100 /
	 * 11 * 5 = 500 for a city. The maintenance share weights the city by 4 instead: income 330
	 * gives 330 * 4 / 11 / 3 = 40.
	 */
	static int setup(WorldMap m, Empire e, City c, Random r, boolean guaranteeShip, boolean addMoreShips) {
		updateDesigns(e);
		int numCities = 0;
		int numTowns = 0;
		int income = 0;
		for (City c2 : e.cities) {
			if (c2.isTown) { numTowns++; } else { numCities++; }
			income += c2.income;
		}
		int budget = (e.getMoney() / (numTowns + numCities * 5)) * (c.isTown ? 1 : 5);
		// A third of this city's share of income is how much can go into maintenance.
		int incomeBudget = (((income * (c.isTown ? 1 : 4)) / (numTowns + numCities * 5))) / 3;
		int totalCost = 0;
		ArrayList<Airship> as;

		// The first ship
		if (e.landshipFocus) {
			as = filterBuildings(e.aiAvailableLandships, budget, 10000, false);
			if (as.isEmpty()) {
				as = filterBuildings(e.aiAvailableShips, budget, 10000, false);
			}
		} else {
			as = filterBuildings(e.aiAvailableShips, budget, 10000, false);
		}
		if (guaranteeShip && !as.isEmpty()) {
			Airship def = null;
			// Picks randomly between the two most expensive affordable designs, dropping any
			// design whose clone or repair throws and trying again.
			while (def == null && !as.isEmpty()) {
				Collections.sort(as, new MostExpensiveCmp());
				Collections.shuffle(as.subList(0, StrictMath.min(as.size(), 2)), r);
				try {
					def = as.get(0).clone();
					def.repair();
				} catch (Exception ex) {
					// Skip designs that can't be cloned or repaired.
					as.remove(0);
					def = null;
				}
			}
			if (def != null) {
				def.setFlipped(true, null);
				def.setName(Airship.getRandomName(ShipType.AIRSHIP, m.lang, m.r));
				def.networkID = e.getNextShipID();
				def.setBaseBonuses(e.bonuses);
				def.repair();
				def.updateOriginalDesign();
				e.addShipAt(def, c, m);
				budget -= def.getCost();
				totalCost += def.getCost();
				def.initWheelsLegsAndTentacles(c.ground, c.floaters, c.shipList(m));
			}
		}

		boolean buildingPlaced = false;

		// More buildings
		for (int i = 0; i < 100; i++) {
			// Up to 100 attempts, which also counts failed clones and placements. Once a building
			// is placed, running out of affordable ones ends setup. Before that, the maintenance
			// limit is lifted, and then every building is tried from the cheapest up.
			ArrayList<Airship> bs = filterBuildings(e.aiAvailableBuildings, budget, incomeBudget, false);
			if (bs.isEmpty()) {
				if (buildingPlaced) {
					return totalCost;
				} else {
					// Out of budget for buildings! Nevertheless, if no building is present, we have to try position even the most expensive ones.
					bs = filterBuildings(e.aiAvailableBuildings, budget, 10000, false);
					if (bs.isEmpty()) {
						bs.addAll(e.aiAvailableBuildings);
						Collections.sort(bs, new LeastExpensiveCmp());
					}
					if (bs.isEmpty()) {
						return totalCost;
					}
				}
			} else {
				Collections.sort(bs, new MostExpensiveCmp());
				Collections.shuffle(bs.subList(0, StrictMath.min(bs.size(), 2)), r);
			}
			Airship def;
			try {
				def = bs.get(0).clone();
				def.repair();
			} catch (Exception ex) {
				// Skip designs that can't be cloned or repaired.
				continue;
			}
			def.setName(AGame.getBuildingName(m.lang, m.r));
			def.networkID = e.getNextShipID();
			def.setBaseBonuses(e.bonuses);
			def.repair();
			def.updateOriginalDesign();
			if (positionDefense(def, c, e, m)) {
				c.addDefence(def);
				budget -= def.getCost();
				totalCost += def.getCost();
				buildingPlaced = true;
				// With addMoreShips, each placed building is followed by one ship chosen from the
				// remaining budget.
				if (addMoreShips) {
					as = filterBuildings(e.aiAvailableShips, budget, 10000, false);
					if (as.isEmpty()) {
						return totalCost;
					}
					Collections.sort(as, new MostExpensiveCmp());
					Collections.shuffle(as.subList(0, StrictMath.min(as.size(), 2)), r);
					try {
						def = as.get(0).clone();
						def.setBaseBonuses(e.bonuses);
						def.repair();
					} catch (Exception ex) {
						// Skip designs that can't be cloned or repaired.
						continue;
					}
					def.setFlipped(true, null);
					def.setName(Airship.getRandomName(ShipType.AIRSHIP, m.lang, m.r));
					def.networkID = e.getNextShipID();
					def.setBaseBonuses(e.bonuses);
					def.repair();
					def.updateOriginalDesign();
					e.addShipAt(def, c, m);
					def.initWheelsLegsAndTentacles(c.ground, c.floaters, c.shipList(m));
					budget -= def.getCost();
					totalCost += def.getCost();
				}
			}
		}
		return totalCost;
	}

	/**
	 * Scans from the right edge leftward in steps of 32 down to x 112. Width 10 starts at 2800 -
	 * 160 - 64 = 2576. The first spot that places, has affordable landscaping, and is accepted by
	 * the city is used: the building is moved there, its version bumped, the landscaping charged,
	 * and the ground reshaped.
	 */
	static boolean positionDefense(Airship building, City c, Empire e, WorldMap wm) {
		if (building.type != ShipType.BUILDING) {
			AirshipGame.instance.reportError("Nonbuilding defense positioning.", null, building.getName(), false, true);
			return false;
		}
		int endX = 112;
		for (int x = 2800 - (building.getWidth() * 16) - 64; x >= endX; x -= 32) {
			int y = c.ground.getVerticalPosition(building, x, building.flipped, false);
			PlaceShipTool.Placement pl = PlaceShipTool.getPlacement(building, x, y, building.flipped, c.ground, new ShipArrayList(c.getDefences()), false, 1);
			if (pl.succeeded && e.getMoney() >= pl.landscapeCost
					&& c.canPlace(
						building, x, (int) pl.y, 32, wm.getGarrison(c),
						pl.landscapeTarget
					)
			) {
				// A negative landscape height aborts the whole search, not just this position.
				if (pl.landscapeGY < 0) {
					AirshipGame.instance.reportError("Bad landscape gy = " + pl.landscapeGY, null, building.getName(), false, true);
					return false;
				}
				building.setX(x);
				building.setY(pl.y);
				building.version++;
				e.setMoney(e.getMoney() - pl.landscapeCost);
				c.ground.doLandscapingForBuilding(building, pl.x, pl.landscapeGY, pl.flipped);
				c.landscapeVersion++;

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Runs the same search as positionDefense without moving the building, charging or
	 * landscaping, so with unchanged state the two give the same answer.
	 */
	static boolean canPositionDefense(Airship building, City c, Empire e, WorldMap wm) {
		if (building.type != ShipType.BUILDING) {
			AirshipGame.instance.reportError("Nonbuilding defense positioning.", null, building.getName(), false, true);
			return false;
		}
		int endX = 112;
		for (int x = 2800 - (building.getWidth() * 16) - 64; x >= endX; x -= 32) {
			int y = c.ground.getVerticalPosition(building, x, building.flipped, false);
			PlaceShipTool.Placement pl = PlaceShipTool.getPlacement(building, x, y, building.flipped, c.ground, new ShipArrayList(c.getDefences()), false, 1);
			if (pl.succeeded && e.getMoney() >= pl.landscapeCost
					&& c.canPlace(
						building, x, (int) pl.y, 32, wm.getGarrison(c),
						pl.landscapeTarget
					)
			) {
				if (pl.landscapeGY < 0) {
					AirshipGame.instance.reportError("Bad landscape gy = " + pl.landscapeGY, null, building.getName(), false, true);
					return false;
				}

				return true;
			}
		}

		return false;
	}
}

/*
 * Runs a computer-controlled empire in the campaign. Each tick call does light housekeeping, and
 * once enough time has built up it runs a full planning round. A round refreshes the cached best
 * designs and the research choice, picks target locations, and keeps spies only on target cities.
 * It then plans and starts construction in each owned city, scraps a ship when broke, moves each
 * fleet to flee, defend, attack, merge or go home, and tries spy actions on the targets.
 * Aggressiveness per location, stored on the empire, ties these together: failed or aborted
 * attacks lower it, and every tick pulls it back toward the empire's base value.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public strictfp class StrategicAI {
 public static final int NUM_TARGETS = 5;

 /**
  * Returns a new list of the designs whose cost lies in the inclusive range minCost to budget and
  * whose maintenance is at most maintenanceBudget, keeping input order. Bonus constructions are
  * dropped unless allowed. Callers widen the range to 0 to 100000 as a fallback and pass 10000 as
  * a loose maintenance limit. An empty input gives an empty list.
  */
 public static ArrayList<Airship> inBudget(
   ArrayList<Airship> ships,
   int minCost,
   int budget,
   int maintenanceBudget,
   boolean allowBonusConstructions) {
  ArrayList<Airship> av = new ArrayList<Airship>();
  for (Airship a : ships) {
   if (!allowBonusConstructions && a.isBonusConstruction) {
    continue;
   }
   int cost = a.getCost();
   if (cost < minCost || cost > budget || a.maintenanceCost() > maintenanceBudget) {
    continue;
   }
   av.add(a);
  }
  return av;
 }

 /**
  * Starts from 0, so an empty list yields 0, and the result is never below 0.
  */
 public static int mostExpensiveShip(ArrayList<Airship> ships) {
  int c = 0;
  for (int i = 0; i < ships.size(); i++) {
   c = StrictMath.max(c, ships.get(i).getCost());
  }
  return c;
 }

 /**
  * Lowers the empire's willingness to attack loc after a lost fight: the new value is 40% of the
  * smaller of the stored aggressiveness and the observed defender/attacker ratio. Example: stored
  * 1.5, defender 300 against attacker 200 gives ratio 1.5, so 0.4 * 1.5 = 0.6. A null loc is only
  * reported and changes nothing.
  */
 public static void attackFailed(Empire e, MapLocation loc, int attackerValue, int defenderValue) {
  if (loc == null) {
   AirshipGame.report("attackFailed with null loc");
   return;
  }
  // Multiplying by 1.0 makes this floating-point division, so an attackerValue of 0 with a
  // positive defenderValue gives Infinity, and min then keeps the stored aggressiveness.
  double actualAggression = defenderValue*1.0/attackerValue;
  double newAggressiveness = 0.4 * StrictMath.min(getAggressivenessFor(e, loc), actualAggression);
  e.locAggressiveness.put(loc, newAggressiveness);
 }

 /**
  * Puts cities with a higher shipyardLevel first and, on equal levels, cities with more defences
  * first. tick uses this order, so those cities get the first chance to spend the shared money.
  */
 private static class CitySorter implements Comparator<City> {
  public strictfp int compare(City t, City t1) {
   if (t.shipyardLevel == t1.shipyardLevel) {
    return t1.getDefences().size() - t.getDefences().size();
   } else {
    return t1.shipyardLevel - t.shipyardLevel;
   }
  }
 }
 
 /**
  * Keeps the current research while it is non-null. If getScienceOption returns null, research
  * stays null and the next planning round tries again.
  */
 public static void doScience(WorldMap m, Empire e) {
  if (e.research != null) {
   return;
  }
  e.research = getScienceOption(e, e.constructionStrategy.techs);
 }

 /**
  * Goes through the strategy's wanted techs in order, skipping owned ones, and walks each one's
  * dependency tree. It returns the lowest-tier choice in that tree that the empire lacks and can
  * research now. A dependency counts as met when any of its choices is owned; otherwise its first
  * choice is queued for the walk. If no choice in a tree is available, it moves to the next wanted
  * tech. It returns null when every wanted tech is owned or blocked.
  */
 public static Tech.Choice getScienceOption(Empire e, ArrayList<Tech.Choice> targetTechs) {
  ArrayList<Tech.Choice> targetTree = new ArrayList<Tech.Choice>();
  for (int tti = 0, ttsz = targetTechs.size(); tti < ttsz; tti++) {
   if (e.techs.contains(targetTechs.get(tti))) {
    continue;
   }
   // The tree list is reused for each wanted tech, so clearing it keeps earlier trees out of this
   // search.
   targetTree.clear();
   targetTree.add(targetTechs.get(tti));
   Tech.Choice target = null;
   // The size is read on every pass, so dependencies appended inside the loop are visited too,
   // breadth-first.
   for (int i = 0; i < targetTree.size(); i++) {
    Tech.Choice c = targetTree.get(i);
    if (!e.techs.contains(c) && c.tech.available(e)) {
     // The strict comparison means that, among choices of equal tier, the first one found is kept.
     if (target == null || target.tech.tier > c.tech.tier) {
      target = c;
     }
    }
    
    for (int di = 0, dsz = c.tech.dependencies.size(); di < dsz; di++) {
     Tech dep = c.tech.dependencies.get(di);
     boolean containsAnyChoice = false;
     for (int ci = 0, csz = dep.choices.size(); ci < csz; ci++) {
      Tech.Choice dc = dep.choices.get(ci);
      if (e.techs.contains(dc)) {
       containsAnyChoice = true;
      }
     }
     if (!containsAnyChoice) {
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
  * Rebuilds the cached best building, airship and landship design lists whenever the empire's
  * bonus set differs from the set stored with that list. When any list changes, it recomputes the
  * highest construction cost, which caps costBase in tick. tick, upgradeTarget and setup call this
  * first so their design lists match the current bonuses.
  */
 private static void updateDesigns(Empire e) {
  boolean updateExpensiveness = false;
  BonusSet bonuses = e.bonuses();
  if (e.aiAvailableBuildingsBonuses == null || !e.aiAvailableBuildingsBonuses.equals(bonuses)) {
   e.aiAvailableBuildingsBonuses = bonuses;
   e.aiAvailableBuildings = e.constructionStrategy.getBestAvailableDesignTier(ShipType.BUILDING, bonuses);
   updateExpensiveness = true;
  }
  
  if (e.aiAvailableShipsBonuses == null || !e.aiAvailableShipsBonuses.equals(bonuses)) {
   e.aiAvailableShipsBonuses = bonuses;
   e.aiAvailableShips = e.constructionStrategy.getBestAvailableDesignTier(ShipType.AIRSHIP, bonuses);
   updateExpensiveness = true;
  }
  
  if (e.aiAvailableLandships == null || !e.aiAvailableLandshipsBonuses.equals(bonuses)) {
   e.aiAvailableLandshipsBonuses = bonuses;
   e.aiAvailableLandships = e.constructionStrategy.getBestAvailableDesignTier(ShipType.LANDSHIP, bonuses);
   updateExpensiveness = true;
  }
  
  if (updateExpensiveness) {
   // Takes the highest cost across all three lists; an empty list counts as 0.
   e.aiMostExpensiveConstructionCost = StrictMath.max(
     mostExpensiveShip(e.aiAvailableBuildings),
     StrictMath.max(
         mostExpensiveShip(e.aiAvailableShips),
         mostExpensiveShip(e.aiAvailableLandships)
         )
         );
  }
 }
 
 /**
  * smartMs is added to an accumulator. Calls that do not complete a 16 ms step only copy takeover
  * methods and pick flee destinations. A full round follows a fixed order: designs and research
  * are updated and road distances to the enemy are computed before cities read them. Targets are
  * chosen before spies, city construction and fleet moves use them.
  */
 public static void tick(CampaignWorld w, WorldMap m, Empire e, int smartMs) {
  // Every call, planning or not, moves each stored aggressiveness 0.005% back toward the base.
  // Example: base 1.0 and stored 0.5 give 1.0 + (0.5 - 1.0) * 0.99995 = 0.500025.
  for (Map.Entry<MapLocation, Double> entry : e.locAggressiveness.entrySet()) {
   entry.setValue(e.aggressiveness + (entry.getValue() - e.aggressiveness) * 0.99995);
  }

  e.messages.clear();
  
  // The loop drains whole 16 ms steps but runs only one round. Example: an accumulator of 0 plus
  // 40 ms leaves 8 ms, and one round runs.
  e.smartAccum += smartMs;
  boolean smart = false;
  while (e.smartAccum >= 16) {
   e.smartAccum -= 16;
   smart = true;
  }

  // Between rounds, a fleet with no reachable own city to flee to is removed and its destruction
  // is broadcast.
  if (!smart) {
   for (City c : e.cities) {
    simpleTick(e, c);
   }
   for (int fi = 0, fsz = e.getFleets().size(); fi < fsz; fi++) {
    Fleet f = e.getFleets().get(fi);
    if (simpleTick(w, m, e, f)) {
     e.getFleets().remove(fi);
     // After removing index fi, the next fleet shifts into fi, so fi and fsz both drop by one to
     // visit it without running past the end.
     fi--;
     fsz--;
     f.broadcastDestroyed(m);
    }
   }
   return;
  }
  
  updateDesigns(e);

  doScience(m, e);
  
  m.calcRoadDistancesToEnemy(e);

  ArrayList<MapLocation> targets = targets(w, m, e);

  // Cities are visited in an order shuffled with the map's Random. Each foreign target city gets a
  // spy if it lacks one, and spies on foreign cities that are no longer targets are dropped. Owned
  // cities are skipped.
  ArrayList<City> allCities = new ArrayList<City>(m.cities());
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

  // Sets the maintenance budget for one city's defences. It starts from the income balance outside
  // construction, subtracts the upkeep of each defended town's first defence, and divides by twice
  // the count of non-town cities plus one. Example: balance 100, one town defence with upkeep 10
  // and two cities give (100 - 10) / 5 = 18. The +1 keeps the divisor at least 1 when there are
  // only towns.
  ArrayList<City> myCities = new ArrayList<City>(e.cities);
  Collections.sort(myCities, new CitySorter());
  int nonConstructionIncomeBalance = e.nonConstructionIncomeBalance(m);
  int perCityDefenceMaintenanceBudget = nonConstructionIncomeBalance;
  int numCities = 0;
  boolean hasUndefendedCities = false;
  for (City c : myCities) {
   // A city counts as undefended only if it has neither defences nor anything under construction.
   hasUndefendedCities |= (c.getDefences().isEmpty() && c.constructing.isEmpty());
   if (c.isTown) {
    if (!c.getDefences().isEmpty()) {
     perCityDefenceMaintenanceBudget -= c.getDefences().get(0).maintenanceCost();
    }
    continue;
   }
   numCities++;
  }
  perCityDefenceMaintenanceBudget /= numCities * 2 + 1;
  

  // costBase starts at 500, adds the full cost of every fleet ship and half the cost of each city
  // defence, is halved, then is capped at the priciest available design plus 100. Example: fleets
  // 1000 and defences 400 give (500 + 1000 + 200) / 2 = 850. It sets each city's construction
  // price window and the fleet scrap threshold.
  int costBase = 500;
  for (Fleet f : e.getFleets()) {
   for (Airship s : f.actives) {
    costBase += s.getCost();
   }
   for (Airship s : f.reserve) {
    costBase += s.getCost();
   }
  }
  for (City c : e.cities) {
   for (Airship b : c.getDefences()) {
    costBase += b.getCost() / 2;
   }
  }
  costBase /= 2;
  costBase = StrictMath.min(costBase, e.aiMostExpensiveConstructionCost + 100);

  // Cities run in CitySorter order, and each may spend e.money, so earlier cities have the first
  // claim on funds.
  int incomeBalance = e.incomeBalance(m);
  for (City c : myCities) {
   tick(w, m, e, c, hasUndefendedCities, costBase, incomeBalance, perCityDefenceMaintenanceBudget);
  }

  int fsz = e.getFleets().size();
  // When money is zero and income is not positive, at most one ship is scrapped. It is the
  // cheapest ship of the first fleet, in list order, that has a ship and is parked in an own city.
  // The refund is an eighth of its cost. A fleet left empty is removed and broadcast as destroyed.
  if (e.money == 0 && incomeBalance <= 0) {
   boolean scrapped = false;
   for (int fi = 0; fi < fsz; fi++) {
    Fleet f = e.getFleets().get(fi);
    if (f.location == null || !(f.location instanceof City) || !e.cities.contains(f.location)) {
     continue;
    }

    Airship toScrap = null;
    for (Airship s : f.actives) {
     // With >=, a later ship of equal cost never replaces the current pick, so the first cheapest
     // ship wins.
     if (toScrap != null && s.getCost() >= toScrap.getCost()) {
      continue;
     }
     toScrap = s;
    }
    for (Airship s : f.reserve) {
     if (toScrap != null && s.getCost() >= toScrap.getCost()) {
      continue;
     }
     toScrap = s;
    }
    if (toScrap != null) {
     f.actives.remove(toScrap);
     f.reserve.remove(toScrap);
     // Integer division: a ship costing 100 refunds 12.
     e.money += toScrap.getCost() / 8;
     if (f.actives.isEmpty() && f.reserve.isEmpty()) {
      e.getFleets().remove(fi);
      f.broadcastDestroyed(m);
     }
     scrapped = true;
     break;
    }
   }
  }

  // fsz is read again because scrapping may have removed a fleet. Fleets split off during this
  // loop are appended past fsz and are not ticked until the next round.
  fsz = e.getFleets().size();
  for (int fi = 0; fi < fsz; fi++) {
   Fleet f = e.getFleets().get(fi);
   if (tick(w, m, e, f, targets, costBase)) {
    e.getFleets().remove(fi);
    fi--;
    fsz--;
    f.broadcastDestroyed(m);
   }
  }
  
  // Espionage is tried only on targets that are cities; monster nests are skipped.
  for (MapLocation loc : targets) {
   if (loc instanceof City) {
    espionage(w, m, e, (City) loc);
   }
  }
 }
 
 /**
  * Performs at most one spy action on the target per call. It needs money, a ready spy, and an
  * owner not spied on for at least 120000 time units. Actions are tried in order: inciting a
  * revolt, destroying a defence, sabotaging production. Each action resets the owner's timer to 0,
  * which blocks spying on all of that owner's cities until the timer passes 120000 again.
  */
 static void espionage(CampaignWorld w, WorldMap m, Empire e, City target) {
  if (e.money == 0) {
   return;
  }
  
  if (m.owner(target).timeSinceSpiedUpon < 120000) {
   return;
  }
  
  Spy spy = e.getSpyFor(target);
  if (spy == null || spy.infiltrationTimeout > 0) {
   return;
  }
  
  // Towns are considered for revolt only when their owner holds more than 10 cities. A revolt then
  // also needs a 10% roll, no alert, an affordable cost and a success chance of at least 30.
  if (!target.isTown || m.owner(target).cities.size() > 10) {
   if (m.r.nextDouble() < 0.1 && target.alertAmount <= 0) {
    if (Spy.CitySpyAction.INCITE_REVOLT.available(spy, target, m) &&
      Spy.CitySpyAction.INCITE_REVOLT.cost(spy, e, target, m) <= e.money &&
      Spy.CitySpyAction.INCITE_REVOLT.successChance(spy, e, target, m) >= 30) {
     m.owner(target).timeSinceSpiedUpon = 0;
     doSpyAction(Spy.CitySpyAction.INCITE_REVOLT, spy, w, m, e, target);
     return;
    }
   }
  }
  
  // Destroying defences is tried when one of our fleets is heading for the target, or on a 0.1%
  // roll. Each defence then gets its own 25% roll and needs a success chance above 30.
  boolean invading = false;
  for (Fleet fl : e.getFleets()) {
   if (fl.destination == target) {
    invading = true;
    break;
   }
  }
  if (invading || m.r.nextDouble() < 0.001) {
   for (Airship ship : target.getDefences()) {
    if (m.r.nextDouble() < 0.25 &&
      Spy.ShipSpyAction.DESTROY.available(ship, spy, target, m) &&
      Spy.ShipSpyAction.DESTROY.cost(ship, spy, e, target, m) <= e.money &&
      Spy.ShipSpyAction.DESTROY.successChance(ship, spy, e, target, m) > 30) {
     m.owner(target).timeSinceSpiedUpon = 0;
     doSpyAction(Spy.ShipSpyAction.DESTROY, ship, spy, w, m, e, target);
     return;
    }
   }
  }
  
  // Sabotage needs a 0.1% roll, no alert, an affordable action and more than 100 construction
  // progress in the target.
  if (m.r.nextDouble() < 0.001 && target.alertAmount <= 0 &&
   Spy.CitySpyAction.SABOTAGE_PRODUCTION.available(spy, target, m) &&
   Spy.CitySpyAction.SABOTAGE_PRODUCTION.cost(spy, e, target, m) <= e.money &&
   target.constructionProgress > 100) {
   m.owner(target).timeSinceSpiedUpon = 0;
   doSpyAction(Spy.CitySpyAction.SABOTAGE_PRODUCTION, spy, w, m, e, target);
   return;
  }
 }
 
 /**
  * Only city spy actions increase spyActionsDone; the ship variant below does not.
  */
 static void doSpyAction(Spy.CitySpyAction a, Spy spy, CampaignWorld w, WorldMap m, Empire e, City target) {
  e.spyActionsDone++;
  m.doCitySpyAction(a, e, target);
 }
 
 static void doSpyAction(Spy.ShipSpyAction a, Airship ship, Spy spy, CampaignWorld w, WorldMap m, Empire e, City target) {
  m.doShipSpyAction2(a, e, target, ship);
 }
 
 /**
  * Counts the bonus constructions the empire has in fleets, city defences and ongoing
  * construction, plus its planned bonus targets minus one. Example: 2 existing and 3 cities with
  * bonus targets give 2 + (3 - 1) = 4. The city tick compares this with the difficulty's
  * maxAIBonusConstructions to decide whether more are allowed.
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
   if (c.constructionTarget != null && c.constructionTarget.isBonusConstruction) {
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
  * Copies the empire-wide takeover method into a city that needs one and clears the flag; the full
  * city tick repeats this first.
  */
 static void simpleTick(Empire e, City c) {
  if (c.takeoverNeeded) {
   c.takeoverMethod = e.takeoverMethod;
   c.takeoverNeeded = false;
  }
 }

 /**
  * Plans construction for one city. It copies the takeover method, then stops if the empire's
  * income is not positive. Otherwise it tries one upgrade or repair, drops or upgrades an
  * unsuitable target, chooses a new target when none remains, and starts building it if
  * affordable. Only the target fields on the city persist between rounds.
  */
 static void tick(CampaignWorld w, WorldMap m, Empire e, City c, boolean hasUndefendedCities, int costBase, int incomeBalance, int perCityDefenceMaintenanceBudget) {
  if (c.takeoverNeeded) {
   c.takeoverMethod = e.takeoverMethod;
   c.takeoverNeeded = false;
  }
  if (incomeBalance <= 0) {
   return;
  }
  
  // Sets the price window for new construction. Example: a city with costBase 2000 gets min(1600,
  // 1000) = 1000 to max(600, 2000) = 2000, and a town gets min(800, 333) = 333 to max(300, 666) =
  // 666.
  int minCost = StrictMath.min(c.isTown ? 800 : 1600, costBase / (c.isTown ? 6:2));
  int maxCost = StrictMath.max(c.isTown ? 300 : 600, costBase / (c.isTown ? 3:1));
  
  
  // A: Upgrades
  if (c.constructing.isEmpty() && e.money > 0) {
   // Only the first upgradable defence is handled. upgradeBuilding queues into constructing, so
   // the repair step below then finds the city busy and skips.
   for (Airship toUpgrade : c.getDefences()) {
    if (canUpgrade(toUpgrade, e)) {
     upgradeBuilding(toUpgrade, c, e, m);
     break;
    }
   }
  }
  
  // R: Repairs
  if (c.constructing.isEmpty() && e.money > 0) {
   // A defence is repaired when its module count differs from its recorded original design and the
   // refit is affordable.
   for (Airship toRepair : c.getDefences()) {
    if (toRepair.getOriginalDesign() != null &&
      toRepair.getOriginalDesign().modules.size() != toRepair.modules.size() &&
      toRepair.getOriginalDesign().getRefitCostFrom(toRepair) <= e.money) {
     repairBuilding(toRepair, c, e, m);
     break;
    }
   }
  }
  
  // Check if existing target is appropriate
  if (c.constructionTarget != null && !c.constructionTargetOutOfCostGamut && (c.constructionTargetCost > maxCost || c.constructionTargetCost < minCost)) {
   c.constructionTarget = null;
  }
  
  // Drop a ship target while the city has no defences, unless a ship was forced
  if (c.constructionTarget != null && !c.constructionTargetForcedToBeShip &&
    c.constructionTarget.type != ShipType.BUILDING && c.getDefences().isEmpty()) {
   c.constructionTarget = null;
  }
  
  // Landships are no use without a road to the enemy
  if (c.constructionTarget != null && c.constructionTarget.type == ShipType.LANDSHIP && c.roadDistanceToEnemy == 10000) {
   c.constructionTarget = null;
  }
  
  // When a later design in the upgrade sequence is affordable, the target becomes a clone of it. A
  // building is swapped only if a spot for it can be found, and it is then positioned, which pays
  // any landscaping cost.
  if (c.constructionTarget != null) {
   Airship newTarget = upgradeTarget(c.constructionTarget, e);
   if (newTarget != null) {
    if (newTarget.type.mobile || canPositionDefense(newTarget, c, e, m)) {
     c.constructionTarget = newTarget.clone();
     if (!newTarget.type.mobile) {
      positionDefense(c.constructionTarget, c, e, m);
     }
    }
   }
  }
  
  // Check if no building needs to be built
  if ((c.isTown) && !c.getDefences().isEmpty()) {
   c.constructionTarget = null;
  } else if (c.constructionTarget == null) {
   c.constructionTargetOutOfCostGamut = false;
   c.constructionTargetForcedToBeShip = false;
   Fleet gar = m.getGarrison(c);
   
   // The per-city budget minus the upkeep of this city's existing defences limits the upkeep of a
   // new building.
   int availableDefencesMaintenanceBudget = perCityDefenceMaintenanceBudget;
   for (Airship s : c.defences) {
    availableDefencesMaintenanceBudget -= s.maintenanceCost();
   }
   
   boolean allowBonusConstructions = numBonusConstructions(e) < w.map.difficulty.maxAIBonusConstructions;
   
   // Decide if we want a building
   boolean doBuilding = c.defences.isEmpty() || (c.defences.size() < 4 && w.map.r.nextInt(3) == 1) || c.isTown;

   boolean constructionTargetOutOfCostGamut = false;
   boolean constructionTargetForcedToBeShip = false;
   if (doBuilding) {
    // Find buildings in our price range.
    ArrayList<Airship> bs = inBudget(e.aiAvailableBuildings, minCost, maxCost, availableDefencesMaintenanceBudget, allowBonusConstructions);
    // If nothing fits the price window, any building from 0 to 100000 is accepted and the target
    // is marked out of the window.
    if (bs.isEmpty()) {
     bs = inBudget(e.aiAvailableBuildings, 0, 100000, availableDefencesMaintenanceBudget, allowBonusConstructions);
     constructionTargetOutOfCostGamut = true;
    }
    if (!bs.isEmpty()) {
     int attempt = 0;
     // Makes up to ten random picks and keeps the first one that can be placed. positionDefense
     // then fixes its position and pays for landscaping, and its bonus lists are set to the
     // empire's current bonuses.
     while (attempt++ < 10) {
      Collections.shuffle(bs, w.map.r);
      Airship b = bs.get(0);
      if (canPositionDefense(b, c, e, m)) {
       c.constructionTarget = b.clone();
       positionDefense(c.constructionTarget, c, e, m);
       c.constructionTarget.constructionBonuses.clear();
       c.constructionTarget.constructionBonuses.addAll(e.bonuses());
       c.constructionTarget.currentBonuses.clear();
       c.constructionTarget.currentBonuses.addAll(e.bonuses());
       c.constructionTargetCost = b.getCost();
       c.constructionTargetOutOfCostGamut = constructionTargetOutOfCostGamut;
       break;
      }
     }
     
     // If no building could be placed, the city builds a ship instead. The ship target is marked
     // as forced, so the rule that drops ship targets in undefended cities leaves it alone.
     if (c.constructionTarget == null) {
      doBuilding = false;
      constructionTargetForcedToBeShip = true;
     }
    } else {
     doBuilding = false;
     constructionTargetForcedToBeShip = true;
    }
   }

   if (!doBuilding) {
    // Landships are left out when there is no road to the enemy or when the garrison already holds
    // a landship in reserve.
    boolean noLandships = c.roadDistanceToEnemy == 10000;
    if (gar != null) {
     for (Airship ship : gar.reserve) {
      if (ship.type == ShipType.LANDSHIP) {
       noLandships = true;
       break;
      }
     }
    }

    // Find ships in our price range.
    ArrayList<Airship> as = inBudget(e.aiAvailableShips, minCost, maxCost, 10000, allowBonusConstructions);
    if (!noLandships) {
     as.addAll(inBudget(e.aiAvailableLandships, minCost, maxCost, 10000, allowBonusConstructions));
    }
    if (as.isEmpty()) {
     as = inBudget(e.aiAvailableShips, 0, 100000, 10000, allowBonusConstructions);
     constructionTargetOutOfCostGamut = true;
     if (!noLandships) {
      as.addAll(inBudget(e.aiAvailableLandships, 0, 100000, 10000, allowBonusConstructions));
     }
    }
    if (!as.isEmpty()) {
     // Chooses a random ship from the shuffled list. It is flipped and fitted to the city's
     // ground, and its cost is stored for the window check in later rounds.
     Collections.shuffle(as, w.map.r);
     c.constructionTarget = as.get(0).clone();
     c.constructionTarget.constructionBonuses.clear();
     c.constructionTarget.constructionBonuses.addAll(e.bonuses());
     c.constructionTarget.currentBonuses.clear();
     c.constructionTarget.currentBonuses.addAll(e.bonuses());
     c.constructionTarget.setFlipped(true, null);
     c.constructionTarget.flipTo = true;
     c.constructionTarget.initWheelsLegsAndTentacles(c.ground, c.floaters, c.shipList(m));
     c.constructionTargetOutOfCostGamut = constructionTargetOutOfCostGamut;
     c.constructionTargetForcedToBeShip = constructionTargetForcedToBeShip;
     c.constructionTargetCost = c.constructionTarget.getCost();
    }
   }
  }

  // Check if we can afford to start construction.
  if (c.constructionTarget != null && c.constructing.isEmpty() &&
    c.constructionTargetCost <= e.money && (!hasUndefendedCities || c.getDefences().isEmpty())) {
   c.constructionTarget.networkID = e.getNextShipID();
   c.constructing.add(new MapLocation.ConstructionEntry(c.constructionTarget, c.constructionTarget.getCost(),
     c.constructionEntryIDCounter++));
   c.constructionTargetOutOfCostGamut = false;
   e.money -= c.constructionTarget.getCost();
   if (c.constructionTarget.type.mobile) {
    c.constructionTarget.setName(AGame.getAIShipName(m.lang, m.r));
   } else {
    c.constructionTarget.setName(AGame.getBuildingName(m.lang, m.r));
   }
   c.constructionTarget.updateOriginalDesign();
   c.constructionTarget.initWheelsLegsAndTentacles(c.ground, c.floaters, c.shipList(m));
   c.constructionTarget = null;
  }
 }
 
 /**
  * Orders locations by squared distance to the empire's first city; it needs the empire to hold at
  * least one city.
  */
 static class DistCmp implements Comparator<MapLocation> {
  public final Empire e;
  public DistCmp(Empire e) { this.e = e; }
  
  public strictfp int distSq(MapLocation c) {
    City c2 = e.cities.get(0);
    return (c.x - c2.x) * (c.x - c2.x) + (c.y - c2.y) * (c.y - c2.y);
  }
  
  public strictfp int compare(MapLocation o1, MapLocation o2) {
   return distSq(o1) - distSq(o2);
  }
 }
 
 /**
  * Collects candidate targets: every foreign city and occupied monster nest linked by land to an
  * owned city, nearest first. The list is then topped up to five with sea-linked cities and then
  * unlinked ones, also nearest first. The result is cached with the city list it was built for and
  * reused while the owned cities match and no cached nest has a null type. Each call returns the
  * list without its most damaged city.
  */
 static ArrayList<MapLocation> targets(CampaignWorld w, WorldMap m, Empire e) {
  // Reuse the cached targets while our cities are unchanged
  if (e.aiTargets != null && e.cities.containsAll(e.citiesForAITargets) && e.citiesForAITargets.containsAll(e.cities)) {
   int tsz = e.aiTargets.size();
   boolean outdated = false;
   for (int ti = 0; ti < tsz; ti++) {
    MapLocation t = e.aiTargets.get(ti);
    if (t instanceof MonsterNest && ((MonsterNest) t).type == null) {
     outdated = true;
    }
   }
   if (!outdated) {
    return withoutMostDamaged(e.aiTargets);
   }
  }
  
  ArrayList<MapLocation> adj = new ArrayList<MapLocation>();
  ArrayList<MapLocation> seaAdj = new ArrayList<MapLocation>();
  ArrayList<MapLocation> nonAdj = new ArrayList<MapLocation>();
  for (City c : m.cities()) {
    if (e.cities.contains(c)) {
     continue;
    }
    // Any connection to an owned city makes a city sea-adjacent, and a land connection overrides
    // that and ends the search.
    ArrayList<MapLocation> l = nonAdj;
    for (City c2 : e.cities) {
     if (m.connected(c, c2)) {
      l = seaAdj;
     }
     if (m.connectedByLand(c, c2)) {
      l = adj;
      break;
     }
    }
    l.add(c);
  }
  // Nests without a type are skipped. Nests are only ever sorted as land-adjacent or non-adjacent,
  // never sea-adjacent.
  for (MonsterNest n : m.nests) {
   if (n.type == null) {
    continue;
   }
   ArrayList<MapLocation> l = nonAdj;
   for (City c2 : e.cities) {
    if (m.connectedByLand(n, c2)) {
     l = adj;
    }
   }
   l.add(n);
  }
  Collections.sort(adj, new DistCmp(e));
  Collections.sort(seaAdj, new DistCmp(e));
  Collections.sort(nonAdj, new DistCmp(e));

  for (MapLocation loc : seaAdj) {
   // The five cap only limits topping up: more than five land-adjacent targets are all kept.
   if (adj.size() < 5) {
    adj.add(loc);
   }
  }
  for (MapLocation loc : nonAdj) {
   if (adj.size() < 5) {
    adj.add(loc);
   }
  }
  
  // The cache keeps the full list, so the damaged-city filter is applied again on every call.
  e.aiTargets = adj;
  e.citiesForAITargets = new ArrayList<City>(e.cities);
  return withoutMostDamaged(adj);
 }
 
 /**
  * Returns a copy with the city of highest positive economicDamage removed; the first such city
  * wins ties. If no city is damaged, remove(null) matches nothing and the copy equals the input.
  */
 private static ArrayList<MapLocation> withoutMostDamaged(ArrayList<MapLocation> adj) {
  ArrayList<MapLocation> adj2 = new ArrayList<MapLocation>(adj);
  City mostDamaged = null;
  for (MapLocation loc : adj2) {
   if (loc instanceof City) {
    City c = (City) loc;
    if (c.economicDamage > 0 && (mostDamaged == null || c.economicDamage > mostDamaged.economicDamage)) {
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
 
 /**
  * Sums the full cost of the fleet's active and reserve ships.
  */
 public static int getValue(Fleet f) {
  int v = 0;
  for (Airship s : f.actives) {
   v += s.getCost();
  }
  for (Airship s : f.reserve) {
   v += s.getCost();
  }
  return v;
 }
 
 /**
  * Scores a location as 700 plus 60% of each defence's cost plus the full cost of every garrison
  * ship. The compound assignment truncates each 60% share to an int, so a defence costing 1001
  * adds 600.
  */
 public static int getValue(MapLocation loc, WorldMap m) {
  int defenceValue = 700;
  for (Airship b : loc.getDefences()) {
   defenceValue += b.getCost() * 0.6;
  }
  Fleet df = m.getGarrison(loc);
  if (df != null) {
   for (Airship s : df.actives) {
    defenceValue += s.getCost();
   }
   for (Airship s : df.reserve) {
    defenceValue += s.getCost();
   }
  }
  return defenceValue;
 }

 /**
  * Sends a fleet that must flee to the nearest own city it can reach, by squared distance. It
  * returns true, meaning the caller removes the fleet, only when no such city exists.
  */
 static boolean simpleTick(CampaignWorld w, WorldMap m, Empire e, Fleet f) {
  // Flee destination?
  if (f.fleeDestinationNeeded) {
   double bestDist = 0;
   City best = null;
   for (City c : e.cities) {
    if (!f.canTravelTo(c, m, e)) {
     continue;
    }
    double d = (c.x - f.realX()) * (c.x - f.realX()) + (c.y - f.realY()) * (c.y - f.realY());
    if (best == null || d < bestDist) {
     best = c;
     bestDist = d;
    }
   }
   if (best == null) {
    // Game over, nowhere to run.
    return true;
   } else {
    f.travelTo(best, m);
    f.fleeDestinationNeeded = false;
   }
  }
  
  return false;
 }

 /**
  * Runs one fleet's planning and returns true only when the caller should remove it: when it has
  * nowhere to flee, or when scrapping emptied it. Steps run in priority order, and the first one
  * that issues a move returns: flee; abort an attack in flight; housekeeping at a city defended by
  * this empire; defend threatened cities; attack; merge or advance; split off airships; leave a
  * nest.
  */
 static boolean tick(CampaignWorld w, WorldMap m, Empire e, Fleet f, ArrayList<MapLocation> targets, int costBase) {
  // Flee destination?
  if (f.fleeDestinationNeeded) {
   double bestDist = 0;
   City best = null;
   for (City c : e.cities) {
    if (!f.canTravelTo(c, m, e)) {
     continue;
    }
    double d = (c.x - f.realX()) * (c.x - f.realX()) + (c.y - f.realY()) * (c.y - f.realY());
    if (best == null || d < bestDist) {
     best = c;
     bestDist = d;
    }
   }
   if (best == null) {
    // Game over, nowhere to run.
    return true;
   } else {
    f.travelTo(best, m);
    f.fleeDestinationNeeded = false;
   }
  } else {
   // Aborts an attack in flight when the target is worth more than 1.7 times the fleet value times
   // its aggressiveness. Example: fleet value 1000 at aggressiveness 1.0 aborts against a target
   // worth over 1700. Aggressiveness for that target is then cut to 30%, and the fleet turns to
   // the nearest own city.
   if (f.location == null && f.destination != null && m.defender(f.destination) != e &&
     getValue(f.destination, m) > getValue(f) * getAggressivenessFor(e, f.destination) * 1.7) {
    double newAggressiveness = getAggressivenessFor(e, f.destination) * 0.3;
    e.locAggressiveness.put(f.destination, newAggressiveness);
    
    City closest = null;
    double bestDistSq = 0;
    for (City myCity : e.cities) {
     double dsq = (myCity.x - f.realX()) * (myCity.x - f.realX()) + (myCity.y - f.realY()) * (myCity.y - f.realY());
     if (closest == null || dsq < bestDistSq) {
      bestDistSq = dsq;
      closest = myCity;
     }
    }
    
    f.travelTo(closest, m);
    
    return false;
   }
   
   // At a non-town city defended by this empire, this tries an upgrade, then a repair, first among
   // active ships, then reserve ships. Each queues into constructing, so at most one happens per
   // round. The loops run over copies because upgrade and repair remove the ship from the fleet.
   if (f.location != null && w.map.defender(f.location) == e) {
    // Improvements...
    if (f.location instanceof City && !((City) f.location).isTown) {
     // Upgrades
     if (f.location.constructing.isEmpty() && e.money > 0) {
      for (Airship toUpgrade : new ArrayList<Airship>(f.actives)) {
       if (canUpgrade(toUpgrade, e)) {
        upgrade(toUpgrade, f, (City) f.location, e);
        break;
       }
      }
     }
     if (f.location.constructing.isEmpty() && e.money > 0) {
      for (Airship toUpgrade : new ArrayList<Airship>(f.reserve)) {
       if (canUpgrade(toUpgrade, e)) {
        upgrade(toUpgrade, f, (City) f.location, e);
        break;
       }
      }
     }
     
     // Repairs
     if (f.location.constructing.isEmpty() && e.money > 0) {
      for (Airship toRepair : new ArrayList<Airship>(f.actives)) {
       if (toRepair.getOriginalDesign() != null &&
         toRepair.getOriginalDesign().modules.size() != toRepair.modules.size() &&
         toRepair.getOriginalDesign().getRefitCostFrom(toRepair) <= e.money) {
        repair(toRepair, f, (City) f.location, e);
        break;
       }
      }
     }
     if (f.location.constructing.isEmpty() && e.money > 0) {
      for (Airship toRepair : new ArrayList<Airship>(f.reserve)) {
       if (toRepair.getOriginalDesign() != null &&
         toRepair.getOriginalDesign().modules.size() != toRepair.modules.size() &&
         toRepair.getOriginalDesign().getRefitCostFrom(toRepair) <= e.money) {
        repair(toRepair, f, (City) f.location, e);
        break;
       }
      }
     }
     
     // Scraps each ship that has no arms or troops, or that costs less than costBase / 16, for an
     // eighth of its cost. Example: costBase 1600 makes 100 the threshold.
     for (Airship toScrap : new ArrayList<Airship>(f.actives)) {
      if (toScrap.isArmedOrHasTroops() && toScrap.getCost() >= costBase / 16) {
       continue;
      }
      f.actives.remove(toScrap);
      e.money += toScrap.getCost() / 8;
     }
     for (Airship toScrap : new ArrayList<Airship>(f.reserve)) {
      if (toScrap.isArmedOrHasTroops() && toScrap.getCost() >= costBase / 16) {
       continue;
      }
      f.reserve.remove(toScrap);
      e.money += toScrap.getCost() / 8;
     }
     
     if (f.actives.isEmpty() && f.reserve.isEmpty()) {
      return true;
     }
    }
   }
    
   // Duty time
   
   // Is our base being invaded by enemy?
   boolean beingInvaded = false;
   // The fleet's base counts as invaded when any other empire's fleet is heading for its current
   // location.
   if (f.location != null) {
    invading:
    for (Empire enemy : m.empires) {
     if (enemy == e) {
      continue;
     }
     for (Fleet fl : enemy.getFleets()) {
      if (fl.destination == f.location) {
       beingInvaded = true;
       break invading;
      }
     }
    }
   }
   
   // For each own city the fleet can reach, an enemy fleet heading there that is worth at least
   // the city's value is a threat. The fleet heads home if it would arrive before the enemy. It
   // skips that enemy if it is already bound for a place defended by that enemy. Enemy time left
   // is (transitDistance - progress) / speed.
   if (!beingInvaded) {
    // Defend our own cities?
    for (City c : e.cities) {
     if (!f.canTravelTo(c, m, e)) {
      continue;
     }
     // If an enemy fleet is coming, return home.
     for (Empire e2 : m.empires) {
      if (e2 == e) {
       continue;
      }
      for (Fleet f2 : e2.getFleets()) {
       if (f2.destination == c && getValue(f2) >= getValue(c, m)) {
        double f2RemainingProgress = f2.transitDistance() - f2.progress;
        double f2RemainingTime = f2RemainingProgress / f2.speed();
        double fDistance = f.distanceTo(c, m); 
        double fTravelTime = fDistance / f.speed();
        if (f.destination != null && m.defender(f.destination) == e2) {
         // Already heading for that enemy.
         continue;
        }
        if (fTravelTime < f2RemainingTime) {
         if (f.destination != c) {
          f.travelTo(c, m);
         }
         // Returns even when already heading to c, so no later duty can redirect a fleet guarding
         // a threatened city.
         return false;
        }
       }
      }
     }
    }
   }

   // With no money the fleet makes no attack, merge or split moves this round.
   if (e.money == 0) {
    return false;
   }

   // Is another of our fleets already heading here?
   boolean beingReinforced = false;
   if (f.location != null) {
    for (Fleet f2 : e.getFleets()) {
     if (f == f2 || f2.destination != f.location) {
      continue;
     }
     beingReinforced = true;
     break;
    }
   }
    
   // Attack AI?
   if (!beingReinforced && !beingInvaded && f.location != null && !(f.location.getDefences().isEmpty()) &&
     !(f.location instanceof MonsterNest) && e.warConsiderDelay <= 0) {
    int attackValue = getValue(f);
    double bestDist = 0;
    MapLocation best = null;
    boolean bestIsPlayerControlledCity = false;
    for (MapLocation loc : targets) {
     if (loc instanceof City) {
      Spy spy = e.getSpyFor((City) loc);
      if (spy == null || spy.infiltrationTimeout > 0) {
       continue;
      }
     }
     int defenceValue = getValue(loc, m);
     if (loc instanceof City && !loc.constructing.isEmpty()) {
      // Adds the share of the current build already done. Example: cost 1000, progress 50 and time
      // cost 99 give 1000 * 50 / 100 = 500, or 300 if it is a building.
      defenceValue += loc.constructing.get(0).cost * loc.constructionProgress / (((City) loc).constructionTimeCost() + 1) *
        (loc.constructing.get(0).ship.type == ShipType.BUILDING ? 0.6 : 1);
     }
     if (defenceValue > attackValue * getAggressivenessFor(e, loc)) {
      continue;
     }
     boolean playerControlledCity = loc instanceof City && w.map.owner((City)loc).playerControlled;
     if (w.isMultiplayer() && playerControlledCity) {
      double ratio = attackValue*1.0/defenceValue;
      // In multiplayer, human-held cities wait playerAttackInterval plus that interval divided by
      // the strength ratio. Example: interval 1000 and ratio 2 give 1500, so stronger fleets wait
      // less.
      int waitTime = m.difficulty.playerAttackInterval + (int) (((double) m.difficulty.playerAttackInterval) / ratio);
      if (w.map.timeSinceAIAttackVsHuman < waitTime) {
       continue;
      }
     }
     double d = (loc.x - f.realX()) * (loc.x - f.realX()) + (loc.y - f.realY()) * (loc.y - f.realY());
     if (best == null || d < bestDist) {
      best = loc;
      bestDist = d;
      bestIsPlayerControlledCity = playerControlledCity;
     }
    }
    // Reachability is checked only for the nearest candidate; if it fails, no other target is
    // tried this round.
    if (best != null && f.canTravelTo(best, m, e)) {
     if (bestIsPlayerControlledCity) {
      w.map.timeSinceAIAttackVsHuman = 0;
      System.out.println("invading player, attack " + attackValue + " vs " + getValue(best, m) + " agg " + getAggressivenessFor(e, best));
     }
     f.travelTo(best, m);
     // The next war check waits a quarter of attackInterval plus a random part of up to three
     // quarters. Example: interval 400 gives 100 plus 0 to 300.
     e.warConsiderDelay = m.difficulty.attackInterval / 4 + m.r.nextInt(m.difficulty.attackInterval * 3 / 4 + 1);
     return false;
    }

    // Combine our fleets when unable to attack
    if (f.canFly()) {
     Fleet mergeTarget = null;
     int closest = 0;
     for (Fleet cand : e.getFleets()) {
      if (cand.actives.size() + cand.reserve.size() + f.actives.size() + f.reserve.size() <= 16 && cand.location != null && cand != f) {
       int dist = (f.location.x - cand.location.x) * (f.location.x - cand.location.x) + (f.location.y - cand.location.y) * (f.location.y - cand.location.y);
       if (mergeTarget == null || dist < closest) {
        mergeTarget = cand;
        closest = dist;
       }
      }
     }
     if (mergeTarget != null) {
      f.travelTo(mergeTarget.location, m);
      return false;
     }
    } else {
     // Travel to adjacent fleet or location to give us reenforcements for invading
     int rsz = m.roads.size();
     MapLocation travelTo = null;
     int distanceToEnemy = 10000;
     // A ground fleet prefers a land-linked fleet of ours that is no farther from the enemy by
     // road, taking the one nearest the enemy. Otherwise it takes a road neighbour nearer the
     // enemy: an own city, an empty nest, or any other location.
     for (Fleet cand : e.getFleets()) {
      if (cand.actives.size() + cand.reserve.size() + f.actives.size() + f.reserve.size() <= 16 && cand.location != null && cand != f && m.connectedByLand(cand.location, f.location) &&
        cand.location.roadDistanceToEnemy <= f.location.roadDistanceToEnemy &&
        cand.location.roadDistanceToEnemy < distanceToEnemy) {
       travelTo = cand.location;
       distanceToEnemy = cand.location.roadDistanceToEnemy;
      }
     }
     if (travelTo == null) {
      for (int ri = 0; ri < rsz; ri++) {
       Road r = m.roads.get(ri);
       MapLocation farEnd = null;
       if (r.src == f.location) {
        farEnd = r.dst;
       } else if (r.dst == f.location) {
        farEnd = r.src;
       }
       if (farEnd == null || (farEnd instanceof City && m.owner((City) farEnd) != e) || 
         (farEnd instanceof MonsterNest && ((MonsterNest) farEnd).type != null)) {
        continue;
       }
       if (farEnd.roadDistanceToEnemy < f.location.roadDistanceToEnemy && farEnd.roadDistanceToEnemy < distanceToEnemy) {
        travelTo = farEnd;
        distanceToEnemy = farEnd.roadDistanceToEnemy;
       }
      }
      if (travelTo != null) {
       System.out.println("found another adjacent loc to travel to with roaddist " + distanceToEnemy + ": " + travelTo.getDisplayName());
      }
     } else {
      System.out.println("found another adjacent fleet to travel to with roaddist " + distanceToEnemy + ": " + travelTo.getDisplayName());
     }
     if (travelTo != null) {
      f.travelTo(travelTo, m);
      return false;
     }
    }

    // Invade with subset to save defences against enemy fleets
    ArrayList<Airship> airships = new ArrayList<Airship>();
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
    if (attackValue != 0 && airships.size() != f.actives.size() + f.reserve.size()) {
     bestDist = 0;
     best = null;
     for (MapLocation loc : targets) {
      if (loc instanceof City) {
       Spy spy = e.getSpyFor((City) loc);
       if (spy == null || spy.infiltrationTimeout > 0) {
        continue;
       }
      }
      int defenceValue = getValue(loc, m);
      if (!loc.constructing.isEmpty()) {
       defenceValue += loc.constructing.get(0).cost * (loc.constructing.get(0).ship.type == ShipType.BUILDING ? 0.6 : 1);
      }
      if (defenceValue > attackValue * getAggressivenessFor(e, loc)) {
       continue;
      }
      double d = (loc.x - f.realX()) * (loc.x - f.realX()) + (loc.y - f.realY()) * (loc.y - f.realY());
      if (best == null || d < bestDist) {
       best = loc;
       bestDist = d;
      }
     }
     if (best != null) {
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
   }

   // Go home when done monstering.
   if (f.location != null && f.location instanceof MonsterNest) {
    City best = null;
    double bestDist = 0;
    for (City c : e.cities) {
     if (f.canFly() || m.connected(f.location, c)) {
      double d = (c.x - f.realX()) * (c.x - f.realX()) + (c.y - f.realY()) * (c.y - f.realY());
      if (best == null || d < bestDist) {
       best = c;
       bestDist = d;
      }
     }
    }
    if (best != null) {
     System.out.println("Going home post-monstering.");
     f.travelTo(best, m);
    }
   }
  }
  
  return false;
 }
 
 /**
  * True when upgradeTarget finds an affordable later design.
  */
 private static boolean canUpgrade(Airship s, Empire e) {
  return upgradeTarget(s, e) != null;
 }
 
 /**
  * Returns null for ships without a design name or of other types. Otherwise it finds an upgrade
  * sequence that lists the ship's design, and returns the first cached available design that sits
  * later in that sequence and whose refit from this ship is affordable. Designs are checked in
  * cached list order, not sequence order. It refreshes the design caches first.
  */
 private static Airship upgradeTarget(Airship s, Empire e) {
  if (s.designName == null) {
   return null;
  }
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
  if (seqs == null || designs == null) {
   return null;
  }
  for (ArrayList<String> seq : seqs) {
   int currentIndex = seq.indexOf(s.designName);
   if (currentIndex == -1) {
    continue;
   }
   for (Airship design : designs) {
    if (seq.indexOf(design.designName) > currentIndex && design.getRefitCostFrom(s) <= e.money) {
     return design;
    }
   }
  }
  
  return null;
 }
 
 /**
  * Callers check canUpgrade first, so upgradeTarget is not null here. The ship leaves the fleet
  * and a clone of the upgrade is queued as a refit in the city, paid for now. The clone keeps the
  * old name and network ID and takes the empire's current bonuses.
  */
 private static void upgrade(Airship toUpgrade, Fleet f, City c, Empire e) {
  Airship ship = upgradeTarget(toUpgrade, e).clone();
  
  f.actives.remove(toUpgrade);
  f.reserve.remove(toUpgrade); 
 
  int cost = ship.getRefitCostFrom(toUpgrade);
  e.money -= cost;
  ship.setName(toUpgrade.getName());
  ship.updateOriginalDesign();
  ship.networkID = toUpgrade.networkID;

  ship.constructionBonuses.clear();
  ship.constructionBonuses.addAll(e.bonuses());
  ship.currentBonuses.clear();
  ship.currentBonuses.addAll(e.bonuses());
  
  c.constructing.add(new MapLocation.ConstructionEntry(ship, toUpgrade, cost, MapLocation.ConstructionEntry.Type.REFIT,
    c.constructionEntryIDCounter++));
 }
 
 /**
  * The original design object itself, not a clone, is queued as the repaired ship. It takes the
  * old network ID, and the refit cost is paid now.
  */
 private static void repair(Airship toRepair, Fleet f, City c, Empire e) {
  f.actives.remove(toRepair);
  f.reserve.remove(toRepair); 
 
  int cost = toRepair.getOriginalDesign().getRefitCostFrom(toRepair);
  e.money -= cost;
  Airship ship = toRepair.getOriginalDesign();
  ship.updateOriginalDesign();
  ship.networkID = toRepair.networkID;
  
  c.constructing.add(new MapLocation.ConstructionEntry(ship, toRepair, cost, MapLocation.ConstructionEntry.Type.REPAIR,
    c.constructionEntryIDCounter++));
 }
 
 public static void upgradeBuilding(
   Airship toUpgrade,
   City c,
   Empire e,
   WorldMap wm) {
  Airship building = upgradeTarget(toUpgrade, e).clone();
  
  // The old defence is removed first so it does not block placement. If the upgrade cannot be
  // placed, the old defence is put back and nothing is paid.
  c.removeDefence(toUpgrade); 
  if (!positionDefense(building, c, e, wm)) {
   c.addDefence(toUpgrade);
   return;
  }

  int cost = building.getRefitCostFrom(toUpgrade);
  e.money -= cost;
  building.setName(toUpgrade.getName());
  building.updateOriginalDesign();
  building.networkID = toUpgrade.networkID;
  building.constructionBonuses.clear();
  building.constructionBonuses.addAll(e.bonuses());
  building.currentBonuses.clear();
  building.currentBonuses.addAll(e.bonuses());

  c.constructing.add(new MapLocation.ConstructionEntry(building, toUpgrade, cost, MapLocation.ConstructionEntry.Type.REFIT,
    c.constructionEntryIDCounter++));
 }
 
 public static void repairBuilding(
   Airship toRepair,
   City c,
   Empire e,
   WorldMap wm) {
  Airship building = toRepair.getOriginalDesign();
  
  // As in upgradeBuilding, the damaged building is removed so its own spot can be reused, and it
  // is restored if the original design cannot be placed.
  c.removeDefence(toRepair); 
  if (!positionDefense(building, c, e, wm)) {
   c.addDefence(toRepair);
   return;
  }

  int cost = building.getRefitCostFrom(toRepair);
  e.money -= cost;
  building.updateOriginalDesign();
  building.networkID = toRepair.networkID;
  
  c.constructing.add(new MapLocation.ConstructionEntry(building, toRepair, cost, MapLocation.ConstructionEntry.Type.REPAIR,
    c.constructionEntryIDCounter++));
 }
 
 /**
  * Sums each city's setup cost and deducts the total at the end. Every city therefore sizes its
  * budget from the same starting money. Only non-town cities can get a guaranteed ship.
  */
 public static void setup(WorldMap m, Empire e, Random r, boolean guaranteeShip) {
  int cost = 0;
  for (City c : e.cities) {
   cost += setup(m, e, c, r, guaranteeShip && !c.isTown, false);
  }
  e.money -= cost;
 }
 
 /**
  * Orders the priciest first; setup sorts by it and then shuffles the top two to vary its picks.
  */
 private static class MostExpensiveCmp implements Comparator<Airship> {
  public strictfp int compare(Airship o1, Airship o2) {
   return o2.getCost() - o1.getCost();
  }
 }
 
 /**
  * Orders the cheapest first, for the fallback building in setup.
  */
 private static class LeastExpensiveCmp implements Comparator<Airship> {
  public strictfp int compare(Airship o1, Airship o2) {
   return o1.getCost() - o2.getCost();
  }
 }
 
 // Returns cost.
 static int setup(WorldMap m, Empire e, City c, Random r, boolean guaranteeShip, boolean addMoreShips) {
  updateDesigns(e);
  
  int numCities = 0;
  int numTowns = 0;
  int income = 0;
  for (City c2 : e.cities) {
   if (c2.isTown) {
    numTowns++;
   } else {
    numCities++;
   }
   income += c2.income;
  }
  
  int budget = e.money / (numTowns + numCities * 5) * (c.isTown ? 1 : 5);
  int incomeBudget = income * (c.isTown ? 1 : 4) / (numTowns + numCities * 5) / 3;
  
  int totalCost = 0;
  
  ArrayList<Airship> as = inBudget(e.aiAvailableShips, 0, budget, 10000, false);
  if (guaranteeShip && !as.isEmpty()) {
   Airship def = null;
   // Tries the priciest affordable ships, with the top two shuffled. A clone whose repair throws
   // is dropped, and the next candidate is tried.
   while (def == null && !as.isEmpty()) {
    Collections.sort(as, new MostExpensiveCmp());
    Collections.shuffle(as.subList(0, StrictMath.min(as.size(), 2)), r);
    try {
     def = as.get(0).clone();
     def.repair();
    } catch (Exception ex) {
     as.remove(0);
     def = null;
    }
   }
   if (def != null) {
    def.setFlipped(true, null);
    def.setName(Airship.getRandomName(ShipType.AIRSHIP, m.lang, m.r));
    def.networkID = e.getNextShipID();
    def.constructionBonuses.clear();
    def.constructionBonuses.addAll(e.bonuses());
    def.currentBonuses.clear();
    def.currentBonuses.addAll(e.bonuses());
    def.updateOriginalDesign();
    e.addShipAt(def, c, m);
    budget -= def.getCost();
    totalCost += def.getCost();
    def.initWheelsLegsAndTentacles(c.ground, c.floaters, c.shipList(m));
   }
  }
  
  boolean buildingPlaced = false;
  
  // Makes up to 100 attempts to place buildings, each filtered by the remaining budget and upkeep
  // budget. If nothing fits before anything is placed, the upkeep limit is relaxed, and then the
  // cheapest building is taken regardless of budget. Once one is placed and nothing more fits,
  // placement stops. A failed clone or placement just moves on to the next attempt.
  for (int i = 0; i < 100; i++) {
   ArrayList<Airship> bs = inBudget(e.aiAvailableBuildings, 0, budget, incomeBudget, false);
   if (bs.isEmpty()) {
    if (buildingPlaced) {
     break;
    }
    // Not enough money to place any buildings. Revert to simplest possible building.
    bs = inBudget(e.aiAvailableBuildings, 0, budget, 10000, false);
    if (bs.isEmpty()) {
     bs.addAll(e.aiAvailableBuildings);
     Collections.sort(bs, new LeastExpensiveCmp());
    }
    if (bs.isEmpty()) {
     break;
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
    continue;
   }
   def.setName(AGame.getBuildingName(m.lang, m.r));
   def.networkID = e.getNextShipID();
   def.constructionBonuses.clear();
   def.constructionBonuses.addAll(e.bonuses());
   def.currentBonuses.clear();
   def.currentBonuses.addAll(e.bonuses());
   def.updateOriginalDesign();
   if (positionDefense(def, c, e, m)) {
    c.addDefence(def);
    budget -= def.getCost();
    totalCost += def.getCost();
    buildingPlaced = true;

    // With addMoreShips, each placed building is followed by the priciest affordable ship, and
    // setup stops when no ship fits.
    if (addMoreShips) {
     as = inBudget(e.aiAvailableShips, 0, budget, 10000, false);
     if (as.isEmpty()) {
      break;
     }
     Collections.sort(as, new MostExpensiveCmp());
     Collections.shuffle(as.subList(0, StrictMath.min(as.size(), 2)), r);
     try {
      def = as.get(0).clone();
      def.constructionBonuses.clear();
      def.constructionBonuses.addAll(e.bonuses());
      def.currentBonuses.clear();
      def.currentBonuses.addAll(e.bonuses());
      def.repair();
     } catch (Exception ex) {
      continue;
     }
     def.setFlipped(true, null);
     def.setName(Airship.getRandomName(ShipType.AIRSHIP, m.lang, m.r));
     def.networkID = e.getNextShipID();
     def.constructionBonuses.clear();
     def.constructionBonuses.addAll(e.bonuses());
     def.currentBonuses.clear();
     def.currentBonuses.addAll(e.bonuses());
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
  * Scans x positions from 2800 - width * 16 - 64 down to 112 in steps of 32. For example, a width
  * of 10 starts at 2576. It takes the first spot where placement succeeds, landscaping is
  * affordable and the city accepts the building. It then sets the position, pays for landscaping
  * and reshapes the ground. A negative landscapeGY ends the whole search with an error.
  */
 static boolean positionDefense(Airship building, City c, Empire e, WorldMap wm) {
  if (building.type != ShipType.BUILDING) {
   AirshipGame.instance.reportError("Nonbuilding defense positioning.", null, building.getName(), false, true);
   return false;
  }
  int endX = 112;
  for (int x = 2800 - building.getWidth() * 16 - 64; x >= endX; x -= 32) {
   int y = c.ground.getVerticalPosition(building, x, building.flipped, false);
   PlaceShipTool.Placement pl = PlaceShipTool.getPlacement(building, x, y, building.flipped, c.ground, new ShipArrayList(c.getDefences()), false, 1);
   if (pl.succeeded && e.money >= pl.landscapeCost && c.canPlace(building, x, (int) pl.y, 32, wm.getGarrison(c), pl.landscapeTarget)) {
    if (pl.landscapeGY < 0) {
     AirshipGame.instance.reportError("Bad landscape gy = " + pl.landscapeGY, null, building.getName(), false, true);
     return false;
    }
    building.setX(x);
    building.setY(pl.y);
    e.money -= pl.landscapeCost;
    c.ground.doLandscapingForBuilding(building, pl.x, pl.landscapeGY, pl.flipped);
    return true;
   }
  }
  
  return false;
 }
 
 /**
  * Runs the same scan as positionDefense without moving, paying or landscaping. Its checks must
  * stay identical so that true means positionDefense will succeed with unchanged state.
  */
 static boolean canPositionDefense(Airship building, City c, Empire e, WorldMap wm) {
  if (building.type != ShipType.BUILDING) {
   AirshipGame.instance.reportError("Nonbuilding defense positioning.", null, building.getName(), false, true);
   return false;
  }
  int endX = 112;
  for (int x = 2800 - building.getWidth() * 16 - 64; x >= endX; x -= 32) {
   int y = c.ground.getVerticalPosition(building, x, building.flipped, false);
   PlaceShipTool.Placement pl = PlaceShipTool.getPlacement(building, x, y, building.flipped, c.ground, new ShipArrayList(c.getDefences()), false, 1);
   if (pl.succeeded && e.money >= pl.landscapeCost && c.canPlace(building, x, (int) pl.y, 32, wm.getGarrison(c), pl.landscapeTarget)) {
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

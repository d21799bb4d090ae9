/*
 * Holds the whole strategic campaign state: the terrain grids (water, height, roads, city
 * ownership), the empires and monster nests, and the world clock. A new world is built step by
 * step: the constructor only stores settings, and each doSetup call runs one step of the ordered
 * setupStages array, so the caller can redraw a progress screen between steps. Once play starts,
 * tick advances owners, merges and villain logic, quickResolveCombats settles fights between
 * computer sides, and getNextCombat builds interactive Combat setups for fights involving players.
 * Road connectivity is answered by getConnection and cached in connectionCache. toJSON writes the
 * changing state, and write("mapStatic") supplies the terrain block that the loading constructor
 * reads back.
 */
package com.braveno.airships;

import com.braveno.catengine.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.newdawn.slick.Color;

/**
 * Implements OutPipe.Writer because toJSON registers the id "mapStatic" with the pipe, which then
 * calls write with that id to get the large terrain block as a separate record.
 */
public class WorldMap implements OutPipe.Writer {
	/**
	 * Divisor used by scaled and scaledSq to turn baseline distances into grid cells, and also a
	 * multiplier on some noise frequencies; for example scaled(40) is 40 / 8 = 5 cells.
	 */
	public static final int SCALE_FACTOR = 8;
	/**
	 * Byte written into approxCityDist for cells the distance search never reached; the land-claim
	 * code tests for values below 127 to skip them.
	 */
	public static final byte INFINITY = 127;
	/**
	 * Highest byte used for a reachable distance, one below INFINITY so a capped distance can
	 * never be mistaken for an unreachable cell.
	 */
	public static final byte MAX_BYTE = 126;
	/**
	 * City defences count at 60% of their cost in the AI value that quickResolveCombat hands to
	 * StrategicAI.attackFailed; fleet ships count in full.
	 */
	public static final double BUILDING_MULT = 0.6;
	/**
	 * In quickResolveRaid the fighting rounds continue only while the raiders' armed cost exceeds
	 * the defenders' armed cost divided by this value; with 4, raiders worth 100 stop against
	 * defenders worth 400 or more.
	 */
	public static final int QUICK_RESOLVE_DMG_DIV = 4;
	/**
	 * Starting minimum spacing passed to findMapLocationSpot for capitals; that method halves it
	 * every 1000 failed tries, down to a floor of 3.
	 */
	public static final int MIN_CITY_DIST = 25;
	public static final int MIN_NEST_DIST = 7;
	public static final int MIN_TOWN_DIST = 7;
	/**
	 * One game day lasts 400 ms of world age; date and describeTime both convert through this
	 * value.
	 */
	public static final int MS_PER_DAY = 400;
	public static final int DAYS_PER_WEEK = 7;
	/**
	 * Adds the start-day offset to age, then splits it with integer division: day is 1-based, the
	 * month is a 0-based index into the MONTHS list, and the year counts from 0. Suppose 30 days
	 * per month and 12 months: msPerMonth = 12000, msPerYear = 144000; adjAge 150400 gives day
	 * 6400 / 400 + 1 = 17, month index 6400 / 12000 = 0, year 150400 / 144000 = 1.
	 */
	public strictfp String date(BonusSet b) {
		int msPerMonth = MS_PER_DAY * EmpireStat.DAYS_PER_MONTH.get(b);
		int msPerYear = msPerMonth * EmpireStat.MONTHS.get(b).size();
		int adjAge = age + EmpireStat.STARTING_DAY.get(b) * MS_PER_DAY;
		return (adjAge % msPerMonth / MS_PER_DAY + 1) + " " +
			EmpireStat.MONTHS.get(b).get(adjAge % msPerYear / msPerMonth) +
			" " + (adjAge / msPerYear);
	}
	
	/**
	 * Picks the coarsest fitting wording: under 300 ms is less than a day, under 600 ms is one
	 * day, under seven days a rounded day count, and above that whole days truncated and split
	 * into weeks, months or years with a remainder. For example 1000 ms is 2.5 days, which
	 * StrictMath.round turns into 3.
	 */
	public static strictfp String describeTime(int ms, BonusSet b) {
		if (ms < MS_PER_DAY * 3 / 4) {
			return Lang._t("Less_than_a_day");
		}
		if (ms < MS_PER_DAY * 3 / 2) {
			return Lang._t("1_day");
		}
		if (ms < MS_PER_DAY * DAYS_PER_WEEK) {
			return Lang._t("x_days", (int) StrictMath.round(ms * 1.0 / MS_PER_DAY));
		}
		// From here on, partial days are dropped by integer division rather than rounded.
		int days = ms / MS_PER_DAY;
		int dPM = EmpireStat.DAYS_PER_MONTH.get(b);
		// Under one month: 10 days gives 10 / 7 = 1 week and 10 % 7 = 3 days, shown as "1 week, 3
		// days".
		if (days < dPM) {
			int weeks = days / DAYS_PER_WEEK;
			days = days % DAYS_PER_WEEK;
			String out = (weeks == 1) ? Lang._t("1_week") : Lang._t("x_weeks", weeks);
			if (days > 0) {
				out += ", " + ((days == 1) ? Lang._t("1_day") : Lang._t("x_days", days));
			}
			return out;
		}
		// A year is a whole number of months, so the leftover days below are simply days % dPM.
		int dPY = dPM * EmpireStat.MONTHS.get(b).size();
		if (days < dPY) {
			int months = days / dPM;
			days = days % dPM;
			String out = (months == 1) ? Lang._t("1_month") : Lang._t("x_months", months);
			if (days > 0) {
				out += ", " + ((days == 1) ? Lang._t("1_day") : Lang._t("x_days", days));
			}
			return out;
		}
		// Years branch: with 30-day months and 12 months, 400 days gives 1 year, (400 % 360) / 30
		// = 1 month and 400 % 30 = 10 days.
		int years = days / dPY;
		int months = (days % dPY) / dPM;
		days = days % dPM;
		String out = (years == 1) ? Lang._t("1_year") : Lang._t("x_years", years);
		if (months > 0) {
			out += ", " + ((months == 1) ? Lang._t("1_month") : Lang._t("x_months", months));
		}
		if (days > 0) {
			out += ", " + ((days == 1) ? Lang._t("1_day") : Lang._t("x_days", days));
		}
		return out;
	}

	/**
	 * Names and coats of arms of the two empires before a merger and of the merged result;
	 * considerMerger fills it and stores it in the transient merger field. The age counter is not
	 * advanced by the code here.
	 */
	public static final strictfp class MergerInfo {
		public final String nameA, nameB, nameM;
		public final CoatOfArms armsA, armsB, armsM;
		public int age = 0;

		public MergerInfo(String nameA, String nameB, String nameM, CoatOfArms armsA, CoatOfArms armsB, CoatOfArms armsM) {
			this.nameA = nameA;
			this.nameB = nameB;
			this.nameM = nameM;
			this.armsA = armsA;
			this.armsB = armsB;
			this.armsM = armsM;
		}
	}
	
	/**
	 * Saved and reloaded through toJSON and the loading constructor, starting at 1 for a new
	 * world.
	 */
	public int fleetIDCounter = 1;
	/**
	 * The one Random behind generation, combat setup and spy rolls. It is seeded from the world
	 * seed and reseeded from "currentSeed" on load, and together with strictfp and StrictMath
	 * throughout the class this keeps results repeatable for the same seed and the same order of
	 * calls.
	 */
	public Random r;
	public ArrayList<Empire> empires = new ArrayList<>();
	/**
	 * Saved and reloaded, but not advanced by any method here.
	 */
	public int smartEmpireIndex = 0;
	public ArrayList<MonsterNest> nests = new ArrayList<>();
	/**
	 * Rotated by one in every tick; in that tick only the nest at this index is ticked with the
	 * smart flag set.
	 */
	public int smartNestIndex = 0;
	/**
	 * Indexed [y][x]; true for sea cells, after genGrid has turned enclosed lakes back into land.
	 */
	public boolean[][] water;
	/**
	 * City id owning each cell, or -1 for unowned cells, water cells cut off from their city, and
	 * cells no city could reach.
	 */
	public int[][] cityOwnership;
	/**
	 * Road cells, including sea routes laid by drawNodePath; getConnection moves only along true
	 * cells.
	 */
	public boolean[][] roads;
	/**
	 * Filled only when a save stores roads as a list of Road objects; the newer "roads2" bit-grid
	 * format leaves it unset.
	 */
	public ArrayList<Road> oldRoads;
	/**
	 * Smoothed drawing positions per road cell, computed by smoothRoads.
	 */
	public float[][] roadXs, roadYs;
	public ArrayList<TerrainFeature> features = new ArrayList<>();
	public boolean villainDesignated;
	/**
	 * World age in ms; advanced by tick and read by date, designateVillain and makeCombat's season
	 * choice.
	 */
	public int age;
	/**
	 * Countdown in ms before considerMerger runs; new worlds start at 700000, while saves without
	 * the key load with 120000.
	 */
	public int timeUntilMergePossible = 700000;
	public DifficultyLevel difficulty;
	/**
	 * Outlines built by ShapeUtils.allAreas from water and cityOwnership, both at generation and
	 * on load.
	 */
	public ArrayList<ShapeUtils.Area> landBoundaries;
	public ArrayList<ShapeUtils.Area> cityOwnershipAreas;
	public Locale lang;
	public final TechSpeedSetting techSpeed;
	public final MonsterSetting monsterity;
	/**
	 * Grown by every tick; nothing in this class resets it.
	 */
	public int timeSinceAIAttackVsHuman = 0;
	public boolean strategicRapidCommands;
	/**
	 * Raised once per player combat handed out by getNextCombat and stored as that combat's
	 * conquestID.
	 */
	public int combatIDCounter = 0;
	public String worldID;
	public HistoryStats stats;
	
	public final AirshipGame g;
	
	/**
	 * Returns the only empire owning non-town cities, ignoring towns. It returns null as soon as a
	 * second empire with a non-town city is seen, and also when no empire owns one.
	 */
	public strictfp Empire victor() {
		Empire v = null;
		for (Empire e : empires) {
			for (City c : e.cities) {
				if (!c.isTown) {
					if (v == null) {
						v = e;
					} else if (v != e) {
						return null;
					}
				}
			}
		}
		return v;
	}
	
	public static enum TerrainFeatureType {
		MOUNTAIN, FOREST, SWAMP, SEA_CREATURES;
	}
	
	/**
	 * A point feature scattered during the landscape step; getBackground picks battle scenery from
	 * the nearest one, and findMapLocationSpot keeps new places away from them.
	 */
	public static strictfp class TerrainFeature {
		TerrainFeatureType type;
		public int x, y;

		public TerrainFeature(TerrainFeatureType type, int x, int y) {
			this.type = type;
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Copies each empire's bonuses onto every ship in its fleets and every city defence; monster
	 * nest ships are not touched here.
	 */
	public strictfp void updateShipBonuses() {
		for (Empire e : empires) {
			for (Fleet f : e.getFleets()) {
				for (Airship s : f.getAllShips()) {
					s.setBaseBonuses(e.bonuses);
				}
			}
			for (City c : e.cities) {
				for (Airship s : c.getDefences()) {
					s.setBaseBonuses(e.bonuses);
				}
			}
		}
	}
	
	/**
	 * Order matters: ships get fresh bonuses first, then stats, each empire and each nest tick,
	 * followed by a cleanup of intercepts whose target fleet has gone. Age and timers advance
	 * after the owners have acted, then the villain and merger checks run, and bonuses are pushed
	 * once more because a merger hands the absorbed empire's fleets to a new owner.
	 */
	public strictfp void tick(int ms, boolean isMultiplayer) {
		// Zero or negative steps change nothing, not even the age.
		if (ms <= 0) {
			return;
		}
		
		updateShipBonuses();
		
		stats.tick(this, ms);
		for (Empire e : empires) {
			e.tick(ms, this);
			cleanupMissingInterceptFleets("after " + e.name);
		}
		
		if (!nests.isEmpty()) {
			// Advanced before the loop, so with 3 nests an index of 2 wraps to 0 and nest 0 is the
			// smart one in this tick.
			smartNestIndex = (smartNestIndex + 1) % nests.size();
			for (MonsterNest n : nests) {
				n.tick(ms, this, nests.indexOf(n) == smartNestIndex, isMultiplayer);
				cleanupMissingInterceptFleets("after " + n.getDisplayName());
			}
		}
		
		age += ms;
		timeSinceAIAttackVsHuman += ms;
		
		designateVillain();
		
		// Clamped at 0; from then on considerMerger runs every tick until it sets the countdown to
		// 300000 after a merger or to 30000 when no pair qualified.
		timeUntilMergePossible = StrictMath.max(0, timeUntilMergePossible - ms);
		if (timeUntilMergePossible == 0) {
			considerMerger();
			cleanupMissingInterceptFleets("after merger check");
		}
		
		updateShipBonuses();
		
		// finalRecorded makes the final stats record happen once even though victor stays non-null
		// on later ticks.
		if (victor() != null && !stats.finalRecorded) {
			stats.finalRecording(this);
		}
	}
	
	/**
	 * A new list with every empire first and then every nest, so callers may change it without
	 * touching the world's lists.
	 */
	public strictfp ArrayList<FleetOwner> fleetOwners() {
		ArrayList<FleetOwner> l = new ArrayList<>();
		l.addAll(empires);
		l.addAll(nests);
		return l;
	}
	
	/**
	 * Settles intercepts at sea that need no battle: once a fleet of e has reached its target
	 * (progress at least transitDistance), the target sits on a water cell and groundOnly holds,
	 * the target fleet is destroyed. Both owners get a message and the interceptor stops.
	 */
	public strictfp void resolveUncontestedSeaIntercepts(Empire e) {
		for (Fleet f : e.getFleets()) {
			if (f.interceptTarget == null || f.fleeDestinationNeeded || f.progress < f.transitDistance() || !water[f.interceptTarget.intY()][f.interceptTarget.intX()] || !f.interceptTarget.groundOnly()) {
				continue;
			}
			// owner(...) is read for the messages before the target is removed from its owner's
			// list; after the removal the same lookup would return null.
			if (owner(f.interceptTarget) instanceof Empire) {
				((Empire) owner(f.interceptTarget)).messages.add(new Empire.Message(Empire.MessageType.OWN_LANDSHIPS_CAUGHT, null, Lang._t("own_landships_caught", e.getName())));
			}
			e.messages.add(new Empire.Message(Empire.MessageType.ENEMY_LANDSHIPS_CAUGHT, null, Lang._t("enemy_landships_caught", owner(f.interceptTarget).getName())));
			owner(f.interceptTarget).getFleets().remove(f.interceptTarget);
			f.interceptTarget.broadcastDestroyed(this);
			f.stopAndAskForHelp(this);
		}
	}
	
	/**
	 * Stops every empire or nest fleet whose intercept target no longer belongs to any owner, for
	 * example because that fleet was destroyed during another owner's tick.
	 */
	public strictfp void cleanupMissingInterceptFleets(String status) {
		for (Empire e : empires) {
			for (Fleet f : e.getFleets()) {
				if (f.interceptTarget != null && owner(f.interceptTarget) == null) {
					f.stopAndAskForHelp(this);
				}
			}
		}
		for (MonsterNest mn : nests) {
			for (Fleet f : mn.getFleets()) {
				if (f.interceptTarget != null && owner(f.interceptTarget) == null) {
					f.stopAndAskForHelp(this);
				}
			}
		}
	}
	
	/**
	 * Auto-resolves fights that involve no player, in three passes: computer empire fleets sitting
	 * at a foreign location, then removal of empires left without cities plus an intercept
	 * re-check, then nest raids on computer-owned cities. Snapshot lists are iterated so removals
	 * during combat do not disturb the loops.
	 */
	public strictfp void quickResolveCombats(Random r) {
		ArrayList<Empire> es = new ArrayList<>(empires);
		ArrayList<Fleet> fs = new ArrayList<Fleet>();
		for (int ei = 0, esz = es.size(); ei < esz; ei++) {
			Empire attacker = es.get(ei);
			if (attacker.playerControlled) {
				continue;
			}
			fs.clear();
			fs.addAll(attacker.getFleets());
			for (int fi = 0, fsz = fs.size(); fi < fsz; fi++) {
				Fleet fleet = fs.get(fi);
				if (fleet.location == null) {
					continue;
				}
				FleetOwner defender = defender(fleet.location);
				// Skips fleets at one of their own empire's locations and fights against players;
				// getNextCombat turns the latter into interactive battles.
				if (defender == attacker || (defender instanceof Empire && ((Empire) defender).playerControlled)) {
					continue;
				}
				quickResolveCombat(attacker, fleet, defender, fleet.location, r);
			}
		}
		// Re-snapshots the empire list, since removeEmpire changes the live list.
		es.clear();
		es.addAll(empires);
		for (int ei = 0, esz = es.size(); ei < esz; ei++) {
			Empire e = es.get(ei);
			if (e.cities.isEmpty()) {
				removeEmpire(e);
			} else {
				for (int fi = 0, fsz = e.getFleets().size(); fi < fsz; fi++) {
					Fleet fleet = e.getFleets().get(fi);
					fleet.checkInterceptTargetValid(this);
				}
			}
		}
		for (int ni = 0, nsz = nests.size(); ni < nsz; ni++) {
			MonsterNest attacker = nests.get(ni);
			fs.clear();
			fs.addAll(attacker.getFleets());
			for (int fi = 0, fsz = fs.size(); fi < fsz; fi++) {
				Fleet fleet = fs.get(fi);
				// Nests only raid cities, and only cities of computer-controlled empires.
				if (fleet.location == null || !(fleet.location instanceof City)) {
					continue;
				}
				FleetOwner defender = defender(fleet.location);
				if (defender instanceof Empire && defender != attacker && !(defender instanceof Empire && ((Empire) defender).playerControlled)) {
					quickResolveRaid(attacker, fleet, (Empire) defender, (City) fleet.location, r);
				}
			}
		}
	}
	
	/**
	 * Sums the cost of armed or troop-carrying ships only, so an unarmed transport adds 0 and an
	 * empty list gives 0; every quick-resolve strength check goes through this.
	 */
	static strictfp int cost(ArrayList<Airship> l) {
		int c = 0;
		for (Airship s : l) {
			if (!s.isArmedOrHasTroops()) {
				continue;
			}
			c += s.getCost();
		}
		return c;
	}
	
	static strictfp int cost(Fleet f) {
		return cost(f.actives) + cost(f.reserve);
	}
	
	/**
	 * Raids loot in victories. The cap is the triangular number of maxLooting (3 gives 1 + 2 + 3 =
	 * 6), and the loot at the end equals the victories earned: each is worth 650 money to the nest
	 * and one point of the city's economicDamage. The city's first garrison fleet is used when one
	 * exists; otherwise a fresh empty Fleet stands in as the defenders' fleet.
	 */
	public strictfp void quickResolveRaid(MonsterNest attacker, Fleet attackingFleet, Empire defender, City defendingLocation, Random r) {
		System.out.println(attacker.getName() + " raids " + defendingLocation.getDisplayName());
		Fleet defendingFleet = new Fleet(defendingLocation, this);
		for (Fleet f : defender.getFleets()) {
			if (f.location == defendingLocation) {
				defendingFleet = f;
				break;
			}
		}
		
		// Cities already damaged give less: economicDamage 0 allows 3, 2 allows 2, and 4 or more
		// gives 0 or less, which makes the cap below 0 and ends the raid with no loot.
		int maxLooting =  StrictMath.min(3, 4 - defendingLocation.economicDamage);
		
		int attackerVictories = 0;
		int maxAttackerVictories = 0;
		for (int vic = 1, i = 0; i < maxLooting; vic++, i++) {
			maxAttackerVictories += vic;
		}
		
		// Raiders worth more than twice the defenders win at once with the full cap and lose no
		// ships.
		if (cost(attackingFleet) > (cost(defendingFleet) + cost(defendingLocation.getDefences())) * 2) {
			System.out.println("Instant surrender");
			attackerVictories = maxAttackerVictories;
		} else {
			// The loop also requires defender cost above 0, which guarantees the random pick below
			// has at least one target, and attacker cost above 0 (implied by the second test)
			// keeps the attacker's pick valid too.
			while (attackerVictories < maxAttackerVictories && cost(attackingFleet) > (cost(defendingFleet) + cost(defendingLocation.getDefences())) / QUICK_RESOLVE_DMG_DIV && cost(defendingFleet) + cost(defendingLocation.getDefences()) > 0) {
				System.out.println("Combat round");
				int attackerCost = cost(attackingFleet);
				int defenderCost = cost(defendingFleet) + cost(defendingLocation.getDefences());
				
				// Squared costs sharpen the odds. Attacker 1000 against 500 gives 1,000,000 and
				// 250,000, plus a fixed draw weight of 250,000: the attacker wins about 2/3 of
				// rounds, the defender 1/6 and draws 1/6.
				double attackerValue = (double) attackerCost * attackerCost;
				double defenderValue = (double) defenderCost * defenderCost;
				
				System.out.println(attackerCost + " vs " + defenderCost);
				double drawValue = 500 * 500;
				double roll = r.nextDouble() * (attackerValue + defenderValue + drawValue + 1);
				if (roll < attackerValue) {
					System.out.println("Attacker wins");
					// The index covers garrison actives, then garrison reserve, then city
					// defences, so every defending unit has the same chance of being removed.
					int remove = r.nextInt(defendingFleet.actives.size() + defendingFleet.reserve.size() + defendingLocation.getDefences().size());
					if (remove < defendingFleet.actives.size()) {
						defendingFleet.actives.remove(remove);
					} else if (remove < defendingFleet.actives.size() + defendingFleet.reserve.size()) {
						defendingFleet.reserve.remove(remove - defendingFleet.actives.size());
					} else {
						defendingLocation.removeDefence(defendingLocation.getDefences().get(remove - defendingFleet.actives.size() - defendingFleet.reserve.size()));
					}
					attackerVictories++;
				} else if (roll < (attackerValue + defenderValue)) {
					System.out.println("Defender wins");
					int remove = r.nextInt(attackingFleet.actives.size() + attackingFleet.reserve.size());
					if (remove < attackingFleet.actives.size()) {
						attackingFleet.actives.remove(remove);
					} else {
						attackingFleet.reserve.remove(remove - attackingFleet.actives.size());
					}
				} else {
					// A draw still counts as a victory, so only a defender win delays the loot.
					System.out.println("Raid continues");
					attackerVictories++;
				}
			}
			// Defenders with no armed units left count as a full win; removing the garrison does
			// nothing when it was the fresh Fleet made above.
			if (cost(defendingFleet) + cost(defendingLocation.getDefences()) == 0) {
				System.out.println("Total victory");
				attackerVictories = maxAttackerVictories;
				defender.getFleets().remove(defendingFleet);
				defendingFleet.broadcastDestroyed(this);
			}
		}
		if (attackerVictories > 0) {
			// Empires for which the nest type gives a non-empty bonusSuffix get the message with
			// the nest type's variant display name; the others get the nest's plain name.
			HashMap<Empire, String> altTexts = new HashMap<Empire, String>();
			for (Empire e : empires) {
				String bs = attacker.type.bonusSuffix(e);
				if (!bs.isEmpty()) {
					altTexts.put(e, Lang._t("x_raided_by_y", defendingLocation.getDisplayName(), Lang._t(attacker.type.name + "_displayName" + bs)));
				}
			}
			defendingLocation.addMessage(null, MapLocation.MessageType.RAID, Lang._t("x_raided_by_y", defendingLocation.getDisplayName(), attacker.getName()), altTexts);
		} else {
			HashMap<Empire, String> altTexts = new HashMap<Empire, String>();
			for (Empire e : empires) {
				String bs = attacker.type.bonusSuffix(e);
				if (!bs.isEmpty()) {
					altTexts.put(e, Lang._t("x_repels_y", defendingLocation.getDisplayName(), Lang._t(attacker.type.name + "_displayName" + bs)));
				}
			}
			defendingLocation.addMessage(null, MapLocation.MessageType.REPEL, Lang._t("x_repels_y", defendingLocation.getDisplayName(), attacker.getName()), altTexts);
		}
		// Raiders with no armed ship left are removed and their victories zeroed, so no loot is
		// paid below; otherwise they head back to their own nest.
		if (cost(attackingFleet) == 0) {
			System.out.println("Total defeat");
			attackerVictories = 0;
			attacker.getFleets().remove(attackingFleet);
			attackingFleet.broadcastDestroyed(this);
		} else {
			System.out.println("Returning to base");
			// Go home!
			attackingFleet.travelTo(attacker, this);
		}
		System.out.println("Victories " + attackerVictories);
		
		// Final wrapup
		int lootAmount = 0;
		// Counts vic from 1 up to attackerVictories, so lootAmount ends equal to
		// attackerVictories, or 0 when that is 0.
		for (int vic = 1; attackerVictories >= vic; vic++) {
			lootAmount++;
		}
		attacker.money += lootAmount * 650;
		// Upgrade time from raids is only banked while the nest is not already upgrading.
		if (!attacker.upgrading) {
			attacker.upgradeAccumulator += lootAmount * attacker.type.upgradeMsPerRaidSuccess;
		}
		System.out.println("Attacker gets $" + lootAmount * 650);
		defendingLocation.economicDamage += lootAmount;
	}
	
	/**
	 * Abstract battle between two armed-cost strengths. Each round one side hits with odds of its
	 * strength over the total plus 1; the hitter adds a quarter of its strength to a damage pool,
	 * which kills random enemy units while it covers their full cost and carries the rest over.
	 * Rounds continue while each side exceeds half of the other, so they end once one side is more
	 * than twice the other.
	 */
	public strictfp void quickResolveCombat(Empire attacker, Fleet attackingFleet, FleetOwner defender, MapLocation defendingLocation, Random r) {
		Fleet defendingFleet = new Fleet(defendingLocation, this);
		for (Fleet f : defender.getFleets()) {
			if (f.location == defendingLocation) {
				defendingFleet = f;
				break;
			}
		}

		// AI values start at 100 and count all ships, armed or not; they feed only the
		// StrategicAI.attackFailed report.
		int attackerAIValue = 100, defenderAIValue = 100;
		for (Airship s : attackingFleet.getAllShips()) {
			attackerAIValue += s.getCost();
		}
		for (Airship s : defendingFleet.getAllShips()) {
			defenderAIValue += s.getCost();
		}
		for (Airship b : defendingLocation.getDefences()) {
			// Compound assignment truncates the double back to int, so a 250-cost building adds
			// 150.
			defenderAIValue += b.getCost() * BUILDING_MULT;
		}
		
		int attackerStrength = cost(attackingFleet), defenderStrength = cost(defendingFleet) + cost(defendingLocation.getDefences());
		int damageToAttacker = 0, damageToDefender = 0;
		
		// Example: 1000 against 500 never enters the loop because 500 is not greater than 500, and
		// the attacker wins outright below. 1000 against 600 fights until one side falls under
		// half of the other.
		while (attackerStrength > defenderStrength / 2 && defenderStrength > attackerStrength / 2) {
			int roll = r.nextInt(attackerStrength + defenderStrength + 1);
			if (roll < attackerStrength) {
				damageToDefender += attackerStrength / 4;
				while (!defendingFleet.actives.isEmpty() || !defendingFleet.reserve.isEmpty() || !defendingLocation.getDefences().isEmpty()) {
					int hitRoll = r.nextInt(defendingFleet.actives.size() + defendingFleet.reserve.size() + defendingLocation.getDefences().size());
					Airship hit;
					if (hitRoll < defendingFleet.actives.size()) {
						hit = defendingFleet.actives.get(hitRoll);
					} else {
						hitRoll -= defendingFleet.actives.size();
						if (hitRoll < defendingFleet.reserve.size()) {
							hit = defendingFleet.reserve.get(hitRoll);
						} else {
							hit = defendingLocation.getDefences().get(hitRoll - defendingFleet.reserve.size());
						}
					}
					int cost = hit.getCost();
					// Damage too small for the chosen unit stays in the pool for the next hit; a
					// unit cheaper than the pool still goes, and the loop tries another random
					// unit.
					if (damageToDefender < cost) {
						break;
					} else {
						// The unit sits in only one of these collections, so removing from all
						// three is enough without knowing which one.
						defendingFleet.actives.remove(hit);
						defendingFleet.reserve.remove(hit);
						defendingLocation.removeDefence(hit);
						if (defender instanceof Empire) {
							((Empire) defender).deaths += hit.crew.size();
						}
						damageToDefender -= cost;
						// Strength drops by the full cost even for unarmed ships, although only
						// armed ships counted toward it at the start.
						defenderStrength -= cost;
					}					
				}
			} else {
				damageToAttacker += defenderStrength / 4;
				while (!attackingFleet.actives.isEmpty() || !attackingFleet.reserve.isEmpty()) {
					int hitRoll = r.nextInt(attackingFleet.actives.size() + attackingFleet.reserve.size());
					Airship hit;
					if (hitRoll < attackingFleet.actives.size()) {
						hit = attackingFleet.actives.get(hitRoll);
					} else {
						hit = attackingFleet.reserve.get(hitRoll - attackingFleet.actives.size());
					}
					int cost = hit.getCost();
					if (damageToAttacker < cost) {
						break;
					} else {
						attackingFleet.actives.remove(hit);
						attackingFleet.reserve.remove(hit);
						attacker.deaths += hit.crew.size();
						damageToAttacker -= cost;
						attackerStrength -= cost;
					}					
				}
			}
		}
		
		// An emptied defending fleet is removed whichever side won.
		if (defendingFleet.actives.isEmpty() && defendingFleet.reserve.isEmpty()) {
			defender.getFleets().remove(defendingFleet);
			defendingFleet.broadcastDestroyed(this);
		}
		// Ties go to the attacker. A beaten attacker is destroyed if empty, otherwise marked to
		// flee, and the AI is told the attack failed.
		if (attackerStrength < defenderStrength) {
			if (attackingFleet.actives.isEmpty() && attackingFleet.reserve.isEmpty()) {
				attacker.getFleets().remove(attackingFleet);
				attackingFleet.broadcastDestroyed(this);			
			} else {
				attackingFleet.fleeDestinationNeeded = true;
			}
			StrategicAI.attackFailed(attacker, defendingLocation, attackerAIValue, defenderAIValue);
			defendingLocation.addMessage(null, MapLocation.MessageType.REPEL, Lang._t("x_repels_y", defendingLocation.getDisplayName(), attacker.name));
		} else {
			if (defendingLocation instanceof City) {
				Empire defendingEmpire = (Empire) defender;
				City defendingCity = (City) defendingLocation;
				// A captured city changes owners' lists and all path caches are cleared, since
				// ownership changes which places getConnection treats as friendly.
				defendingEmpire.cities.remove(defendingCity);
				clearPathCaches();
				// Retaking a city founded by the attacker needs no takeover; any other capture
				// starts a fresh takeover with no method chosen yet.
				defendingCity.takeoverNeeded = (defendingCity.originalEmpire != attacker);
				defendingCity.takeoverMethod = null;
				defendingCity.takeoverAmount = 0;
				attacker.cities.add(defendingCity);
				defendingCity.addMessage(null, MapLocation.MessageType.CONQUEST, Lang._t("x_conquers_y", attacker.name, defendingCity.name));
			} else if (defendingLocation instanceof MonsterNest) {
				MonsterNest nest = (MonsterNest) defendingLocation;
				if (nest.type != null) {
					nest.type.giveRewardTo(attacker, this);
					HashMap<Empire, String> altTexts = new HashMap<Empire, String>();
					for (Empire e : empires) {
						String bs = nest.type.bonusSuffix(e);
						if (!bs.isEmpty()) {
							altTexts.put(e, Lang._t("x_defeats_" + nest.type.name + bs, attacker.name));
						}
					}
					
					defendingLocation.addMessage(null, MapLocation.MessageType.CLEAR_NEST, Lang._t("x_defeats_" + nest.type.name, attacker.name), altTexts);
				}
				// The nest is cleared whether or not it had a type; a reward and message come only
				// when a type was set.
				nest.clear(this);
			}
		}
		
		// Runs in every outcome, so a fought-over location loses its pending construction target.
		defendingLocation.setConstructionTarget(null);
	}
	
	/**
	 * Scans empires in list order and returns the first player-controlled empire's pending battle
	 * with a new conquestID; later player empires are served by later calls.
	 */
	public strictfp CombatInfo getNextCombat(AirshipGame g, CampaignWorld cw) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			if (e.playerControlled) {
				CombatInfo ci = getCombatFor(e, g, cw);
				if (ci != null) {
					ci.combat.conquestID = ++combatIDCounter;
					return ci;
				}
			}
		}
		return null;
	}

	/**
	 * Priority for one player empire: its own fleet sitting at a foreign location (except an empty
	 * nest) attacks there; then its fleet that has reached an intercept target; then another
	 * empire's fleet inside one of its cities; then a nest fleet raiding one of its cities. Fleets
	 * waiting for a flee destination are ignored everywhere.
	 */
	private strictfp CombatInfo getCombatFor(Empire e, AirshipGame g, CampaignWorld cw) {
		// Did you split and start an intercept?
		for (int fi = 0, fsz = e.getFleets().size(); fi < fsz; fi++) {
			Fleet f = e.getFleets().get(fi);
			if (f.location != null && !f.fleeDestinationNeeded && !e.cities.contains(f.location) && (!(f.location instanceof MonsterNest) || ((MonsterNest) f.location).type != null)) {
				return makeCombat(cw, e, f, defender(f.location), f.location, false, g);
			}
			if (f.interceptTarget != null &&!f.fleeDestinationNeeded && f.progress >= f.transitDistance()) {
				return makeInterceptCombat(cw, e, f, owner(f.interceptTarget), f.interceptTarget, false, g);
			}
		}
		// Is someone attacking you?
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire attacker = empires.get(ei);
			if (attacker == e) {
				continue;
			}
			for (int fi = 0, fsz = attacker.getFleets().size(); fi < fsz; fi++) {
				Fleet f = attacker.getFleets().get(fi);
				if (f.location != null && !f.fleeDestinationNeeded && e.cities.contains(f.location)) {
					return makeCombat(cw, attacker, f, e, f.location, true, g);
				}
			}
		}
		// Are monsters attacking you?
		for (int ni = 0, nsz = nests.size(); ni < nsz; ni++) {
			MonsterNest attacker = nests.get(ni);
			for (int fi = 0, fsz = attacker.getFleets().size(); fi < fsz; fi++) {
				Fleet f = attacker.getFleets().get(fi);
				if (f.location != null && !f.fleeDestinationNeeded && e.cities.contains(f.location)) {
					return makeRaid(cw, attacker, f, e, (City) f.location, g);
				}
			}
		}
		return null;
	}
	
	/**
	 * A new list with the cities of every empire, in empire order.
	 */
	public strictfp ArrayList<City> cities() {
		ArrayList<City> cs = new ArrayList<>();
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			cs.addAll(e.cities);
		}
		return cs;
	}
	
	/**
	 * Locations that are FleetOwners, such as nests, defend themselves; a city is defended by its
	 * owning empire; anything else gives null.
	 */
	public strictfp FleetOwner defender(MapLocation loc) {
		if (loc instanceof FleetOwner) {
			return (FleetOwner) loc;
		}
		if (loc instanceof City) {
			return owner((City) loc);
		}
		return null;
	}
	
	/**
	 * Linear search over empires; returns null for a city no empire lists.
	 */
	public strictfp Empire owner(City c) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			if (e.cities.contains(c)) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Empires are searched before nests; null means no owner lists this fleet, which
	 * cleanupMissingInterceptFleets uses as a sign the fleet is gone.
	 */
	public strictfp FleetOwner owner(Fleet f) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			if (e.getFleets().contains(f)) {
				return e;
			}
		}
		for (int ni = 0, nsz = nests.size(); ni < nsz; ni++) {
			MonsterNest n = nests.get(ni);
			if (n.getFleets().contains(f)) {
				return n;
			}
		}
		return null;
	}
	
	public strictfp Empire owner(Spy spy) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			if (e.spies.contains(spy)) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Sends the selected ships of fleet toward destination in one of three ways: merge them into
	 * another fleet of the same owner on the same cell, with the same destination and flying
	 * ability; move the whole fleet; or split them off into a new fleet. Returns the fleet now
	 * carrying the selection, or null when a split-off fleet cannot reach the destination. A null
	 * fleet or empty selection returns the fleet unchanged.
	 */
	public strictfp Fleet travelTo(Fleet fleet, ArrayList<Airship> selection, MapLocation destination) {
		if (fleet == null || selection.isEmpty()) {
			return fleet;
		}
		
		FleetOwner owner = owner(fleet);
		boolean selectionCanFly = true;
		for (Airship ship : selection) {
			// One ground ship makes the whole selection non-flying, so it only joins non-flying
			// fleets.
			if (ship.type.onGround) { selectionCanFly = false; break; }
		}
		
		for (Fleet f : owner.getFleets()) {
			if (selectionCanFly == f.canFly() && f != fleet && f.destination == destination && f.intX() == fleet.intX() && f.intY() == fleet.intY()) {
				// We can just merge with this fleet.
				f.reserve.addAll(selection);
				fleet.actives.removeAll(selection);
				fleet.reserve.removeAll(selection);
				if (fleet.actives.isEmpty() && fleet.reserve.isEmpty()) {
					owner.getFleets().remove(fleet);
					fleet.broadcastDestroyed(this);
				}
				return f;
			}
		}
		
		// No mergeable sub-fleet found. So either change the original fleet's destination, or split a new fleet off.
		if (selection.containsAll(fleet.actives) && selection.containsAll(fleet.reserve) && fleet.canTravelTo(destination, this, owner)) {
			fleet.travelTo(destination, this);
			fleet.fleeDestinationNeeded = false;
		} else {
			Fleet f = new Fleet(fleet, this);
			f.actives.retainAll(selection);
			f.reserve.retainAll(selection);
			// Reachability is checked before any ship leaves the original fleet, so a failed split
			// returns null with the original fleet unchanged.
			if (!f.canTravelTo(destination, this, owner)) {
				return null;
			}
			owner.getFleets().add(f);
			fleet.actives.removeAll(selection);
			fleet.reserve.removeAll(selection);
			if (fleet.actives.isEmpty() && fleet.reserve.isEmpty()) {
				owner.getFleets().remove(fleet);
				fleet.broadcastDestroyed(this);
			} else if (fleet.location != null && defender(fleet.location) == owner) {
				fleet.location.layoutGarrison(fleet);
			}
			fleet = f;
			fleet.travelTo(destination, this);
		}
		
		return fleet;
	}
	
	/**
	 * Pays the action's cost, then draws 0 to 99. Below the chance is a success; a failed roll
	 * below twice the chance also loses the spy. With a chance of 30, rolls 0 to 29 succeed, 30 to
	 * 59 fail with capture and 60 to 99 fail plainly. The result object goes to both the acting
	 * empire and the city's owner.
	 */
	public strictfp void doCitySpyAction(Spy.CitySpyAction a, Empire e, City c) {
		Empire victim = owner(c);
		Spy spy = e.getSpyFor(c);
		if (spy == null) { return; }
		// Nothing is paid or rolled when e has no spy there, the action is unavailable or the cost
		// exceeds e's money.
		if (!a.available(spy, c, this) || a.cost(spy, e, c, this) > e.getMoney()) { return; }
		e.setMoney(e.getMoney() - a.cost(spy, e, c, this));
		int roll = r.nextInt(100);
		int chance = a.successChance(spy, e, c, this);
		boolean success = roll < chance;
		boolean abjectFailure = roll < chance * 2;
		SpyActionResult sar;
		
		if (success) {
			Utils.Pair<String, String> myYourText = a.success(spy, c, this);
			// Success in one's own city resets its alert level, while success in a foreign city
			// raises the alert by 15000.
			if (owner(c) == e) {
				c.alertAmount = 0;
			} else {
				c.alertAmount += 15000;
			}
			sar = new SpyActionResult(a, true, c, e, victim, myYourText.a, myYourText.b);
		} else {
			Utils.Pair<String, String> myYourText = a.failure(spy, c, this);
			if (abjectFailure) {
				e.spies.remove(spy);
				sar = new SpyActionResult(a, false, c, e, victim, myYourText.a + " " + Lang._t("Your_spy_has_been_captured"), myYourText.b);
			} else {
				sar = new SpyActionResult(a, false, c, e, victim, myYourText.a, myYourText.b);
			}
		}
		e.spyActionResults.add(sar);
		victim.spyActionResults.add(sar);
	}
	
	/**
	 * Same roll, alert and capture rules as doCitySpyAction, for actions aimed at one ship; this
	 * variant checks only the cost before acting, not availability.
	 */
	public strictfp void doShipSpyAction2(Spy.ShipSpyAction a, Empire e, City c, Airship ship) {
		Empire victim = owner(c);
		Spy spy = e.getSpyFor(c);
		if (spy == null) { return; }
		if (a.cost(ship, spy, e, c, this) > e.getMoney()) { return; }
		e.setMoney(e.getMoney() - a.cost(ship, spy, e, c, this));
		int roll = r.nextInt(100);
		int chance = a.successChance(ship, spy, e, c, this);
		boolean success = roll < chance;
		boolean abjectFailure = roll < chance * 2;
		SpyActionResult sar;
		
		if (success) {
			Utils.Pair<String, String> myYourText = a.success(ship, spy, c, this);
			if (owner(c) == e) {
				c.alertAmount = 0;
			} else {
				c.alertAmount += 15000;
			}
			sar = new SpyActionResult(a, true, c, e, victim, myYourText.a, myYourText.b);
		} else {
			Utils.Pair<String, String> myYourText = a.failure(ship, spy, c, this);
			if (abjectFailure) {
				e.spies.remove(spy);
				sar = new SpyActionResult(a, false, c, e, victim, myYourText.a + " " + Lang._t("Your_spy_has_been_captured"), myYourText.b);
			} else {
				sar = new SpyActionResult(a, false, c, e, victim, myYourText.a, myYourText.b);
			}
		}
		e.spyActionResults.add(sar);
		victim.spyActionResults.add(sar);
	}
	
	/**
	 * Builds an interactive raid: side 0 is the nest's fleet, side 1 the city's defences plus its
	 * garrison, with time of day drawn from the city's landscape and season, and scenery from the
	 * attacker's cell. It passes 1 as the same argument makeCombat uses when the player defends,
	 * and the loot cap uses the same formula as quickResolveRaid.
	 */
	private strictfp CombatInfo makeRaid(CampaignWorld cw, MonsterNest attacker, Fleet attackingFleet, Empire defender, City defendingLoc, AirshipGame g) {
		Combat c = new Combat(g, TimeOfDay.getRandom(r, defendingLoc.ground.landscapeType, Season.getSeason(age)), r, cw);
		c.recording.header.type = Recording.Header.Type.STRATEGIC;
		c.recording.header.placeName = defendingLoc.getDisplayName();
		c.backgroundFlavor = getBackground(attackingFleet.intX(), attackingFleet.intY());
		
		c.sides.get(0).arms = attacker.getArms();
		c.sides.get(0).setName(attacker.getNameOrTranslationKey(), attacker.nameIsTranslationKey());
		c.sides.get(0).bonuses = attacker.bonuses();
		c.sides.get(0).ships.addAll(attackingFleet.actives);
		c.sides.get(0).reserve.addAll(attackingFleet.reserve);
		c.sides.get(1).arms = defender.getArms();
		c.sides.get(1).setName(defender.getNameOrTranslationKey(), defender.nameIsTranslationKey());
		c.sides.get(1).bonuses = defender.bonuses();
		c.sides.get(1).ships.addAll(defendingLoc.getDefences());
		Fleet f = getGarrison(defendingLoc);
		if (f != null) {
			c.sides.get(1).ships.addAll(f.actives);
			c.sides.get(1).reserve.addAll(f.reserve);
			ArrayList<Airship> l = new ArrayList<>(f.actives);
			l.retainAll(f.reserve);
			// Only logs a ship listed as both active and reserve in the garrison; the combat is
			// built anyway.
			if (!l.isEmpty()) {
				System.out.println("ACTIVE-RESERVE OVERLAP");
			}
		}
		for (Airship ship : c.sides.get(0).ships) {
			ship.setBaseBonuses(attacker.bonuses());
		}
		for (Airship ship : c.sides.get(1).ships) {
			ship.setBaseBonuses(defender.bonuses());
		}
		c.landFormations.add(defendingLoc.ground);
		for (LandFormation lf : defendingLoc.floaters) {
			c.landFormations.add(lf);
		}
		c.sides.get(0).layoutShips(c, false);
		c.sides.get(1).layoutShips(c, true);
		
		c.isRaid = true;
		c.maxLootAmount = StrictMath.min(3, 4 - defendingLoc.economicDamage);
		
		return new CombatInfo(c, attackingFleet, f, defendingLoc, 1, false, attacker.getAIQuality(this));
	}

	/**
	 * Builds an interactive battle at a city or nest. Side 0 is the attacking empire's fleet, side
	 * 1 the location's defences and garrison, and the land formations are the location's ground
	 * plus its floaters. The AI quality passed on is that of the side the player is not on.
	 */
	private strictfp CombatInfo makeCombat(CampaignWorld cw, Empire attacker, Fleet attackingFleet, FleetOwner defender, MapLocation defendingLoc, boolean playerDefending, AirshipGame g) {
		Combat c = new Combat(g, TimeOfDay.getRandom(r, defendingLoc.ground.landscapeType, Season.getSeason(age)), r, cw);
		
		// A speed vote is set up only when channel players control both the attacker and the
		// defender, since a single voter leaves the map at size 1.
		if (cw.channelPlayers != null) {
			HashMap<Integer, CombatSpeed> speedVoters = new HashMap<Integer, CombatSpeed>();
			for (StrategicPlayerInfo spi : cw.channelPlayers.values()) {
				if (spi.empire != attacker && spi.empire != defender) { continue; }
				speedVoters.put(spi.id, CombatSpeed.NORMAL);
			}
			if (speedVoters.size() > 1) {
				c.speedVoters = speedVoters;
			}
		}
		
		c.recording.header.type = Recording.Header.Type.STRATEGIC;
		c.recording.header.placeName = (defendingLoc == null) ? null : defendingLoc.getDisplayName();
		c.backgroundFlavor = getBackground(attackingFleet.intX(), attackingFleet.intY());
		
		c.sides.get(0).arms = attacker.arms;
		c.sides.get(0).setName(attacker.getNameOrTranslationKey(), attacker.nameIsTranslationKey());
		c.sides.get(0).bonuses = attacker.bonuses();
		c.sides.get(0).ships.addAll(attackingFleet.actives);
		c.sides.get(0).reserve.addAll(attackingFleet.reserve);
		c.sides.get(1).arms = defender.getArms();
		c.sides.get(1).setName(defender.getNameOrTranslationKey(), defender.nameIsTranslationKey());
		c.sides.get(1).bonuses = defender.bonuses();
		c.sides.get(1).ships.addAll(defendingLoc.getDefences());
		Fleet f = getGarrison(defendingLoc);
		if (f != null) {
			c.sides.get(1).ships.addAll(f.actives);
			c.sides.get(1).reserve.addAll(f.reserve);
			ArrayList<Airship> l = new ArrayList<>(f.actives);
			l.retainAll(f.reserve);
			if (!l.isEmpty()) {
				System.out.println("ACTIVE-RESERVE OVERLAP");
			}
		}
		
		// Consistency check only: each defending ship should appear exactly once across ships and
		// reserve; mismatches are logged and setup goes on.
		Combat.Side side = c.sides.get(1);
		for (Airship ship : side.ships) {
			int count = 0;
			for (Airship ship2 : side.ships) {
				if (ship == ship2) { ++count; }
			}
			for (Airship ship2 : side.reserve) {
				if (ship == ship2) { ++count; }
			}
			if (count != 1) {
				System.out.println("Miscount in combat setup: " + count);
			}			
		}
		for (Airship ship : side.reserve) {
			int count = 0;
			for (Airship ship2 : side.ships) {
				if (ship == ship2) { ++count; }
			}
			for (Airship ship2 : side.reserve) {
				if (ship == ship2) { ++count; }
			}
			if (count != 1) {
				System.out.println("Miscount in combat setup: " + count);
			}
		}
		
		for (Airship ship : c.sides.get(0).ships) {
			ship.setBaseBonuses(attacker.bonuses());
		}
		for (Airship ship : c.sides.get(1).ships) {
			ship.setBaseBonuses(defender.bonuses());
		}
		c.landFormations.add(defendingLoc.ground);
		for (LandFormation lf : defendingLoc.floaters) {
			c.landFormations.add(lf);
		}
		c.sides.get(0).layoutShips(c, false);
		c.sides.get(1).layoutShips(c, true);
		
		return new CombatInfo(c, attackingFleet, f, defendingLoc, playerDefending ? 1 : 0, false, playerDefending ? attacker.getAIQuality(this) : defender.getAIQuality(this));
	}
	
	/**
	 * Builds a battle between an interceptor and its target fleet away from any location. Scenery
	 * comes from the cell, the landscape from that scenery, and a fresh set of land formations is
	 * generated, so the combat has no place name and no location.
	 */
	private strictfp CombatInfo makeInterceptCombat(CampaignWorld cw, Empire attacker, Fleet attackingFleet, FleetOwner defender, Fleet defendingFleet, boolean playerDefending, AirshipGame g) {
		CombatBackgroundFlavor cbf = getBackground(attackingFleet.intX(), attackingFleet.intY());
		LandscapeType lt = cbf.getLandscapeType(r);
		Combat c = new Combat(g, TimeOfDay.getRandom(r, lt, Season.getSeason(age)), r, cw);
		
		if (cw.channelPlayers != null) {
			HashMap<Integer, CombatSpeed> speedVoters = new HashMap<Integer, CombatSpeed>();
			for (StrategicPlayerInfo spi : cw.channelPlayers.values()) {
				if (spi.empire != attacker && spi.empire != defender) { continue; }
				speedVoters.put(spi.id, CombatSpeed.NORMAL);
			}
			if (speedVoters.size() > 1) {
				c.speedVoters = speedVoters;
			}
		}
		
		c.recording.header.type = Recording.Header.Type.STRATEGIC;
		c.recording.header.placeName = null;
		c.backgroundFlavor = cbf;
		
		c.sides.get(0).arms = attacker.arms;
		c.sides.get(0).setName(attacker.getNameOrTranslationKey(), attacker.nameIsTranslationKey());
		c.sides.get(0).bonuses = attacker.bonuses();
		c.sides.get(0).ships.addAll(attackingFleet.actives);
		c.sides.get(0).reserve.addAll(attackingFleet.reserve);
		c.sides.get(1).arms = defender.getArms();
		c.sides.get(1).setName(defender.getNameOrTranslationKey(), defender.nameIsTranslationKey());
		c.sides.get(1).bonuses = defender.bonuses();
		
		// Over water the defender's ground ships are left out of the battle entirely.
		if (water[defendingFleet.intY()][defendingFleet.intX()]) {
			for (Airship ship : defendingFleet.actives) {
				if (!ship.type.onGround) {
					c.sides.get(1).ships.add(ship);
				}
			}
			for (Airship ship : defendingFleet.reserve) {
				if (!ship.type.onGround) {
					c.sides.get(1).reserve.add(ship);
				}
			}
		} else {
			c.sides.get(1).ships.addAll(defendingFleet.actives);
			c.sides.get(1).reserve.addAll(defendingFleet.reserve);		
		}
		
		for (Airship ship : c.sides.get(0).ships) {
			ship.setBaseBonuses(attacker.bonuses());
		}
		for (Airship ship : c.sides.get(1).ships) {
			ship.setBaseBonuses(defender.bonuses());
		}
		Utils.Pair<LandFormation, List<LandFormation>> p = LandFormation.generate(r, false, lt);
		c.landFormations.add(p.a);
		c.landFormations.addAll(p.b);
		c.sides.get(0).layoutShips(c, false);
		c.sides.get(1).layoutShips(c, true);
		
		return new CombatInfo(c, attackingFleet, defendingFleet, null, playerDefending ? 1 : 0, false, playerDefending ? attacker.getAIQuality(this) : defender.getAIQuality(this));
	}
	
	/**
	 * Picks the flavour of the nearest mountain, forest or swamp within 70 cells (squared distance
	 * under 4900); sea creatures still tighten the nearest distance, so land features farther than
	 * them are ignored later in the list. If nothing changed the default plains, any water in a 40
	 * by 40 window around the cell turns it into sea.
	 */
	public strictfp CombatBackgroundFlavor getBackground(int x, int y) {
		CombatBackgroundFlavor cbf = CombatBackgroundFlavor.ofName("plains");
		int closest = 80 * 80;
		for (TerrainFeature tf : features) {
			int distSq = (tf.x - x) * (tf.x - x) + (tf.y - y) * (tf.y - y);
			if (distSq < 70 * 70 && distSq < closest) {
				closest = distSq;
				switch (tf.type) {
					case MOUNTAIN:
						cbf = CombatBackgroundFlavor.ofName("mountain");
						break;
					case FOREST:
						cbf = CombatBackgroundFlavor.ofName("forest");
						break;
					case SWAMP:
						cbf = CombatBackgroundFlavor.ofName("swamps");
						break;
				}
			}
		}
		if (cbf == CombatBackgroundFlavor.ofName("plains")) {
			for (int dy = -20; dy < 20; dy++) {
				for (int dx = -20; dx < 20; dx++) {
					int ny = y + dy, nx = x + dx;
					if (ny >= 0 && nx >= 0 && ny < water.length && nx < water[0].length && water[ny][nx]) {
						cbf = CombatBackgroundFlavor.ofName("sea");
						return cbf;
					}
				}
			}
		}
		return cbf;
	}
	
	/**
	 * Removes the empire, clears originalEmpire wherever it pointed at the removed empire, and
	 * reports each of its fleets as destroyed; its cities are not moved anywhere.
	 */
	public strictfp void removeEmpire(Empire c) {
		empires.remove(c);
		for (Empire e : empires) {
			for (City city : e.cities) {
				if (city.originalEmpire == c) {
					city.originalEmpire = null;
				}
			}
		}
		for (Fleet f : c.getFleets()) {
			f.broadcastDestroyed(this);
		}
	}

	/**
	 * Returns the first fleet of the location's owner stationed there, or null when none is; other
	 * location types give null.
	 */
	public strictfp Fleet getGarrison(MapLocation loc) {
		if (loc instanceof City) {
			Empire o = owner((City) loc);
			for (Fleet f : o.getFleets()) {
				if (f.location == loc) {
					return f;
				}
			}			
		} else if (loc instanceof MonsterNest) {
			for (Fleet f : ((MonsterNest) loc).getFleets()) {
				if (f.location == loc) {
					return f;
				}
			}			
		}
		return null;
	}

	/**
	 * Cities and nests draw ids from one range, so one search over both resolves any location id.
	 */
	public strictfp MapLocation getMapLocation(int id) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			for (int ci = 0, csz = e.cities.size(); ci < csz; ci++) {
				City c = e.cities.get(ci);
				if (c.id == id) {
					return c;
				}
			}
		}
		for (int ni = 0, nsz = nests.size(); ni < nsz; ni++) {
			MonsterNest n = nests.get(ni);
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}
	
	public strictfp City getCity(int id) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			for (int ci = 0, csz = e.cities.size(); ci < csz; ci++) {
				City c = e.cities.get(ci);
				if (c.id == id) {
					return c;
				}
			}
		}		
		return null;
	}
	
	public strictfp Empire getEmpire(int id) {
		for (Empire e : empires) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Searches the empire's fleets first, then its city defences, matching by networkID.
	 */
	public strictfp Airship getShipOfEmpire(Empire e, String networkID) {
		for (Fleet f : e.getFleets()) {
			for (Airship s : f.getAllShips()) {
				if (s.networkID.equals(networkID)) { return s; }
			}
		}
		for (City c : e.cities) {
			for (Airship s : c.getDefences()) {
				if (s.networkID.equals(networkID)) { return s; }
			}			
		}
		return null;
	}
	
	/**
	 * Puts the given ship object in place of the first ship with the same networkID, searching
	 * empire fleets, city defences, nest fleets and nest defences in that order; returns false
	 * when no ship matches.
	 */
	public strictfp boolean replaceShipByID(Airship ship) {
		for (Empire e : empires) {
			for (Fleet f : e.getFleets()) {
				for (int i = 0; i < f.actives.size(); i++) {
					if (f.actives.get(i).networkID.equals(ship.networkID)) {
						f.actives.set(i, ship);
						return true;
					}
				}
				for (int i = 0; i < f.reserve.size(); i++) {
					if (f.reserve.get(i).networkID.equals(ship.networkID)) {
						f.reserve.set(i, ship);
						return true;
					}
				}
			}
			for (City c : e.cities) {
				for (int i = 0; i < c.defences.size(); i++) {
					if (c.defences.get(i).networkID.equals(ship.networkID)) {
						c.defences.set(i, ship);
						return true;
					}
				}
			}
		}
		for (MonsterNest n : nests) {
			for (Fleet f : n.getFleets()) {
				for (int i = 0; i < f.actives.size(); i++) {
					if (f.actives.get(i).networkID.equals(ship.networkID)) {
						f.actives.set(i, ship);
						return true;
					}
				}
				for (int i = 0; i < f.reserve.size(); i++) {
					if (f.reserve.get(i).networkID.equals(ship.networkID)) {
						f.reserve.set(i, ship);
						return true;
					}
				}
			}
			for (int i = 0; i < n.defences.size(); i++) {
				if (n.defences.get(i).networkID.equals(ship.networkID)) {
					n.defences.set(i, ship);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Covers empire fleets and city defences (through getShipOfEmpire) and nest fleets; nest
	 * defences are not searched here.
	 */
	public strictfp Airship getShip(String networkID) {
		for (Empire e : empires) {
			Airship s = getShipOfEmpire(e, networkID);
			if (s != null) { return s; }			
		}
		for (MonsterNest mn : nests) {
			for (Fleet f : mn.getFleets()) {
				for (Airship s : f.getAllShips()) {
					if (s.networkID.equals(networkID)) { return s; }
				}				
			}
		}
		return null;
	}
	
	public strictfp Fleet getFleet(int fleetID) {
		for (Empire e : empires) {
			for (Fleet f : e.getFleets()) {
				if (f.id == fleetID) {
					return f;
				}
			}
		}
		for (MonsterNest mn : nests) {
			for (Fleet f : mn.getFleets()) {
				if (f.id == fleetID) {
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * One more than the largest id in use, and 1 when there are no empires; gaps left by removed
	 * empires are not reused.
	 */
	public strictfp int getFreeEmpireID() {
		int id = 1;
		for (Empire e : empires) {
			id = StrictMath.max(id, e.id + 1);
		}
		return id;
	}
	
	/**
	 * Only records settings and seeds r; no terrain or empire exists until doSetup has run every
	 * setup stage.
	 */
	public WorldMap(String worldID, long seed, MapSize size, DifficultyLevel dl, AirshipGame g, List<StrategicSetupInfo> setupInfos, Locale l, SeaLevelSetting seaLevelSetting, MonsterSetting monsterity, TechSpeedSetting techSpeed, int techTier, boolean strategicRapidCommands) {
		this.g = g;
		System.out.println("seed " + seed);
		this.r = new Random(seed);
		this.worldID = worldID;
		this.size = size;
		this.difficulty = dl;
		this.setupInfos = setupInfos;
		this.lang = l;
		this.seaLevelSetting = seaLevelSetting;
		this.monsterity = monsterity;
		this.techSpeed = techSpeed;
		this.startingTechTier = techTier;
		this.strategicRapidCommands = strategicRapidCommands;
		stats = new HistoryStats();
	}
	
	/**
	 * Starting cash of 2500 to 2999, whoever controls the city.
	 */
	private strictfp int money(boolean isPlayerControlled, City city, Random r) {
		return 2500 + r.nextInt(500);
	}
	
	/**
	 * Town income of 15 to 29.
	 */
	private strictfp int townIncome(boolean isPlayerControlled, City city, Random r) {
		return 15 + r.nextInt(15);
	}
	
	/**
	 * Players get the difficulty's fixed income; computer capitals get 50 to 89.
	 */
	private strictfp int income(boolean isPlayerControlled, City city, Random r) {
		if (isPlayerControlled) {
			return difficulty.playerIncome;
		} else {
			return 50 + r.nextInt(40);
		}
	}
	
	/**
	 * Computer capitals draw a level from 1 up to one below the number of shipyard sizes, using
	 * the field r rather than a parameter.
	 */
	private strictfp int shipyardLevel(boolean isPlayerControlled, City city) {
		if (isPlayerControlled) {
			return difficulty.playerShipyardLevel;
		} else {
			return 1 + r.nextInt(City.SHIPYARD_SIZES.length - 1);
		}
	}
	
	/**
	 * Needed whenever ownership or roads change, since cached routes may now cross newly hostile
	 * places.
	 */
	public strictfp void clearPathCaches() {
		for (Empire e : empires) {
			for (Fleet f : e.getFleets()) {
				f.clearPathCache();
			}
		}
		for (MonsterNest n : nests) {
			for (Fleet f : n.getFleets()) {
				f.clearPathCache();
			}
		}
	}

	/**
	 * Height is 1 minus a sum of Perlin noise terms and a diagonal tilt, and a cell is water below
	 * the sea-level boundary. Then each 8-connected water body is flood-filled, and a body that
	 * never touches the map edge becomes land, so the sea left is edge-connected.
	 */
	private strictfp double[][] genGrid(Random r, MapSize size) {
		Perlin p = new Perlin(r);
		water = new boolean[size.gridSize][size.gridSize];
		double[][] height = new double[size.gridSize][size.gridSize];
		
		for (int y = 0; y < size.gridSize; y++) {
			for (int x = 0; x < size.gridSize; x++) {
				height[y][x] = 1 - (
						p.pnoise(x * 0.01 * 256 / size.gridSize, y * 0.01 * 256 / size.gridSize, 0)
						+ p.pnoise((x - y) * 0.01 * 256 / size.gridSize, x * 0.02 * 256 / size.gridSize, y * 0.02 * 256 / size.gridSize)
						+ (x + y) * seaLevelSetting.tilt * 256 / size.gridSize
						+ p.pnoise(x * 0.02 * SCALE_FACTOR + 908, y * 0.02 * SCALE_FACTOR + 9018, y * 0.00176 * 1)
						* 0.2
					);
				water[y][x] = height[y][x] < seaLevelSetting.boundary;
			}
		}
		
		// Remove central lakes
		LinkedList<int[]> q = new LinkedList<>();
		byte[][] visited = new byte[water.length][water[0].length];
		byte id = 0;
		for (int y = 0; y < water.length; y++) {
			for (int x = 0; x < water[0].length; x++) {
				if (water[y][x] && visited[y][x] == 0) {
					boolean atEdge = false;
					++id;
					visited[y][x] = id;
					q.add(new int[] { x, y });
					while (!q.isEmpty()) {
						int[] xy = q.pop();
						int qx = xy[0], qy = xy[1];
						if (qx == 0 || qx == water[0].length - 1 || qy == 0 || qy == water.length - 1) { atEdge = true; }
						for (int dy = -1; dy < 2; dy++) { if (qy + dy < 0 || qy + dy >= water.length) { continue; }
						for (int dx = -1; dx < 2; dx++) { if (qx + dx < 0 || qx + dx >= water[0].length) { continue; }
							if (water[qy + dy][qx + dx] && visited[qy + dy][qx + dx] == 0) {
								visited[qy + dy][qx + dx] = id;
								q.add(new int[] { qx + dx, qy + dy });
							}
						}
						}
					}
					// The whole grid is scanned for this body's id to turn its cells into land.
					if (!atEdge) {
						for (int y2 = 0; y2 < water.length; y2++) {
							for (int x2 = 0; x2 < water[0].length; x2++) {
								if (visited[y2][x2] == id) {
									water[y2][x2] = false;
								}
							}
						}
					}
				}
			}
		}
		
		return height;
	}
	
	/**
	 * Scans a square of half-width scaled(searchRange) row by row and returns the first land cell
	 * that is at least scaled(40) from every edge and has water among its 8 neighbours; null if
	 * none. searchRange 40 gives an 11 by 11 window.
	 */
	private strictfp Utils.Pair<Integer, Integer> coastalize(Utils.Pair<Integer, Integer> p, int searchRange) {
		for (int dy = -scaled(searchRange); dy < scaled(searchRange) + 1; dy++) {
		for (int dx = -scaled(searchRange); dx < scaled(searchRange) + 1; dx++) {
			int xx = p.a + dx;
			int yy = p.b + dy;
			if (xx < scaled(40) || xx >= size.gridSize - scaled(40) || yy < scaled(40) || yy >= size.gridSize - scaled(40)) { continue; }
			if (water[yy][xx]) { continue; }
			for (int dy2 = -1; dy2 < 2; dy2++) {
			for (int dx2 = -1; dx2 < 2; dx2++) {
				if (xx + dx2 < 0 || xx + dx2 >= size.gridSize || yy + dy2 < 0 || yy + dy2 >= size.gridSize) { continue; }
				if (water[yy + dy2][xx + dx2]) {
					return new Utils.Pair<>(xx, yy);
				}				
			}
			}
		}
		}
		return null;
	}
	
	/**
	 * Draws random land cells until one keeps clear of cities, terrain features and nests, moving
	 * it to the coast when coastalize finds a spot. Gives up with null after 12000 tries, and
	 * every 1000 tries halves minDist with a floor of 3: 25 becomes 12, then 6, then 3.
	 */
	private strictfp Utils.Pair<Integer, Integer> findMapLocationSpot(Random r, int minDist, Empire closestToCapital) {
		int iters = 0;
		l1:
		while (true) {
			if (iters++ >= 12000) {
				return null;
			}
			if (iters % 1000 == 0) {
				minDist = StrictMath.max(3, minDist / 2);
			}
			// x starts scaled(40) in and y starts at 3, and the ranges stop short of the far edges
			// by the scaled margins.
			Utils.Pair<Integer, Integer> p = new Utils.Pair<>(scaled(40) + r.nextInt(water[0].length - scaled(200)), 3 + r.nextInt(water.length - scaled(100)));
			if (water[p.b][p.a]) { continue; }
			// Coastalise
			Utils.Pair<Integer, Integer> cp = coastalize(p, 40);
			boolean coastalized = (cp != null);
			p = (coastalized) ? cp : p;
			if (water[p.b][p.a]) { continue; }
			City closestCity = null;
			double closestCityDSq = 0;
			// Min distance from cities
			for (Empire e : empires) {
				for (City c : e.cities) {
					double dSq = (c.x - p.a) * (c.x - p.a) + (c.y - p.b) * (c.y - p.b);
					if (closestCity == null || closestCityDSq > dSq) {
						closestCity = c;
						closestCityDSq = dSq;
					}
					if (dSq < minDist * minDist) {
						continue l1;
					}
				}
			}
			// Enforce closest to capital, if asked for
			if (closestToCapital != null) {
				City c = closestToCapital.cities.get(0);
				if (iters < 5000 && closestCity != null && closestCity != c) { continue; }
				double capitalDist = (c.x - p.a) * (c.x - p.a) + (c.y - p.b) * (c.y - p.b);
				if (iters < 8000 && closestCity != null && closestCityDSq * 4 < capitalDist) { continue; }
			}
			// Min distance from towns too
			for (Empire e : empires) {
				for (City c : e.cities) {
					double dSq = (c.x - p.a) * (c.x - p.a) + (c.y - p.b) * (c.y - p.b);
					if (dSq < minDist * minDist) {
						continue l1;
					}
				}
			}
			// Keep away from terrain features
			for (TerrainFeature f : features) {
				// scaledSq(400) is 400 / 64 = 6, so spots within about 2.4 cells of a feature are
				// refused.
				if ((f.x - p.a) * (f.x - p.a) + (f.y - p.b) * (f.y - p.b) < scaledSq(20 * 20)) {
					continue l1;
				}				
			}
			// Min distance from monster nests too
			for (MonsterNest n : nests) {
				if ((n.x - p.a) * (n.x - p.a) + (n.y - p.b) * (n.y - p.b) < minDist * minDist) {
					continue l1;
				}				
			}
			return p;
		}
	}
	
	/**
	 * Adds to every cell closer than r to the centre, falling linearly from amt at the centre to
	 * amt / 2 at the rim, where amt / 2 is integer division. With amt 6 and r 5, the centre gains
	 * 6 and a cell at distance 2.5 gains 1.5 + 3 = 4.5.
	 */
	private strictfp void blitBlob(double[][] resistance, int x, int y, int r, int amt) {
		for (int dy = -r; dy <= r * 2; dy++) {
			int yy = y + dy;
			if (yy < 0 || yy >= resistance.length) { continue; }
			for (int dx = -r; dx <= r * 2; dx++) {
				int xx = x + dx;
				if (xx < 0 || xx >= resistance[0].length) { continue; }
				double d = StrictMath.sqrt((x - xx) * (x - xx) + (y - yy) * (y - yy));
				if (d < r) {
					double a = amt * (r - d) / r / 2 + amt / 2;
					resistance[yy][xx] += a;
				}
			}			
		}		
	}
	
	/**
	 * Caps resistance at max inside the same disk shape blitBlob uses.
	 */
	private strictfp void suppressBlob(double[][] resistance, int x, int y, int r, double max) {
		for (int dy = -r; dy <= r * 2; dy++) {
			int yy = y + dy;
			if (yy < 0 || yy >= resistance.length) { continue; }
			for (int dx = -r; dx <= r * 2; dx++) {
				int xx = x + dx;
				if (xx < 0 || xx >= resistance[0].length) { continue; }
				double d = StrictMath.sqrt((x - xx) * (x - xx) + (y - yy) * (y - yy));
				if (d < r) {
					resistance[yy][xx] = StrictMath.min(resistance[yy][xx], max);
				}
			}			
		}		
	}
	
	/**
	 * Converts the global step counter into a stage and a step inside it by subtracting each
	 * stage's size in turn, the same walk doSetup makes.
	 */
	public strictfp String getSetupStageDesc() {
		int index = stageIndex;
		for (SetupStage ss : setupStages) {
			if (index < ss.getSize()) {
				return ss.getDesc(index);
			}
			index -= ss.getSize();
		}
		return "...";
	}
	
	/**
	 * Fields from here on are transient: generation scratch data and setup state, not written by
	 * toJSON.
	 */
	private transient MapSize size;
	private transient int stageIndex = 0;
	public transient SeaLevelSetting seaLevelSetting;
	public transient int startingTechTier;
	public transient int[] cityNestsCount;
	private transient int offset;
	public transient double[][] height;
	public transient double[][] resistance;
	/**
	 * Distance grid per city or town id, stored as bytes by the land-claim stage and dropped once
	 * road building starts.
	 */
	public transient byte[][][] approxCityDist;
	public transient ArrayList<NavNode> navNodes = new ArrayList<>();
	public transient ArrayList<MapLocation[]> locPairs;
	public transient List<StrategicSetupInfo> setupInfos;
	public transient ArrayList<String> setupCityNames;
	public transient MergerInfo merger;
	public transient CampaignWorld campaignWorldDuringGen;
	public transient boolean waitingForOtherPlayers;
	public transient IODirectory autosaveIODir;
	
	/**
	 * A node of the sea navigation graph. dist is scratch space for route searches, and uses
	 * counts how many sea routes passed through the node, which makes later routes cheaper there.
	 */
	public static final strictfp class NavNode {
		public int x, y;
		public final ArrayList<NavNode> adjacent = new ArrayList<>();
		public transient double dist;
		public int uses;

		public NavNode(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	/** Lays a sea route along the nodes of path as road tiles, in 8-connected steps from node to node. */
	public strictfp void drawNodePath(ArrayList<NavNode> path, City to) {
		// Creates the road grid if this is the first road drawn.
		if (roads == null) {
			roads = new boolean[water.length][water[0].length];
		}
		for (int i = 1; i < path.size(); i++) {
			NavNode a = path.get(i - 1), b = path.get(i);
			// n is the larger of the x and y gaps, so every step moves at most one cell each way.
			// From (0,0) to (3,1): n = 3, giving (0,0), (1,0), (2,1), (3,1).
			int n = StrictMath.max(StrictMath.abs(b.x - a.x), StrictMath.abs(b.y - a.y));
			for (int j = 0; j <= n; j++) {
				int x = n == 0 ? a.x : a.x + (int) StrictMath.round((b.x - a.x) * (double) j / n);
				int y = n == 0 ? a.y : a.y + (int) StrictMath.round((b.y - a.y) * (double) j / n);
				roads[y][x] = true;
			}
		}
	}
	
	public strictfp int getSetupProgress() {
		return stageIndex;
	}
	
	public strictfp int getSetupLength() {
		int n = 0;
		for (SetupStage stage : setupStages) {
			n += stage.getSize();
		}
		return n;
	}
	
	/**
	 * run returns true when its step is done; false makes doSetup call the same step again later,
	 * which the stage that waits for other players uses.
	 */
	private interface SetupStage {
		public String getDesc(int index);
		public int getSize();
		public boolean run(int index, WorldMap wm);
	}
	
	/**
	 * Gives each road cell a smoothed drawing position: the average of road cells within 4 cells
	 * weighted by 1 / (1 + squared offset). Cells holding a city or nest keep their exact
	 * position, and a cell's own weight of 1 keeps the divisor above zero.
	 */
	private strictfp void smoothRoads() {
		initMapLocs();
		roadXs = new float[roads.length][roads[0].length];
		roadYs = new float[roads.length][roads[0].length];
		int kSize = 4;
		for (int y = 0; y < roads.length; y++) {
			for (int x = 0; x < roads.length; x++) {
				if (!roads[y][x]) { continue; }
				if (mapLocs[y][x] != null) {
					roadXs[y][x] = x;
					roadYs[y][x] = y;
					continue;
				}
				float xSum = 0, ySum = 0, weight = 0;
				for (int dy = -kSize; dy <= kSize; dy++) {
					int yy = y + dy;
					if (yy < 0 || yy >= roads.length) { continue; }
					for (int dx = -kSize; dx <= kSize; dx++) {
						int xx = x + dx;
						if (xx < 0 || xx >= roads[0].length) { continue; }
						if (!roads[yy][xx]) { continue; }
						final float w = 1f / (1 + dx * dx + dy * dy);
						xSum += xx * w;
						ySum += yy * w;
						weight += w;
					}
				}
				roadXs[y][x] = xSum / weight;
				roadYs[y][x] = ySum / weight;
			}
		}
	}
	
	/**
	 * Runs in order: landscape, capitals, towns, per-city distances, ownership and borders, nest
	 * spots and road pairs, roads, nest occupants, ocean graph, sea routes, sea-route stubs, road
	 * thinning, connection cache, autosave, sync setup and waiting for players. Each stage reads
	 * what earlier ones left, for example the road stage needs locPairs built by the nest-spot
	 * stage.
	 */
	private final SetupStage[] setupStages = {
		new SetupStage() { public String getDesc(int index) { return Lang._t("Generating_landscape"); }
            public int getSize() { return 1; }
			public boolean run(int index, WorldMap wm) {
				height = genGrid(r, size);
				Perlin perlin = new Perlin(r);
				resistance = new double[size.gridSize][size.gridSize];
				// Sized for capitals and towns only; nest ids come after those, so they get no
				// slot here.
				approxCityDist = new byte[size.empires * (1 + size.townsPerEmpire)][size.gridSize][size.gridSize];
				for (int y = 0; y < size.gridSize; y++) {
					for (int x = 0; x < size.gridSize; x++) {
						if (water[y][x]) {
							// Water gets resistance 10000, which calcLocationDistances treats as
							// impassable.
							resistance[y][x] = 10000;
						} else {
							resistance[y][x] = perlin.pnoise(x * 0.03 * SCALE_FACTOR + 988, y * 0.023 * SCALE_FACTOR - 2, - 908.3) * 2 +
								perlin.pnoise(x * 0.09 * SCALE_FACTOR + 2399, y * 0.123 * 16 + 2, - 33.3) + 3;
							// Land near water costs more: one point per water cell in a window
							// reaching scaled(7) up, scaled(20) down and scaled(20) sideways,
							// which is rows -1 to 2 and columns -2 to 2 here.
							int waterCount = 0;
							for (int dy = -scaled(7); dy < scaled(20) + 1; dy++) {
							for (int dx = -scaled(20); dx < scaled(20) + 1; dx++) {
								int yy = y + dy;
								int xx = x + dx;
								if (yy >= 0 && yy < water.length && xx >= 0 && xx < water[0].length && water[yy][xx]) {
									++waterCount;
								}
							}
							}
							resistance[y][x] += waterCount;
							// Extra resistance near the map edges
							int borderDist =
								StrictMath.max(0, 10 - x) +
								StrictMath.max(0, x - size.gridSize + 10) +
								StrictMath.max(0, 10 - y) +
								StrictMath.max(0, y - size.gridSize + 10);
							// Cells within 10 of an edge gain 0.3 per cell of nearness; x = 3 far
							// from other edges adds 7 × 0.3 = 2.1.
							resistance[y][x] += borderDist * 0.3;
						}
					}
				}
				// Random clumps of resistance
				for (int n = 0; n < size.gridSize * size.gridSize / 1500; n++) {
					int x = r.nextInt(size.gridSize);
					int y = r.nextInt(size.gridSize);
					blitBlob(resistance, x, y, 1 + r.nextInt(scaled(30)), 5);
				}
				// Mountains
				for (int i = 0; i < size.gridSize * size.gridSize / 100; i++) {
					int x = scaled(20) + r.nextInt(size.gridSize - scaled(40));
					int y = scaled(20) + r.nextInt(size.gridSize - scaled(40));
					// Mountains appear only where the terrain height exceeds 1.25, and each
					// thickens resistance over radius scaled(40).
					if (height[y][x] > 1.25) {
						features.add(new TerrainFeature(TerrainFeatureType.MOUNTAIN, x, y));
						blitBlob(resistance, x, y, scaled(40), 6);
					}
				}
				// Forests
				for (int i = 0; i < size.gridSize * size.gridSize / 10; i++) {
					int x = scaled(20) + r.nextInt(size.gridSize - scaled(40));
					int y = scaled(20) + r.nextInt(size.gridSize - scaled(40));
					if (!water[y][x] && perlin.pnoise(x * 0.01 * SCALE_FACTOR - 88, y * 0.01 * SCALE_FACTOR + 9018, 555) > 0.25) {
						features.add(new TerrainFeature(TerrainFeatureType.FOREST, x, y));
						blitBlob(resistance, x, y, scaled(30), 3);
					}
				}
				// Swamps
				for (int i = 0; i < size.gridSize * size.gridSize / 10; i++) {
					int x = scaled(20) + r.nextInt(size.gridSize - scaled(40));
					int y = scaled(20) + r.nextInt(size.gridSize - scaled(40));
					// Swamps also need the diagonal neighbour to be land.
					if (!water[y][x] && !water[y + 1][x + 1] && perlin.pnoise(y * 0.03 * SCALE_FACTOR - 557, x * 0.005 * SCALE_FACTOR + 888, 222) > 0.3) {
						features.add(new TerrainFeature(TerrainFeatureType.SWAMP, x, y));
						blitBlob(resistance, x, y, scaled(30), 3);
					}
				}
				// Sea creatures
				for (int i = 0; i < size.gridSize * size.gridSize / 5000; i++) {
					int x = scaled(50) + r.nextInt(size.gridSize - scaled(100));
					int y = scaled(50) + r.nextInt(size.gridSize - scaled(100));
					if (water[y][x] && water[y + scaled(16)][x + scaled(16)]) {
						features.add(new TerrainFeature(TerrainFeatureType.SEA_CREATURES, x, y));
					}
				}
				
				// Random starting offset into the shuffled name list shared by the capital and
				// town stages.
				offset = r.nextInt(Loadable.all(CityName.class).size());
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Placing_city_x_y", index + 1, size.empires); }
            public int getSize() { return size.empires; }
			public boolean run(int index, WorldMap wm) {
				Utils.Pair<Integer, Integer> p = findMapLocationSpot(r, MIN_CITY_DIST, null);
				// The name pool is built once, on the first call of this stage.
				if (setupCityNames == null) {
					setupCityNames = new ArrayList<>();
					for (CityName cn : Loadable.all(CityName.class)) {
						setupCityNames.add(cn.name);
					}
					for (StrategicSetupInfo ssi : setupInfos) {
						setupCityNames.remove(ssi.empireName);
					}
					Collections.shuffle(setupCityNames, r);
					// Preload construction strategies
					ConstructionStrategy.reload();
				}
				CoatOfArms arms = (index < setupInfos.size()) ? setupInfos.get(index).getArms() : CoatOfArms.getRandom(r, HeraldicStyle.ofName("city"));
				ArrayList<ConstructionStrategy> cs = ConstructionStrategy.forCharge(arms.getActiveCharge(), difficulty);
				Empire e = new Empire(index + 1, (index < setupInfos.size()) ? setupInfos.get(index).empireName : setupCityNames.get((index + offset) % setupCityNames.size()), arms, (index < setupInfos.size() ? setupInfos.get(index).playerName : null), arms.getBonus(), 400 + 400 * startingTechTier, 0.4 + r.nextDouble() * 0.9, 
					TakeoverMethod.values()[r.nextInt(TakeoverMethod.values().length)], cs.get(r.nextInt(cs.size())));
				e.landshipFocus = r.nextDouble() < seaLevelSetting.empireLandshipFocusChance;
				// Delay of half to a full attack interval: an interval of 1000 gives 500 plus 0 to
				// 500.
				e.warConsiderDelay = difficulty.attackInterval / 2 + r.nextInt(difficulty.attackInterval / 2 + 1);
				if (index < setupInfos.size() && setupInfos.get(index).strategicPlayerInfo != null) {
					setupInfos.get(index).strategicPlayerInfo.empire = e;
				}
				// Every visible tech up to the starting tier is granted with its first choice.
				for (Tech t : Loadable.all(Tech.class)) {
					if (t.tier <= startingTechTier && t.visible(e)) {
						Tech.Choice c = t.choices.get(0);
						if (!e.techs.contains(c)) {
							e.techs.add(c);
							e.bonuses.addAll(c.bonuses);
						}	
					}
				}
				// Of the arms' tech and its prerequisites, only the first one not yet owned is
				// added, because of the break.
				if (arms.getTech() != null) {
					for (Tech.Choice c : arms.getTech().getAllPrerequisitesIncludingThis()) {
						if (!e.techs.contains(c)) {
							e.techs.add(c);
							e.bonuses.addAll(c.bonuses);
							break;
						}
					}
				}
				e.playerControlled = index < setupInfos.size();
				if (!e.playerControlled) {
					for (int i = 0; i < difficulty.extraAIStartingTechs; i++) {
						Tech.Choice extra = StrategicAI.getScienceOption(e, e.constructionStrategy.techs);
						if (extra != null) {
							e.techs.add(extra);
							e.bonuses.addAll(extra.bonuses);
						}
					}
					ArrayList<ResearchSpeed> speeds = Loadable.all(ResearchSpeed.class);
					e.researchSpeed = speeds.get(r.nextInt(speeds.size()));
				}
				City city = new City(empires.size(), p.a, p.b, e.name, false, 1, 1, e.arms, r.nextInt(10));
				city.originalEmpire = e;
				city.income = income(e.playerControlled, city, r);
				city.shipyardLevel = shipyardLevel(e.playerControlled, city);
				city.generateLand(r, getBackground(city.x, city.y));
				if (e.playerControlled) {
					e.policeLevel = SecretPoliceLevel.LAX;
				} else {
					e.policeLevel = SecretPoliceLevel.values()[r.nextInt(SecretPoliceLevel.values().length)];
				}
				// Cash of 2500 to 2999 plus 500 per starting tech tier.
				e.setMoney(money(e.playerControlled, city, r) + 500 * startingTechTier);
				e.cities.add(city);
				empires.add(e);
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Placing_town_x_y", index + 1, size.empires * size.townsPerEmpire); }
            public int getSize() { return size.empires * size.townsPerEmpire; }
			public boolean run(int index, WorldMap wm) {
				int empIndex = index % size.empires;
				Empire e = empires.get(empIndex);
				Utils.Pair<Integer, Integer> p = findMapLocationSpot(r, MIN_TOWN_DIST, e);
				if (p == null) {
					return true;
				}
				// The name index is shifted by the number of empires so towns do not take the
				// names the capitals used at the same positions.
				City city = new City(empires.size() + index, p.a, p.b, setupCityNames.get((index + offset + empires.size()) % setupCityNames.size()), true, 1, 1, CoatOfArms.getRandom(r, HeraldicStyle.ofName("city")), r.nextInt(6));
				city.originalEmpire = e;
				city.income = townIncome(e.playerControlled, city, r);
				city.shipyardLevel = 1;
				city.generateLand(r, getBackground(city.x, city.y));
				e.cities.add(city);
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Claiming_land_x_y", index + 1, size.empires * (1 + size.townsPerEmpire)); }
            public int getSize() { return size.empires * (1 + size.townsPerEmpire); }
			public boolean run(int index, WorldMap wm) {
				double[][] dists = calcLocationDistances(index);
				if (dists == null) { return true; }
				
				for (int y = 0; y < size.gridSize; y++) {
					for (int x = 0; x < size.gridSize; x++) {
						double d = dists[y][x];
						byte value = (d == (Double.MAX_VALUE)) ?
							INFINITY :
							(byte) StrictMath.min(MAX_BYTE, (int) (d * MAX_BYTE / 375.0));
						approxCityDist[index][y][x] = value;
					}
				}
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Drawing_borders"); }
            public int getSize() { return 1; }
			// Finishes empire budgets first. Players get extra money, a setup through StrategicAI,
			// then at least 0 plus the final cash; computer empires get their extra, a setup and a
			// floor of 100. Empires with an income balance under 25 get 9 more per city.
			public boolean run(int index, WorldMap wm) {
				for (Empire e : empires) {
					if (e.playerControlled) {
						e.setMoney(e.getMoney() + difficulty.playerExtraMoney);
						StrategicAI.setup(wm, e, r, difficulty.startingShip);
						e.setMoney(StrictMath.max(e.getMoney(), 0) + difficulty.playerFinalCash);
					} else {
						e.setMoney(e.getMoney() + difficulty.aiExtraMoney);
						StrategicAI.setup(wm, e, r, true);
						e.setMoney(StrictMath.max(e.getMoney(), 100));
					}
					if (e.incomeBalance(wm) < 25) {
						for (City c : e.cities) { c.income += 9; }
					}
					for (City c : e.cities) {
						c.nestsInTerritory = null;
					}
				}
				
				cityOwnership = new int[size.gridSize][size.gridSize];
				for (int y = 0; y < size.gridSize; y++) {
					for (int x = 0; x < size.gridSize; x++) {
						double maxInfluence = -1;
						cityOwnership[y][x] = -1;
						for (Empire e : empires) {
							for (City c : e.cities) {
								if (approxCityDist[c.id][y][x] < 127) {
									// Influence is income, tripled for towns and capped at 40,
									// divided by 0.1 plus the byte distance. A city with income 60
									// at distance 20 scores 40 / 20.1, about 2; a town with income
									// 20 at distance 10 scores 40 / 10.1, about 4, so the town
									// takes the cell.
									double influence = StrictMath.min(40, c.income * (c.isTown ? 3 : 1)) / (0.1 + approxCityDist[c.id][y][x]);
									if (influence > maxInfluence) {
										cityOwnership[y][x] = c.id;
										maxInfluence = influence;
									}
								}
							}
						}
					}
				}

				// For each city only land cells reachable from it through its own cells by
				// 4-neighbour steps stay owned; detached patches and water go back to -1.
				LinkedList<int[]> q = new LinkedList<int[]>();
				for (Empire e : empires) {
					boolean[][] connectedCityOwnership = new boolean[size.gridSize][size.gridSize];
					
					for (City c : e.cities) {
						connectedCityOwnership[c.y][c.x] = true;
						cityOwnership[c.y][c.x] = c.id;
						q.add(new int[] { c.x, c.y });
						
						while (!q.isEmpty()) {
							int[] xy = q.pollFirst();
							int x = xy[0], y = xy[1];
							
							if (x - 1 > 0 && cityOwnership[y][x - 1] == c.id && !connectedCityOwnership[y][x - 1] && !water[y][x - 1]) {
								connectedCityOwnership[y][x - 1] = true;
								q.add(new int[] { x - 1, y });
							}
							if (x + 1 < cityOwnership[0].length && cityOwnership[y][x + 1] == c.id && !connectedCityOwnership[y][x + 1] && !water[y][x + 1]) {
								connectedCityOwnership[y][x + 1] = true;
								q.add(new int[] { x + 1, y });
							}
							if (y - 1 > 0 && cityOwnership[y - 1][x] == c.id && !connectedCityOwnership[y - 1][x] && !water[y - 1][x]) {
								connectedCityOwnership[y - 1][x] = true;
								q.add(new int[] { x, y - 1 });
							}
							if (y + 1 < cityOwnership.length && cityOwnership[y + 1][x] == c.id && !connectedCityOwnership[y + 1][x] && !water[y + 1][x]) {
								connectedCityOwnership[y + 1][x] = true;
								q.add(new int[] { x, y + 1 });
							}
						}
						
						for (int y = 0; y < cityOwnership.length; y++) {
							for (int x = 0; x < cityOwnership[0].length; x++) {
								if (connectedCityOwnership[y][x] || cityOwnership[y][x] != c.id) { continue; }
								cityOwnership[y][x] = -1;
							}
						}
					}
				}
				
				Utils.Pair<ArrayList<ShapeUtils.Area>, ArrayList<ShapeUtils.Area>> areas = ShapeUtils.allAreas(water, cityOwnership);
				landBoundaries = areas.a;
				cityOwnershipAreas = areas.b;				
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Spawning_monsters_x_y", index + 1, getSize()); }
            public int getSize() { return size.nests; }
			public boolean run(int index, WorldMap wm) {
				if (cityNestsCount == null) {
					cityNestsCount = new int[size.empires * (1 + size.townsPerEmpire)];
				}
				Utils.Pair<Integer, Integer> p = null;
				int attempt = 0;
				// Spread nests out across city territories
				while (true) {
					p = findMapLocationSpot(r, MIN_NEST_DIST, null);
					if (p == null) { break; }
					int owner = cityOwnership[p.b][p.a];
					if (owner == -1) { break; }
					if (cityNestsCount[owner] <= size.nests / size.empires) {
						++cityNestsCount[owner];
						break;
					}
					++attempt;
					if (attempt > 30) {
						for (int i = 0; i < size.empires; i++) {
							--cityNestsCount[i];
						}
						attempt -= 30;
					}
				}
				if (p != null) {
					// Nest ids continue after the capital and town id range.
					MonsterNest nest = new MonsterNest(empires.size() * (size.townsPerEmpire + 1) + nests.size(), p.a, p.b);
					nest.generateLand(r, getBackground(nest.x, nest.y));
					nests.add(nest);
				}
				// The last call of this stage also works out borders, colour clashes and the list
				// of place pairs to join by road.
				if (index == size.nests - 1) {
					HashMap<City, ArrayList<City>> borderings = determineBorders();
					// Sort by city ID so we get the same layout whether we were just created or loaded
					ArrayList<City> borderingKeys = new ArrayList<>(borderings.keySet());
					Collections.sort(borderingKeys, new Comparator<City>() {
						public int compare(City o1, City o2) {
							return o1.id - o2.id;
						}
					});
					
					// Swap colours if necessary so there's no confusion
					for (Empire e : empires) {
						if (e.playerControlled) { continue; }
						l3:
						for (int x = 0; x < 50; x++) {
							Color c = e.arms.getMixedColor();
							for (Empire e2 : empires) {
								Color c2 = e2.arms.getMixedColor();
								if (e2 != e && c2.r == c.r && c2.g == c.g && c2.b == c.b) {
									e.arms.setTincture(Tincture.values().get(r.nextInt(Tincture.values().size())), CoatOfArms.TinctureSlot.tinctureOf(r.nextInt(e.arms.layout.tinctures)));
									continue l3;
								}
							}
							break;
						}
					}
					
					// determineBorders lists each bordering pair from both sides, so only the
					// order where the second city is further right, or lower at the same x, is
					// kept.
					locPairs = new ArrayList<>();
					for (City c1 : borderingKeys) {
						for (City c2 : borderings.get(c1)) {
							if (c2.x > c1.x || (c2.x == c1.x && c2.y > c1.y)) {
								locPairs.add(new MapLocation[] { c1, c2 });
							}
						}						
					}
					for (Empire e : empires) {
						for (City c1 : e.cities) {
							for (MonsterNest n : nests) {
								// Nests in a city's land within Manhattan distance 16 of it are
								// paired with that city and with every city bordering it, leftmost
								// place first.
								if (cityOwnership[n.y][n.x] == c1.id && StrictMath.abs(n.x - c1.x) + StrictMath.abs(n.y - c1.y) < 16) {
									if (n.x <= c1.x && (n.x != c1.x || n.y <= c1.y)) {
										locPairs.add(new MapLocation[] { n, c1 });
									} else {
										locPairs.add(new MapLocation[] { c1, n });
									}
									if (!borderings.containsKey(c1)) {
										continue;
									}
									for (City c2 : borderings.get(c1)) {
										if (n.x <= c2.x && (n.x != c2.x || n.y <= c2.y)) {
											locPairs.add(new MapLocation[] { n, c2 });
										} else {
											locPairs.add(new MapLocation[] { c2, n });
										}
									}									
								}
							}
						}
					}										
				}
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Building_road_x_y", index + 1, getSize()); }
            // Ten pairs per call; before locPairs exists the count is estimated from the place
            // count, which only affects the reported total.
            public int getSize() { return (int) StrictMath.ceil((locPairs == null ? (size.empires * (size.townsPerEmpire + 1) * 3 + size.nests) : locPairs.size()) * 0.1); }
			// Sorting by squared distance lays short roads first; each road lowers resistance
			// along its path, so longer roads laid later tend to follow earlier ones.
			private class LocPairDistCmp implements Comparator<MapLocation[]> {
				public int compare(MapLocation[] o1, MapLocation[] o2) {
					int d1 = (o1[0].x - o1[1].x) * (o1[0].x - o1[1].x) + (o1[0].y - o1[1].y) * (o1[0].y - o1[1].y);
					int d2 = (o2[0].x - o2[1].x) * (o2[0].x - o2[1].x) + (o2[0].y - o2[1].y) * (o2[0].y - o2[1].y);
					return d1 - d2;
				}
			}
			public boolean run(int index, WorldMap wm) {
				for (int i = index * 10; i < index * 10 + 10; i++) {
					if (i >= locPairs.size()) { break; }
					if (!run2(i, wm)) { return false; }
				}
				return true;
			}
			// Lays one road: distances to the second place are computed, then the road steps from
			// the first place to whichever of its 8 neighbours has the lowest distance until it
			// arrives.
			public boolean run2(int index, WorldMap wm) {
				approxCityDist = null;
				// Before the first road, land near water gets 0.09 more resistance per water cell
				// in a window of scaled(7), here 3 by 3, and the pairs are sorted.
				if (index == 0) {
					for (int y = 0; y < size.gridSize; y++) {
						for (int x = 0; x < size.gridSize; x++) {
							if (!water[y][x]) {
								int waterCount = 0;
								for (int dy = -scaled(7); dy < scaled(7) + 1; dy++) {
								for (int dx = -scaled(7); dx < scaled(7) + 1; dx++) {
									int yy = y + dy;
									int xx = x + dx;
									if (yy >= 0 && yy < water.length && xx >= 0 && xx < water[0].length && water[yy][xx]) {
										++waterCount;
									}
								}
								}
								resistance[y][x] += waterCount * 0.09;
							}
						}
					}
					Collections.sort(locPairs, new LocPairDistCmp());
				}
				if (roads == null) {
					roads = new boolean[water.length][water[0].length];
				}
				MapLocation[] cs = locPairs.get(index);
				MapLocation c1 = cs[0];
				MapLocation c2 = cs[1];
				// Path-find
				int roadX = c1.x;
				int roadY = c1.y;
				double[][] dist = calcLocationDistances(c2.id);
				// Pairs out of range, including distances cut off at 2000 by
				// calcLocationDistances, get no road.
				if (dist[roadY][roadX] == Double.MAX_VALUE) {
					System.out.println("Cities too far apart.");
					return true;
				}
				
				while (roadX != c2.x || roadY != c2.y) {
					// Road cells drop to resistance 1, which makes later distance fields prefer
					// existing roads.
					resistance[roadY][roadX] = 1;
					roads[roadY][roadX] = true;
					int bestDy = 0, bestDx = 0;
					double lowestDist = dist[roadY][roadX];
					for (int dy = -1; dy < 2; dy++) {
					for (int dx = -1; dx < 2; dx++) {
						int xx = roadX + dx;
						int yy = roadY + dy;
						if (yy < 0 || yy >= dist.length || xx < 0 || xx >= dist[0].length) { continue; }
						if (dist[yy][xx] < lowestDist) {
							bestDy = dy;
							bestDx = dx;
							lowestDist = dist[yy][xx];
						}
					}
					}
					roadX += bestDx;
					roadY += bestDy;
					// The stop is an error because, by the way the distance field is built, a
					// reached cell has a neighbour with a lower value unless it is the
					// destination.
					if (bestDx == 0 && bestDy == 0) {
						throw new RuntimeException("Stuck in local minimum but not at destination.");
					}
				}
				if (roadX == c2.x && roadY == c2.y) {
					roads[roadY][roadX] = true;
				}
				
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Spawning_monsters_x_y", index + 1, getSize()); }
            public int getSize() { return size.nests; }
			public boolean run(int index, WorldMap wm) {
				if (index >= nests.size()) {
					return true;
				}
				MonsterNest nest = nests.get(index);
				if (r.nextDouble() < difficulty.monsterNestDensity(monsterity) * 0.6) {
					ArrayList<MonsterNestType> types = Loadable.all(MonsterNestType.class);

					if (!connectedToAnywhere(nest)) {
						Iterator<MonsterNestType> it = types.iterator();
						while (it.hasNext()) {
							if (it.next().needsRoad) { it.remove(); }
						}
					}
					Iterator<MonsterNestType> it = types.iterator();
					while (it.hasNext()) {
						MonsterNestType mnt = it.next();
						if (mnt.oneOnly && MonsterNest.hasType(wm, mnt)) { it.remove(); }
					}
					
					if (!types.isEmpty()) {
						// Weighted randomly
						int totalWeight = 0;
						for (MonsterNestType mnt : types) {
							totalWeight += mnt.spawnWeight;
						}
						int roll = r.nextInt(totalWeight);
						int typeIndex = 0;
						while (roll >= types.get(typeIndex).spawnWeight) {
							roll -= types.get(typeIndex++).spawnWeight;
						}
						MonsterNestType type = types.get(typeIndex);
						nest.occupy(type, wm);
						// Starting money is the type's income times 0 to 11.
						nest.money = type.income * r.nextInt(12);
					}
				}
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Mapping_oceans"); }
            public int getSize() { return 1; }
			private strictfp double dist(NavNode nn1, NavNode nn2) {
				return StrictMath.sqrt((nn1.x - nn2.x) * (nn1.x - nn2.x) + (nn1.y - nn2.y) * (nn1.y - nn2.y));
			}
			
			public boolean run(int index, WorldMap wm) {
				for (int y = 0; y < size.gridSize; y++) {
					for (int x = 0; x < size.gridSize; x++) {
						if (water[y][x]) {
							resistance[y][x] = 1.0;
							// For tracking distance from coast
							int landCount = 0;
							for (int dy = -scaled(20); dy < scaled(20) + 1; dy++) {
							for (int dx = -scaled(20); dx < scaled(20) + 1; dx++) {
								int yy = y + dy;
								int xx = x + dx;
								if (yy >= 0 && yy < water.length && xx >= 0 && xx < water[0].length && !water[yy][xx]) {
									++landCount;
								}
							}
							}
							resistance[y][x] = 0.3 + landCount;
						} else {
							resistance[y][x] = 10000;
						}
					}
				}
				for (Empire e : empires) {
					l1:
					for (City c : e.cities) {
						c.probablyCoastal = false;
						// The first water cell within scaled(40) marks the city coastal, lowers
						// resistance around it to 1 and anchors one node and one set of rays; the
						// labelled continue skips further scanning for this city.
						for (int dy = -scaled(40); dy < scaled(40) + 1; dy++) {
						for (int dx = -scaled(40); dx < scaled(40) + 1; dx++) {
							int yy = c.y + dy;
							int xx = c.x + dx;
							if (yy >= 0 && yy < water.length && xx >= 0 && xx < water[0].length && water[yy][xx]) {
								c.probablyCoastal = true;
								suppressBlob(resistance, c.x, c.y, scaled(40), 1);
								c.navNode = new NavNode(c.x, c.y);
								navNodes.add(c.navNode);
								
								int[] xa = { 0, 1, 1, 1, 0, -1, -1, -1  };
								int[] ya = { -1, -1, 0, 1, 1, 1, 0, -1 };
								for (int i = 0; i < xa.length; i++) {
									int dist = 0;
									int xxx = xx, yyy = yy;
									l2:
									for (int targetDist = 4; targetDist < 120; targetDist += 12) {
										while (dist < targetDist) {
											xxx += xa[i];
											yyy += ya[i];
											if (xxx < 2 || xxx >= water[0].length - 2 || yyy < 2 || yyy >= water.length - 2 || (dist > 1 && !water[yyy][xxx])) {
												break l2;
											}
											if (dist > 2) {
												for (int dyy = -2; dyy <= 2; dyy++) {
												for (int dxx = -2; dxx <= 2; dxx++) {
													if (!water[yyy + dyy][xxx + dxx]) {
														break l2;
													}
												}
												}
											}
											dist++;
										}
										navNodes.add(new NavNode(xxx, yyy));
									}
								}
								continue l1;
							}
						}
						}
					}
				}
				
				initMapLocs();
				for (NavNode nn1 : navNodes) {
					l3:
					for (NavNode nn2 : navNodes) {
						if (nn1 == nn2) { continue; }
						// Two nodes that both sit on a city or nest are never linked directly, so
						// sea routes pass through open-sea nodes.
						if (mapLocs[nn1.y][nn1.x] != null && mapLocs[nn2.y][nn2.x] != null) { continue; }
						double d = dist(nn1, nn2);
						// Links are at most scaled(150) = 18 cells long, sampled once per unit
						// length; any sampled cell with resistance over 3, meaning too close to
						// land, rejects the link.
						if (d > scaled(150)) { continue; }
						for (int along = 0; along < d; along++) {
							int alX = (int) (nn1.x + (nn2.x - nn1.x) * along / d);
							int alY = (int) (nn1.y + (nn2.y - nn1.y) * along / d);
							if (resistance[alY][alX] > 3) {
								continue l3;
							}
						}
						nn1.adjacent.add(nn2);
					}
				}
				
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Charting_sea_routes", index + 1, getSize()); }
            // Work is ordered pairs of coastal cities, 100 per call: 25 coastal cities give 625
            // pairs and ceil(6.25) = 7 calls.
            public int getSize() { 
				int ncc = numCoastalCities();
				return (int) Math.ceil(ncc * ncc * 0.01);
			}
			private int numCoastalCities() {
				return coastalCities().size();
			}
			
			private ArrayList<City> coastalCities() {
				ArrayList<City> cs = new ArrayList<>();
				for (Empire e : empires) {
					for (City c : e.cities) { if (c.probablyCoastal) { cs.add(c); } }
				}
				return cs;
			}
			
			public boolean run(int index, WorldMap wm) {
				int ncc = numCoastalCities();
				int css = ncc * ncc;
				for (int i = index * 100; i < index * 100 + 100; i++) {
					if (i >= css) { break; }
					if (!run2(i, wm)) { return false; }
				}
				return true;
			}
			
			// Plans a sea route between two coastal cities unless one exists. Node distances are
			// relaxed from the second city's node until nothing changes, then the route walks from
			// the first city toward the lowest-distance neighbour, counting a use on each node,
			// and is drawn onto the road grid.
			public boolean run2(int index, WorldMap wm) {
				ArrayList<City> cities = coastalCities();
				if (cities.isEmpty()) { return true; }
				// Each unordered pair is handled once: with 4 cities, index 6 is row 1 column 2
				// and is processed, while index 9 is row 2 column 1 and is skipped.
				if (index / cities.size() > index % cities.size()) { return true; }
				City c1 = cities.get(index / cities.size());
				City c2 = cities.get(index % cities.size());
				if (c1 == c2) { return true; }
				// Same-owner pairs already joined by a road need nothing; for different owners,
				// existing sea roads count only when a town is involved.
				if (owner(c1) == owner(c2)) {
					if (getConnection(c1.x, c1.y, c2, owner(c1), false, false) != null) {
						return true;
					}
				} else {
					if (getConnection(c1.x, c1.y, c2, null, c1.isTown || c2.isTown, false) != null) { return true; }
				}
				
				for (NavNode nn : navNodes) {
					nn.dist = Double.MAX_VALUE;
				}
				c2.navNode.dist = 0;
				boolean progress = true;
				boolean found = false;
				while (progress) {
					progress = false;
					for (NavNode nn : navNodes) {
						for (NavNode nn2 : nn.adjacent) {
							double d = StrictMath.sqrt((nn.x - nn2.x) * (nn.x - nn2.x) + (nn.y - nn2.y) * (nn.y - nn2.y));
							// An edge is divided by its end node's uses plus 0.1: a 10-cell edge
							// costs 100 at an unused node and about 9.1 at a node used once, which
							// pulls new routes onto old ones.
							d /= (nn2.uses + 0.1);
							if (nn2.dist > nn.dist + d) {
								nn2.dist = nn.dist + d;
								progress = true;
								if (nn2 == c1.navNode) {
									found = true;
								}
							}
						}
					}
				}
				if (found) {
					ArrayList<NavNode> nodePath = new ArrayList<>();
					NavNode current = c1.navNode;
					while (current != c2.navNode) {
						if (current == null) { return true; }
						nodePath.add(current);
						// Walks longer than 50 nodes, or reaching a node with no neighbours, are
						// given up without drawing.
						if (nodePath.size() > 50) { return true; }
						++(current.uses);
						NavNode next = null;
						double closest = 0;
						for (NavNode adj : current.adjacent) {
							if (next == null || closest > adj.dist) {
								next = adj;
								closest = adj.dist;
							}
						}
						current = next;
					}
					nodePath.add(c2.navNode);
					drawNodePath(nodePath, c2);
				}
				// Both cities are marked as having a sea route even when no path was found.
				c1.hasSeaRoute = true;
				c2.hasSeaRoute = true;
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Charting_sea_routes", 1, 1); } public int getSize() { return 1; }
			private ArrayList<City> coastalCities() {
				ArrayList<City> cs = new ArrayList<>();
				for (Empire e : empires) {
					for (City c : e.cities) { if (c.probablyCoastal) { cs.add(c); } }
				}
				return cs;
			}
			
			public boolean run(int index, WorldMap wm) {
				for (Empire e : empires) {
					for (City c : e.cities) {
						if (!c.probablyCoastal || c.hasSeaRoute) { continue; }
						for (NavNode nn : c.navNode.adjacent) {
							if (nn.uses <= 0) { continue; }
							ArrayList<NavNode> path = new ArrayList<>();
							path.add(c.navNode);
							path.add(nn);
							drawNodePath(path, null);
							nn.uses = 0;
							break;
						}
					}
				}
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Roads_"); }
            public int getSize() { return 1; }
			// Thins road patches cell by cell, never removing a cell holding a city or nest or one
			// on the border rows and columns, until nothing more can go, then computes smoothed
			// drawing positions.
			public boolean run(int index, WorldMap wm) {
				initMapLocs();
				boolean progress = true;
				while (progress) {
					progress = false;
					for (int y = 1; y < roads.length - 1; y++) {
					for (int x = 1; x < roads[0].length - 1; x++) {
						if (roads[y][x] && mapLocs[y][x] == null && Skeletoniser.canRemove(x, y, roads)) {
							roads[y][x] = false;
							progress = true;
						}
					}
					}
				}
				
				smoothRoads();
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("Roads_"); }
            public int getSize() { return 1; }
			// Fills the connection cache now that roads are final.
			public boolean run(int index, WorldMap wm) {
				fillConnectionCache();				
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return Lang._t("autosave_notice"); }
        public int getSize() { return 1; }
		// Sets up the player and writes the first autosave, keeping its directory.
		public boolean run(int index, WorldMap wm) {
				campaignWorldDuringGen.setupPlayer();
				autosaveIODir = StrategicScreen.autosave(null, campaignWorldDuringGen);
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return campaignWorldDuringGen.isMultiplayer() ? Lang._t("sync_check_notice") : Lang._t("Done"); }
        public int getSize() { return 1; }
		public boolean run(int index, WorldMap wm) {
				if (campaignWorldDuringGen.isMultiplayer()) {
					campaignWorldDuringGen.initStoredStateChain();
				}
				return true;
			}
		},
		new SetupStage() { public String getDesc(int index) { return campaignWorldDuringGen.isMultiplayer() ? Lang._t("Waiting_for_other_players") : Lang._t("Done"); }
        public int getSize() { return 2; }
		public boolean run(int index, WorldMap wm) {
			if (campaignWorldDuringGen.isMultiplayer()) {
				if (!g.isConnected()) {
					int oldID = g.playerID();
					StrategicScreen ss = new StrategicScreen(g, campaignWorldDuringGen);
					if (g.completelyReconnectClient()) {
						g.s = new ResumeScreen(g, campaignWorldDuringGen, ss, ss, oldID, true, 1, campaignWorldDuringGen.gameName);
					} else {
						System.out.println("Failing to connect to server @" + System.currentTimeMillis());
						g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
						g.showError(Lang._t("Connection_lost"));
					}
					return false;
				}
				AirshipGame g = campaignWorldDuringGen.g;
				if (index == 0) {
					System.out.println("Sending worldgenComplete for " + g.playerID());
					g.sendMessage(Client.msg("worldgenComplete").put("playerID", g.playerID()));
				} else {
					waitingForOtherPlayers = true;
					g.tickClients();
					
					JSONObject frame = g.pollMessage();
					// Only "frame" messages are read; inside them chat is passed on and
					// worldgenComplete marks the sending player ready.
					if (frame != null && frame.getString("type").equals("frame")) {
						campaignWorldDuringGen.membershipUpdate(frame);

						JSONArray messages = frame.getJSONArray("messages");
						for (int i = 0; i < messages.length(); i++) {
							JSONObject msg = messages.getJSONObject(i);
							System.out.println(msg.getString("type"));
							if (msg.getString("type").equals("chat")) {
								CampaignWorld.EXECS.get("chat").run(msg, wm, campaignWorldDuringGen);
							} else  if (msg.getString("type").equals("worldgenComplete")) {
								StrategicPlayerInfo pi = campaignWorldDuringGen.channelPlayers.get(msg.getInt("playerID"));
								if (pi != null) {
									System.out.println("Received worldgenComplete for " + pi.name + " " + pi.id);
									pi.worldgenComplete = true;
								}
							}
						}
					}
					
					boolean allReady = true;
					for (StrategicPlayerInfo spi : campaignWorldDuringGen.channelPlayers.values()) {
						allReady &= spi.worldgenComplete;
					}

					return allReady;
				}
			}
			return true;
		}
		},
	};
	
	/**
	 * Created once, as a square byte matrix indexed by location id up to the largest city or nest
	 * id.
	 */
	private strictfp void initConnectionCache() {
		if (connectionCache != null) { return; }
		int maxID = 0;
		for (Empire e : empires) {
			for (City c : e.cities) {
				maxID = Math.max(maxID, c.id);
			}
		}
		for (MonsterNest n : nests) {
			maxID = Math.max(maxID, n.id);
		}
		connectionCache = new byte[maxID + 1][maxID + 1];
	}
	
	/**
	 * Asks about every ordered pair of cities and nests, including a place with itself; each
	 * answer is stored both ways, so the mirrored pair is a cache hit.
	 */
	private strictfp void fillConnectionCache() {
		ArrayList<MapLocation> locs = new ArrayList<MapLocation>(cities());
		locs.addAll(nests);
		
		for (MapLocation a : locs) {
			for (MapLocation b : locs) {
				getConnectionValue(a, b);
			}
		}
	}
	
	/**
	 * Levels are ordered so comparisons can test them: above NOT_CONNECTED means connected,
	 * BY_LAND or more means by land, DIRECT_BY_LAND means with no city in between. All fit one
	 * digit for toSingleDigitByteString.
	 */
	private static final byte
		UNKNOWN = 0,
		NOT_CONNECTED = 1,
		BY_SEA = 2,
		BY_LAND = 3,
		DIRECT_BY_LAND = 4;
	
	private byte[][] connectionCache;
	
	/**
	 * Tries the strictest test first: land roads avoiding other cities, then any land roads, then
	 * roads including sea. Two cities joined only by a road through a third city fail the first
	 * test and cache BY_LAND.
	 */
	private strictfp byte getConnectionValue(MapLocation c1, MapLocation c2) {
		initConnectionCache();
		if (connectionCache[c1.id][c2.id] != UNKNOWN) { return connectionCache[c1.id][c2.id]; }
		if (getConnection(c1.x, c1.y, c2, null, false, true) != null) {
			connectionCache[c1.id][c2.id] = DIRECT_BY_LAND;
			connectionCache[c2.id][c1.id] = DIRECT_BY_LAND;
			return DIRECT_BY_LAND;
		}
		if (getConnection(c1.x, c1.y, c2, null, false, false) != null) {
			connectionCache[c1.id][c2.id] = BY_LAND;
			connectionCache[c2.id][c1.id] = BY_LAND;
			return BY_LAND;
		}
		if (getConnection(c1.x, c1.y, c2, null, true, false) != null) {
			connectionCache[c1.id][c2.id] = BY_SEA;
			connectionCache[c2.id][c1.id] = BY_SEA;
			return BY_SEA;
		}
		connectionCache[c1.id][c2.id] = NOT_CONNECTED;
		connectionCache[c2.id][c1.id] = NOT_CONNECTED;
		return NOT_CONNECTED;
	}
	
	public strictfp boolean connected(MapLocation c1, MapLocation c2) {
		return getConnectionValue(c1, c2) > NOT_CONNECTED;
	}
	
	public strictfp boolean connectedByLand(MapLocation c1, MapLocation c2) {
		return getConnectionValue(c1, c2) >= BY_LAND;
	}
	
	public strictfp boolean connectedDirectlyByLand(MapLocation c1, MapLocation c2) {
		return getConnectionValue(c1, c2) >= DIRECT_BY_LAND;
	}
	
	/**
	 * True when any of the 8 neighbouring cells holds a road, sea roads included.
	 */
	public strictfp boolean connectedToAnywhere(MapLocation ml) {
		for (int dy = -1; dy < 2; dy++) {
			int yy = ml.y + dy;
			if (yy < 0 || yy >= roads.length) { continue; }
			for (int dx = -1; dx < 2; dx++) {
				if (dx == 0 && dy == 0) { continue; }
				int xx = ml.x + dx;
				if (xx < 0 || xx >= roads[0].length) { continue; }
				if (roads[yy][xx]) { return true; }
			}
		}
		return false;
	}
	
	public strictfp boolean connectedByLandToEnemy(Empire e, City c) {
		for (int ei = 0; ei < empires.size(); ei++) {
			Empire e2 = empires.get(ei);
			if (e != e2) {
				for (int ci = 0; ci < e2.cities.size(); ci++) {
					if (connectedByLand(c, e2.cities.get(ci))) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Like connectedToAnywhere but ignores road cells on water.
	 */
	public strictfp boolean connectedByLandToAnywhere(MapLocation ml) {
		for (int dy = -1; dy < 2; dy++) {
			int yy = ml.y + dy;
			if (yy < 0 || yy >= roads.length) { continue; }
			for (int dx = -1; dx < 2; dx++) {
				if (dx == 0 && dy == 0) { continue; }
				int xx = ml.x + dx;
				if (xx < 0 || xx >= roads[0].length) { continue; }
				if (roads[yy][xx] && !water[yy][xx]) { return true; }
			}
		}
		return false;
	}
	
	/**
	 * Passable places for an owner: empty cells, nests without a type, the empire's own cities,
	 * the nest itself, or any place when there is no owner.
	 */
	private strictfp boolean isFriendly(FleetOwner o, MapLocation loc) {
		if (loc == null) { return true; }
		if (loc instanceof MonsterNest && ((MonsterNest) loc).type == null) {
			return true;
		}
		if (o instanceof Empire) {
			return ((Empire) o).cities.contains(loc);
		} else if (o instanceof MonsterNest) {
			return o == loc;
		} else {
			return true;
		}
	}
	
	/**
	 * Built on first use from the cities and nests present at that moment and not rebuilt
	 * afterwards.
	 */
	transient MapLocation[][] mapLocs;
	
	public strictfp void initMapLocs() {
		if (mapLocs == null) {
			mapLocs = new MapLocation[water.length][water[0].length];
			for (City c : cities()) { mapLocs[c.y][c.x] = c; }
			for (MonsterNest n : nests) { mapLocs[n.y][n.x] = n; }
		}
	}

	transient int[][] dists;
	transient boolean[][] inQ;
	transient boolean[][] hasPort;
	
	/**
	 * Finds a road route from a source cell to dst by a breadth search out from dst over
	 * 8-connected road cells, then a walk from the source down to ever-lower step counts. Sea
	 * cells need allowSea; with an owner, a sea cell can only be entered from a cell whose way on
	 * to dst already passes one of the owner's cities. Unfriendly places block the route, and
	 * requireDirect blocks every city in between.
	 */
	public strictfp Road getConnection(int srcX, int srcY, MapLocation dst, FleetOwner owner, boolean allowSea, boolean requireDirect) {
		if (dists == null) {
			dists = new int[water.length][water[0].length];
			inQ = new boolean[water.length][water[0].length];
			hasPort = new boolean[water.length][water[0].length];
		}
		initMapLocs();
		
		// Gives up at once when neither the source's place nor dst is friendly to the owner.
		if (!isFriendly(owner, mapLocs[srcY][srcX]) && !isFriendly(owner, dst)) { return null; }

		for (int y = 0; y < dists.length; y++) {
			for (int x = 0; x < dists.length; x++) {
				// Half of Integer.MAX_VALUE stands for unreached, so adding 1 cannot overflow.
				dists[y][x] = Integer.MAX_VALUE / 2;
				inQ[y][x] = false;
				hasPort[y][x] = false;
			}
		}

		dists[dst.y][dst.x] = 0;
		inQ[dst.y][dst.x] = true;
		if (owner != null && dst instanceof City && owner((City) dst) == owner) {
			hasPort[dst.y][dst.x] = true;
		}
		LinkedList<int[]> q = new LinkedList<int[]>();
		q.add(new int[] { dst.x, dst.y });

		while (!q.isEmpty()) {
			int[] p = q.pollFirst();
			inQ[p[1]][p[0]] = false;
			int x = p[0], y = p[1];
			int newDist = dists[y][x] + 1;
			boolean port = hasPort[y][x];
			for (int dy = -1; dy < 2; dy++) {
				int yy = y + dy;
				if (yy < 0 || yy >= roads.length) { continue; }
				for (int dx = -1; dx < 2; dx++) {
					if (dx == 0 && dy == 0) { continue; }
					int xx = x + dx;
					if (xx < 0 || xx >= roads[0].length) {
						continue;
					}
					if (!roads[yy][xx] || (!allowSea && water[yy][xx]) || (owner != null && !port && water[yy][xx])) {
						continue;
					}
	
					// The source cell is exempt from the place checks, so a fleet standing on an
					// enemy city can still leave it.
					if (xx != srcX || yy != srcY) {
						MapLocation ml = mapLocs[yy][xx];
						if (!isFriendly(owner, ml) || ((ml instanceof City) && requireDirect)) {
							continue;
						}
						if (owner != null && ml instanceof City && owner((City) ml) == owner) {
							port = true;
						}
					}
					
					if (dists[yy][xx] > newDist) {
						dists[yy][xx] = newDist;
						hasPort[yy][xx] |= port;
						if (!inQ[yy][xx]) {
							inQ[yy][xx] = true;
							q.add(new int[] { xx, yy });
						}
					}
				}
			}
		}

		if (dists[srcY][srcX] >= Integer.MAX_VALUE / 2) {
			return null;
		}

		Road r = new Road();
		int x = srcX, y = srcY;
		int nextDist = dists[y][x];
		r.intPath.add(new int[] { x, y });
		r.seaRoute |= water[y][x];
		while (x != dst.x || y != dst.y) {
			int nextX = -1, nextY = -1;
			for (int dy = -1; dy < 2; dy++) {
				int yy = y + dy;
				if (yy < 0 || yy >= roads.length) { continue; }
				for (int dx = -1; dx < 2; dx++) {
					if (dx == 0 && dy == 0) { continue; }
					int xx = x + dx;
					if (xx < 0 || xx >= roads[0].length) { continue; }
					if (roads[yy][xx]) {
						int d = dists[yy][xx];
						// Strictly lower only: the first lowest neighbour in scan order is taken,
						// and a cell with none ends the search with null.
						if (d < nextDist) {
							nextDist = d;
							nextX = xx;
							nextY = yy;
						}
					}
				}
			}

			if (nextX == -1) {
				// Couldn't find a place to go
				System.out.println("stuck at " + x + ", " + y + ", trying to go to " + dst.x + ", " + dst.y + ", current dist " + dists[y][x] + " starting dist " + dists[srcY][srcX]);
				return null;
			}
			x = nextX;
			y = nextY;
			r.intPath.add(new int[] { x, y });
			r.seaRoute |= water[y][x];
		}

		return r;
	}
	
	/**
	 * Distance field from one location over the resistance grid: ids below the city count are
	 * looked up as cities, others as nests, and null comes back when none matches. Entering a cell
	 * costs its resistance, times 1.4 on diagonals; cells of 10000 or more are impassable, and
	 * nothing is extended past 2000, leaving Double.MAX_VALUE. Two straight steps onto 3 then 5
	 * cost 8.
	 */
	private strictfp double[][] calcLocationDistances(int locationIndex) {
		MapLocation loc = null;
		if (locationIndex < empires.size() * (size.townsPerEmpire + 1)) {
			loc = getCity(locationIndex);
		} else {
			for (MonsterNest n : nests) {
				if (n.id == locationIndex) {
					loc = n;
				}
			}
		}

		if (loc == null) { return null; }

		// Path-find
		double[][] dist = new double[size.gridSize][size.gridSize];
		for (int y = 0; y < dist.length; y++) {
			for (int x = 0; x < dist[y].length; x++) {
				dist[y][x] = Double.MAX_VALUE;
			}
		}
		boolean[][] inQ = new boolean[size.gridSize][size.gridSize];
		LinkedList<int[]> q = new LinkedList<int[]>();
		dist[loc.y][loc.x] = 0;
		q.add(new int[] { loc.x, loc.y });
		inQ[loc.y][loc.x] = true;

		// Cells go back into the queue whenever their distance improves, so the search ends only
		// when no distance can drop further.
		while (!q.isEmpty()) {
			int[] pt = q.pollFirst();
			int x = pt[0], y = pt[1];
			inQ[y][x] = false;
			for (int dy = -1; dy < 2; dy++) {
				for (int dx = -1; dx < 2; dx++) {
					int xx = x + dx, yy = y + dy;
					if (yy < 0 || yy >= dist.length || xx < 0
							|| xx >= dist[0].length || resistance[yy][xx] >= 10000) {
						continue;
					}
					double newDist = (((dx == 0 || dy == 0) ? 1 : 1.4))
							* resistance[yy][xx] + dist[y][x];
					if (newDist < dist[yy][xx] && (newDist < 2000.0)) {
						dist[yy][xx] = newDist;
						if (!inQ[yy][xx]) {
							inQ[yy][xx] = true;
							q.add(new int[] { xx, yy });
						}
					}
				}
			}

		}
		return dist;
	}
	
	/**
	 * Runs one step of one stage per call and returns true only after the last stage has finished;
	 * a step that returns false keeps stageIndex where it is so the same step runs again.
	 */
	public strictfp boolean doSetup() {
		int index = stageIndex;
		for (SetupStage ss : setupStages) {
			if (index < ss.getSize()) {
				g.tickClients();
				if (ss.run(index, this)) {
					stageIndex++;
				}
				return false;
			}
			index -= ss.getSize();
		}
		return true;
	}
	
	/**
	 * Maps each city to the cities owning cells 8-adjacent to its cells; every pair is listed from
	 * both sides, and cities with no neighbours are absent.
	 */
	private strictfp HashMap<City, ArrayList<City>> determineBorders() {
		HashMap<City, ArrayList<City>> borderings = new HashMap<>();
		for (int y = 0; y < cityOwnership.length; y++) {
			for (int x = 0; x < cityOwnership[0].length; x++) {
				int owner = cityOwnership[y][x];
				if (owner == -1) { continue; }
				for (int dy = -1; dy < 2; dy++) {
					for (int dx = -1; dx < 2; dx++) {
						int xx = x + dx;
						int yy = y + dy;
						if (yy < 0 || yy >= cityOwnership.length || xx < 0 || xx >= cityOwnership[0].length) {
							continue;
						}
						int otherOwner = cityOwnership[yy][xx];
						if (otherOwner == -1 || otherOwner == owner) { continue; }
						City e1 = getCity(owner);
						City e2 = getCity(otherOwner);
						if (!borderings.containsKey(e1)) { borderings.put(e1, new ArrayList<City>()); }
						if (!borderings.get(e1).contains(e2)) {
							borderings.get(e1).add(e2);
						}
					}
				}
			}
		}
		
		return borderings;
	}
	
	/**
	 * Integer division by 8 with a floor of 1: scaled(40) = 5, and scaled(7) is 0 raised to 1.
	 */
	static strictfp int scaled(int baseline) { return StrictMath.max(1, baseline / WorldMap.SCALE_FACTOR); }
	/**
	 * Divides by 64 with a floor of 1, for squared distances: scaledSq(400) = 6.
	 */
	static strictfp int scaledSq(int baseline) { return StrictMath.max(1, baseline / WorldMap.SCALE_FACTOR / WorldMap.SCALE_FACTOR); }
	
	/**
	 * Loads a saved world. Changing state comes from o, static terrain from the pipe's "mapStatic"
	 * record (or from o itself when there is no pipe). Empires and nests are all constructed
	 * before any empire's finish runs, and fleets are finished only after water, roads and the
	 * connection cache are in place. For every terrain block the compressed "_" key is preferred
	 * over the plain one.
	 */
	public WorldMap(JSONObject o, AirshipGame g, InPipe ip) throws IOException {
		this.g = g;
		this.worldID = o.optString("worldID", "0");
		JSONObject mapStatic = (ip == null) ? o : ip.read("mapStatic");
		this.fleetIDCounter = o.optInt("fleetIDCounter", 1);
		this.difficulty = DifficultyLevel.ofName(o.optString("difficulty", "NORMAL"));
		// Reseeded from the saved seed so random draws go on as they would have.
		this.r = new Random(o.optLong("currentSeed", 12345));
		this.combatIDCounter = o.optInt("combatIDCounter", 0);
		this.lang = Locale.forLanguageTag(mapStatic.getString("lang"));
		this.smartEmpireIndex = o.optInt("smartEmpireIndex", 0);
		this.smartNestIndex = o.optInt("smartNestIndex");
		this.monsterity = MonsterSetting.ofName(mapStatic.optString("monsterity", "DEFAULT"));
		this.techSpeed = TechSpeedSetting.ofName(mapStatic.optString("techSpeed", "NORMAL"));
		this.timeSinceAIAttackVsHuman = o.optInt("timeSinceAIAttackVsHuman", 0);
		this.strategicRapidCommands = mapStatic.optBoolean("strategicRapidCommands", false);
		// A single-element array holding the land block mapping, handed to every empire and nest
		// loader.
		HashMap<Integer, LandBlockType>[] mappingRef = new HashMap[] { LandBlockType.getMapping(o) };
		JSONArray a = o.getJSONArray("empires");
		for (int i = 0; i < a.length(); i++) {
			empires.add(new Empire(a.getJSONObject(i), this, mappingRef, ip));
		}
		if (o.has("nests")) {
			JSONArray ns = o.getJSONArray("nests");
			for (int i = 0; i < ns.length(); i++) {
				nests.add(new MonsterNest(ns.getJSONObject(i), this, mappingRef, ip));
			}
		}
		for (int i = 0; i < a.length(); i++) {
			empires.get(i).finish(a.getJSONObject(i), this);
		}
		
		if (mapStatic.has("_terrainFeatures")) {
			a = new JSONArray(Compression.decompressFromString(mapStatic.getString("_terrainFeatures")));
		} else {
			a = mapStatic.getJSONArray("terrainFeatures");
		}
		for (int i = 0; i < a.length(); i++) {
			JSONObject f = a.getJSONObject(i);
			features.add(new TerrainFeature(TerrainFeatureType.valueOf(f.getString("type")), f.getInt("x"), f.getInt("y")));
		}
		
		JSONObject o2;
		if (mapStatic.has("_water")) {
			o2 = new JSONObject(Compression.decompressFromString(mapStatic.getString("_water")));
		} else {
			o2 = mapStatic.getJSONObject("water");
		}

		water = fromBitString(o2);
		// Older saves list roads as Road objects, which are rasterised into the grid and kept in
		// oldRoads; newer ones store the "roads2" bit grid.
		if (mapStatic.has("roads") || mapStatic.has("_roads")) {
			if (mapStatic.has("_roads")) {
				a = new JSONArray(Compression.decompressFromString(mapStatic.getString("_roads")));
			} else {
				a = mapStatic.getJSONArray("roads");
			}
			roads = new boolean[water.length][water[0].length];
			oldRoads = new ArrayList<Road>();
			for (int i = 0; i < a.length(); i++) {
				Road r = new Road(a.getJSONObject(i));
				for (int j = 0; j < r.intPath.size(); j++) {
					roads[r.intPath.get(j)[1]][r.intPath.get(j)[0]] = true;
				}
				oldRoads.add(r);
			}
		} else {
			roads = fromBitString(mapStatic.getJSONObject("roads2"));
		}
		// Saves without stored connections get them recomputed, which needs water, roads and the
		// locations loaded above.
		if (mapStatic.has("connections")) {
			connectionCache = fromSingleDigitByteString(mapStatic.getJSONObject("connections"));
		} else {
			fillConnectionCache();
		}
		
		a = o.getJSONArray("empires");
		for (int i = 0; i < a.length(); i++) {
			empires.get(i).finishFleets(a.getJSONObject(i), this);
		}
		if (o.has("nests")) {
			a = o.getJSONArray("nests");
			for (int i = 0; i < a.length(); i++) {
				nests.get(i).finishFleets(a.getJSONObject(i), this);
			}
		}
		
		if (mapStatic.has("_cityOwnership")) {
			o2 = new JSONObject(Compression.decompressFromString(mapStatic.getString("_cityOwnership")));
		} else {
			o2 = mapStatic.getJSONObject("cityOwnership");
		}
		cityOwnership = fromIntString(o2);
		
		age = o.optInt("age", 0);
		villainDesignated = o.optBoolean("villainDesignated", false);
		// A missing value loads as 120000, not the 700000 a new world starts with.
		timeUntilMergePossible = o.optInt("timeUntilMergePossible", 120000);
		height = new double[water.length][water[0].length];
		
		JSONArray heightValues;
		if (mapStatic.has("_height")) {
			heightValues = new JSONArray(Compression.decompressFromString(mapStatic.getString("_height")));
		} else {
			heightValues = mapStatic.getJSONArray("height");
		}
		for (int y = 0; y < height.length; y++) {
			for (int x = 0; x < height.length; x++) {
				// Heights are a flat row-major list, index x + y × width.
				height[y][x] = heightValues.getDouble(x + y * height[0].length);
			}
		}
		
		Utils.Pair<ArrayList<ShapeUtils.Area>, ArrayList<ShapeUtils.Area>> areas = ShapeUtils.allAreas(water, cityOwnership);
		landBoundaries = areas.a;
		cityOwnershipAreas = areas.b;
		
		smoothRoads();
		
		if (o.has("stats")) {
			stats = new HistoryStats(o.getJSONObject("stats"), this);
		} else {
			stats = new HistoryStats();
		}
	}
	
	/**
	 * Reads row-major cells from "data", '1' for true and any other character for false: a 2 by 3
	 * grid uses 6 characters.
	 */
	private strictfp boolean[][] fromBitString(JSONObject o) {
		int yl = o.getInt("yl");
		int xl = o.getInt("xl");
		String raw = o.getString("data");
		boolean[][] data = new boolean[yl][xl];
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[0].length; x++) {
				data[y][x] = raw.charAt(y * xl + x) == '1';
			}
		}
		return data;
	}
	
	private strictfp JSONObject toBitString(boolean[][] data) {
		JSONObject o = new JSONObject();
		o.put("yl", data.length);
		o.put("xl", data[0].length);
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[0].length; x++) {
				sb.append(data[y][x] ? "1" : "0");
			}
		}
		o.put("data", sb.toString());
		return o;
	}

	/**
	 * Writes each value followed by a space; split drops the trailing empty entry when
	 * fromIntString reads it back.
	 */
	private strictfp JSONObject toIntString(int[][] data) {
		JSONObject o = new JSONObject();
		o.put("yl", data.length);
		o.put("xl", data[0].length);
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[0].length; x++) {
				sb.append(data[y][x]).append(" ");
			}
		}
		o.put("data", sb.toString());
		return o;
	}
	
	private strictfp int[][] fromIntString(JSONObject o) {
		int h = o.getInt("yl");
		int w = o.getInt("xl");
		int[][] d = new int[h][w];
		String[] raw = o.getString("data").split(" ");
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				d[y][x] = Integer.parseInt(raw[y * w + x]);
			}
		}
		return d;
	}
	
	/**
	 * One character per byte, so only values 0 to 9 round-trip; the connection levels 0 to 4 fit.
	 */
	public static strictfp JSONObject toSingleDigitByteString(byte[][] data) {
		JSONObject o = new JSONObject();
		o.put("yl", data.length);
		o.put("xl", data[0].length);
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[0].length; x++) {
				sb.append(data[y][x]);
			}
		}
		o.put("data", sb.toString());
		return o;
	}
		
	public static strictfp byte[][] fromSingleDigitByteString(JSONObject o) {
		int h = o.getInt("yl");
		int w = o.getInt("xl");
		byte[][] d = new byte[h][w];
		String raw = o.getString("data");
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				d[y][x] = Byte.parseByte(raw.substring(y * w + x, y * w + x + 1));
			}
		}
		return d;
	}
	
	/**
	 * Once age passes 90000 ms and no computer empire owns more than 7 cities, the last empire in
	 * the list becomes the villain: a computer villain gets 30 income on its first city, 2000
	 * money and 0.5 aggressiveness. The flag is set even for a player villain, so this happens at
	 * most once; until then the check repeats every tick.
	 */
	public strictfp void designateVillain() {
		if (!villainDesignated && age > 90000) {
			// It's time to find the villain
			for (Empire e : empires) {
				if (!e.playerControlled && e.cities.size() > 7) {
					return;
				}
			}
			Empire villain = empires.get(empires.size() - 1);
			if (!villain.playerControlled) {
				villain.cities.get(0).income += 30;
				villain.setMoney(villain.getMoney() + 2000);
				villain.aggressiveness += 0.5;
			}
			villainDesignated = true;
			System.out.println("Designated villain: " + villain.name);
		}
	}
	
	/**
	 * Merges two computer empires. The strongest empire is measured with computer strength halved,
	 * and a pair qualifies only if its cities connect and neither exceeds strongest ×
	 * mergeUrgency. The pair with the smallest combined strength is chosen and the stronger
	 * absorbs the weaker. With strongest 1000 and urgency 0.5 both must be at most 500.
	 */
	public strictfp void considerMerger() {
		int strongest = 0;
		for (Empire e : empires) {
			int strength = e.getStrength(this);
			if (!e.playerControlled) { strength /= 2; }
			strongest = StrictMath.max(strongest, strength);
		}
		
		Empire e1 = null, e2 = null;
		int sharedStrength = 0;
		
		for (Empire c1 : empires) {
			for (Empire c2 : empires) {
				if (c1 == c2 || c1.playerControlled || c2.playerControlled) { continue; }
				
				boolean isConnected = false;
				for (City city1 : c1.cities) {
					for (City city2 : c2.cities) {
						isConnected |= connected(city1, city2);
					}
				}
				if (!isConnected) {
					continue;
				}
				
				int str1 = c1.getStrength(this), str2 = c2.getStrength(this);
				if (str1 > strongest * difficulty.mergeUrgency || str2 > strongest * difficulty.mergeUrgency) {
					continue;
				}
				
				// Strictly smaller sums replace the choice, so among equal sums the first pair
				// found stays.
				if (e1 == null || (str1 + str2 < sharedStrength)) {
					e1 = (str1 > str2) ? c1 : c2;
					e2 = (str1 > str2) ? c2 : c1;
					sharedStrength = str1 + str2;
				}
			}
		}
		
		if (e1 != null) {
			CoatOfArms newCOA = e1.mergedArms(e2, this);
			// The merged name in MergerInfo is built from the old names before e1 is renamed.
			merger = new MergerInfo(e1.name, e2.name, e1.name + "-" + e2.name, e1.arms, e2.arms, newCOA);
			stats.recordMerger(e2.id, e1.id);
			e1.name = e1.mergedNames(e2, this);
			e1.arms = newCOA;
			e1.setMoney(e1.getMoney() + e2.getMoney());
			e1.cities.addAll(e2.cities);
			e1.getFleets().addAll(e2.getFleets());
			e1.spies.addAll(e2.spies);
			e1.numAllianceMembers += e2.numAllianceMembers;
			e1.deaths += e2.deaths;
			// A tech of e2 is skipped when e1 already holds any choice of the same tech.
			for (Tech.Choice c : e2.techs) {
				boolean hasItAlready = false;
				for (Tech.Choice anyC : c.tech.choices) {
					if (e1.techs.contains(anyC)) {
						hasItAlready = true;
						break;
					}
				}
				if (!hasItAlready) {
					e1.techs.add(c);
					e1.bonuses.addAll(c.bonuses);
				}
			}
			for (City c : e2.cities) {
				if (c.originalEmpire == e2) {
					c.originalEmpire = e1;
				}
			}
			empires.remove(e2);
			// After a merger the next check waits 300000 ms; with no qualifying pair it retries
			// after 30000 ms.
			timeUntilMergePossible = 300000;
		} else {
			timeUntilMergePossible = 30000;
		}
		System.out.println("---------------------------");
	}
	
	/**
	 * Writes the changing state; the seed is taken from r so reloading continues the same draws.
	 * The static terrain is not written here but registered as "mapStatic" for the pipe to fetch
	 * through write.
	 */
	public strictfp JSONObject toJSON(OutPipe op) {
		JSONObject o = new JSONObject();
		o.put("worldID", worldID);
		o.put("fleetIDCounter", fleetIDCounter);
		o.put("difficulty", difficulty.name);
		o.put("currentSeed", AGame.getSeed(r));
		o.put("combatIDCounter", combatIDCounter);
		o.put("timeSinceAIAttackVsHuman", timeSinceAIAttackVsHuman);
		o.put("strategicRapidCommands", strategicRapidCommands);
		o.put("stats", stats.toJSON());
		LandBlockType.writeMapping(o);
		JSONArray a = new JSONArray();
		o.put("empires", a);
		for (Empire e : empires) {
			a.put(e.toJSON(this, op));
		}
		o.put("smartEmpireIndex", smartEmpireIndex);
		a = new JSONArray();
		o.put("nests", a);
		for (MonsterNest n : nests) {
			a.put(n.toJSON(this, op));
		}
		o.put("smartNestIndex", smartNestIndex);
		o.put("age", age);
		o.put("villainDesignated", villainDesignated);
		o.put("timeUntilMergePossible", timeUntilMergePossible);
		op.register(this, "mapStatic", 1);
		return o;
	}

	@Override
	public strictfp JSONObject write(String id) {
		if (id.equals("mapStatic")) {
			JSONObject o = new JSONObject();
			o.put("lang", lang.toLanguageTag());
			o.put("monsterity", monsterity.name);
			o.put("techSpeed", techSpeed.name);
			o.put("strategicRapidCommands", strategicRapidCommands);
			JSONArray a = new JSONArray();
			for (TerrainFeature tf : features) {
				a.put(new JSONObject().put("type", tf.type.name()).put("x", tf.x).put("y", tf.y));
			}
			o.put("terrainFeatures", a);
			o.put("water", toBitString(water));
			a = new JSONArray();
			for (int y = 0; y < height.length; y++) {
				for (int x = 0; x < height[y].length; x++) {
					a.put(height[y][x]);
				}
			}
			o.put("height", a);
			o.put("roads2", toBitString(roads));
			o.put("cityOwnership", toIntString(cityOwnership));
			o.put("connections", toSingleDigitByteString(connectionCache));
			return o;
		} else {
			throw new RuntimeException(id);
		}
	}
}

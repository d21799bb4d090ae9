/*
 * Holds the whole campaign map (empires, monster nests, terrain grids, roads and the sea
 * navigation graph) and runs it: it builds a new world step by step, restores one from JSON,
 * advances time, merges AI empires, and settles fights or sets them up. A new world is produced by
 * repeated doSetup calls, each running one step of the ordered setupStages array. Later stages
 * read grids that earlier ones leave behind (water, resistance, approxCityDist, cityOwnership,
 * locPairs, navNodes), so the stage order cannot change freely. Location ids are shared across
 * these grids: capitals take 0 to empire count minus one, towns follow, and nests come after all
 * city slots. tick advances empires and nests and then checks villain, merger and victory, while
 * getNextCombat and quickResolveCombats turn fleets standing on enemy locations into player
 * battles or instant AI outcomes.
 */
package com.braveno.airships;

import com.braveno.airships.MapLocation.MessageType;
import com.braveno.airships.ShapeUtils.Area;
import com.braveno.airships.ShapeUtils.P;
import com.braveno.airships.Spy.CitySpyAction;
import com.braveno.airships.Spy.ShipSpyAction;
import com.braveno.catengine.util.Utils.Pair;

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
 * Simulation methods are strictfp, so floating results match across platforms. Generation draws
 * from the single seeded r, so a given seed and call sequence rebuild the same world.
 */
public class WorldMap implements JSONAble {
	/**
	 * Divisor applied by scaled and scaledSq to turn baseline distances written for scale 1 into
	 * grid cells; also a multiplier on several Perlin noise coordinates.
	 */
	public static final int SCALE_FACTOR = 8;

	/**
	 * Marks a cell of approxCityDist that the distance fill never reached. It equals
	 * Byte.MAX_VALUE, one above MAX_BYTE (the cap for reachable cells), so a test of "< INFINITY"
	 * means reachable.
	 */
	public final static byte INFINITY = 127;
	public final static byte MAX_BYTE = 126;
	
	/**
	 * Weight for defence buildings when quickResolveCombat sums the AI value of the defending
	 * side: a building costing 500 adds 300.
	 */
	public final static double BUILDING_MULT = 0.6;
	
	/**
	 * quickResolveCombat adds a side's strength divided by this to the other side's damage pool on
	 * each won round, e.g. a strength of 800 banks 200 damage.
	 */
	public final static int QUICK_RESOLVE_DMG_DIV = 4;
	
	/**
	 * Minimum grid spacing between a new capital and any existing city. findMapLocationSpot halves
	 * it every 1000 failed tries, never below 2.
	 */
	public final static int MIN_CITY_DIST = 25;
	/**
	 * Spacing for nests, checked against both cities and existing nests.
	 */
	public final static int MIN_NEST_DIST = 7;
	/**
	 * Spacing for towns from any existing city.
	 */
	public final static int MIN_TOWN_DIST = 7;
	
	/**
	 * Game milliseconds per calendar day. date, describeTime and the age checks all count in these
	 * units, so 90,000 ms is 225 days.
	 */
	public final static int MS_PER_DAY = 400;
	/**
	 * Sets where describeTime stops counting in days and starts counting in weeks.
	 */
	public final static int DAYS_PER_WEEK = 7;
	
	/**
	 * Builds "day month year" from age, shifted by the starting-day bonus; month names and days
	 * per month come from the bonus set. With 30-day months and 12 months, a month is 12,000 ms
	 * and a year 144,000 ms, so an adjusted age of 13,000 gives day 1 + 1,000/400 = 3 of the
	 * second month in year 0. Days are counted from 1 and years from 0.
	 */
	public strictfp String date(BonusSet bonuses) {
		final int msPerMonth = MS_PER_DAY * EmpireStat.DAYS_PER_MONTH.get(bonuses);
		final int msPerYear = msPerMonth * EmpireStat.MONTHS.get(bonuses).size();
		int adjAge = age + EmpireStat.STARTING_DAY.get(bonuses) * MS_PER_DAY;
		return (1 + (adjAge % msPerMonth) / MS_PER_DAY) + " " + EmpireStat.MONTHS.get(bonuses).get((adjAge % msPerYear) / msPerMonth) + " " + (adjAge / msPerYear);
	}

	/**
	 * Turns a duration into the coarsest fitting unit and appends one smaller unit (two for years)
	 * when it is nonzero. Below a week the day count is rounded; from a week up, whole days are
	 * truncated.
	 */
	public static strictfp String describeTime(int ms, BonusSet bonuses) {
		// Under 300 ms counts as less than a day and under 600 ms as one day. 1,000 ms reaches the
		// next branch, which rounds 2.5 days to 3 days.
		if (ms < MS_PER_DAY * 0.75) { return Lang._t("Less_than_a_day"); }
		if (ms < MS_PER_DAY * 1.5) { return Lang._t("1_day"); }
		if (ms < MS_PER_DAY * DAYS_PER_WEEK) {
			return Lang._t("x_days", (int) StrictMath.round(ms * 1.0 / MS_PER_DAY));
		}
		// From here days are floored: 3,600 ms is 9 days, which prints as 1 week, 2 days when a
		// month is longer than 9 days.
		final int totalDays = ms / MS_PER_DAY;
		final int daysPerMonth = EmpireStat.DAYS_PER_MONTH.get(bonuses);
		if (totalDays < daysPerMonth) {
			final int weeks = totalDays / 7;
			final int remainingDays = totalDays % 7;
			String out = weeks == 1 ? Lang._t("1_week") : Lang._t("x_weeks", weeks);
			if (remainingDays > 0) {
				out = out + ", " + (remainingDays == 1 ? Lang._t("1_day") : Lang._t("x_days", remainingDays));
			}
			return out;
		}
		// A year is a whole number of months, so totalDays % daysPerMonth below equals the days
		// left after removing both years and months.
		final int daysPerYear = daysPerMonth * EmpireStat.MONTHS.get(bonuses).size();
		if (totalDays < daysPerYear) {
			final int months = totalDays / daysPerMonth;
			final int remainingDays = totalDays % daysPerMonth;
			String out = months == 1 ? Lang._t("1_month") : Lang._t("x_months", months);
			if (remainingDays > 0) {
				out = out + ", " + (remainingDays == 1 ? Lang._t("1_day") : Lang._t("x_days", remainingDays));
			}
			return out;
		}
		
		// With 30-day months and 12 months, 400 days is 1 year, (400 % 360) / 30 = 1 month and 400
		// % 30 = 10 days.
		final int years = totalDays / daysPerYear;
		final int remainingMonths = (totalDays % daysPerYear) / daysPerMonth;
		final int remainingDays = totalDays % daysPerMonth;
		String out = years == 1 ? Lang._t("1_year") : Lang._t("x_years", years);
		if (remainingMonths > 0) {
			out = out + ", " + (remainingMonths == 1 ? Lang._t("1_month") : Lang._t("x_months", remainingMonths));
		}
		if (remainingDays > 0) {
			out = out + ", " + (remainingDays == 1 ? Lang._t("1_day") : Lang._t("x_days", remainingDays));
		}
		return out;
	}

	/**
	 * Game handle. Setup uses it to tick network clients between steps and to send and poll
	 * messages.
	 */
	public final AirshipGame g;
	// PERSISTENT
	public int fleetIDCounter = 1;
	/**
	 * Seeded by both constructors. Each generation step draws from it in a fixed order, so
	 * inserting or reordering draws changes the world a seed produces.
	 */
	public Random r;
	public ArrayList<Empire> empires = new ArrayList<>();
	public int smartEmpireIndex = 0;
	public ArrayList<MonsterNest> nests = new ArrayList<>();
	/**
	 * tick moves this one place round the nest list each call, and only the nest at this index
	 * gets true as its third tick argument.
	 */
	public int smartNestIndex = 0;
	/**
	 * Land/water grid indexed [y][x]. After genGrid, the only water left is in bodies that touch
	 * the map border.
	 */
	public boolean[][] water;
	/**
	 * Territory grid holding the id of the owning city, or -1. After the borders stage, each
	 * city's cells form one 4-connected land region around the city.
	 */
	public int[][] cityOwnership;
	/**
	 * Land roads and sea routes (seaRoute true). Each has src and dst locations, a cell path, and
	 * per-cell overlap maps filled by findRoadOverlaps.
	 */
	public ArrayList<Road> roads = new ArrayList<>();
	public ArrayList<TerrainFeature> features = new ArrayList<>();
	public boolean villainDesignated;
	/**
	 * Total simulated milliseconds. It also drives the calendar date and the season used for
	 * battles.
	 */
	public int age;
	/**
	 * Counts down in tick. At zero, considerMerger runs on every tick, and each call resets the
	 * count: 300,000 after a merger, 30,000 otherwise.
	 */
	public int timeUntilMergePossible = 700_000;
	public DifficultyLevel difficulty;
	/**
	 * Outline areas of land and of city territories from ShapeUtils.allAreas, rebuilt from water
	 * and cityOwnership on generation and on load.
	 */
	public ArrayList<Area> landBoundaries;
	public ArrayList<Area> cityOwnershipAreas;
	public Locale lang;
	public final TechSpeedSetting techSpeed;
	public final MonsterSetting monsterity;
	/**
	 * Grows by each tick's ms; nothing in this class resets it.
	 */
	public int timeSinceAIAttackVsHuman = 0;
	public boolean strategicRapidCommands;
	public int combatIDCounter = 0;
	/**
	 * Fed by tick and considerMerger. finalRecording runs once, guarded by finalRecorded, when a
	 * victor exists.
	 */
	public HistoryStats stats;
	
	/**
	 * Snapshot of a merger for display: both former names and arms plus the combined arms.
	 * considerMerger stores one in the merger field.
	 */
	public static final strictfp class MergerInfo {
		public final String nameA;
		public final String nameB;
		public final String nameM;
		public final CoatOfArms armsA;
		public final CoatOfArms armsB;
		public final CoatOfArms armsM;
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
	 * Read only while generating (genGrid uses its tilt and boundary), so it is not saved.
	 */
	public transient SeaLevelSetting seaLevelSetting;
	public transient int startingTechTier;
	
	/**
	 * Returns the one empire owning every non-town city. Returns null when two empires hold such
	 * cities or when none exist; towns never decide victory.
	 */
	public strictfp Empire victor() {
		Empire v = null;
		for (Empire e : empires) {
			for (City c : e.cities) {
				if (c.isTown) { continue; }
				if (v == null) {
					v = e;
				} else if (v != e) {
					return null;
				}
			}
		}
		return v;
	}
	
	/**
	 * Advances the world by ms: stats first, then each empire, then each nest, then age, villain,
	 * merger countdown and victory. After each owner's tick, intercepting fleets whose target
	 * vanished are stopped, so later owners never chase a destroyed fleet. Zero or negative ms
	 * changes nothing.
	 */
	public strictfp void tick(int ms, boolean isMultiplayer) {
		if (ms <= 0) { return; }
		stats.tick(this, ms);
		for (Empire e : empires) {
			e.tick(ms, this);
			cleanupMissingInterceptFleets("after " + e.name);
		}
		if (!nests.isEmpty()) {
			// The index advances before the loop, so with 3 nests the favoured one cycles 1, 2, 0,
			// 1, and so on.
			smartNestIndex = (smartNestIndex + 1) % nests.size();
			for (MonsterNest n : nests) {
				n.tick(ms, this, nests.indexOf(n) == smartNestIndex, isMultiplayer);
				cleanupMissingInterceptFleets("after " + n.getDisplayName());
			}
		}
		age += ms;
		timeSinceAIAttackVsHuman += ms;
		designateVillain();
		timeUntilMergePossible = StrictMath.max(0, timeUntilMergePossible - ms);
		if (timeUntilMergePossible == 0) {
			considerMerger();
			cleanupMissingInterceptFleets("after merger check");
		}
		// victor() stays non-null once reached, so the finalRecorded flag keeps the final
		// recording to one call.
		if (victor() != null && !stats.finalRecorded) {
			stats.finalRecording(this);
		}
	}
	
	/**
	 * Fresh list with empires first, then nests. Changing it does not change either source list.
	 */
	public strictfp ArrayList<FleetOwner> fleetOwners() {
		ArrayList<FleetOwner> l = new ArrayList<>();
		l.addAll(empires);
		l.addAll(nests);
		return l;
	}
	
	/**
	 * Handles each fleet of e that has arrived at an intercept target which is on a sea route and
	 * for which groundOnly() is true. The target is removed without a battle, its owner's fleets
	 * lose it, e's fleet stops, and e gets a message. makeInterceptCombat leaves ground ships out
	 * of sea fights, so such a target would field nothing there.
	 */
	public strictfp void resolveUncontestedSeaIntercepts(Empire e) {
		for (Fleet f : e.getFleets()) {
			// progress >= transitDistance() is the arrival test for intercepts, also used in
			// getCombatFor. Fleets still needing a flee destination are skipped.
			if (f.interceptTarget != null && !f.fleeDestinationNeeded && f.progress >= f.transitDistance() &&
				f.interceptTarget.usingRoad != null && f.interceptTarget.usingRoad.seaRoute && f.interceptTarget.groundOnly()) {
				// Ground-only fleets caught on a sea route are destroyed without a fight.
				FleetOwner targetOwner = owner(f.interceptTarget);
				targetOwner.getFleets().remove(f.interceptTarget);
				f.interceptTarget.broadcastDestroyed(this);
				f.stopAndAskForHelp(this);
				e.messages.add(new Empire.Message(Empire.MessageType.ENEMY_LANDSHIPS_CAUGHT, null,
					Lang._t("enemy_landships_caught", targetOwner)));
			}
		}
	}
	
	/**
	 * Stops every empire or nest fleet whose intercept target has no owner, and has it call for
	 * help. owner(Fleet) returns null once a fleet has left every owner's list.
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

	// TRANSIENT
	public transient int[] cityNestsCount;
	/**
	 * Raw terrain height from genGrid or the save. Mountains are placed only where it exceeds
	 * 1.25.
	 */
	public transient double[][] height;
	/**
	 * Per-cell travel cost for the distance fill and path building; 10000 marks cells the fill
	 * skips. It holds land cost until the oceans stage rewrites it as sea cost, and cells on a
	 * built road are set to 0.01.
	 */
	public transient double[][] resistance;
	/**
	 * Indexed [location id][y][x]: distance from each city, quantised to 0..126, with INFINITY for
	 * unreached cells. The claiming stage fills it, the borders stage reads it, and the road stage
	 * drops it.
	 */
	public transient byte[][][] approxCityDist;
	/**
	 * Sea navigation graph, built by the oceans stage and searched by the sea-route stage.
	 */
	public transient ArrayList<NavNode> navNodes = new ArrayList<>();
	/**
	 * Location pairs to join by land road, each stored with the lower end first (by x, then y).
	 * Built at the end of the nest stage and sorted shortest first before the first road is laid.
	 */
	public transient ArrayList<MapLocation[]> locPairs;
	
	/**
	 * Raises resistance in a disc of radius r around (x, y), from about amt at the centre down
	 * towards amt/2 at the edge. amt/2 is integer division, so for amt 5 the centre gets 5*r/r/2 +
	 * 2 = 4.5 and the edge tends to 2. Cells off the grid are skipped.
	 */
	private strictfp void blitBlob(double[][] resistance, int x, int y, int r, int amt) {
		for (int dy = -r; dy <= r * 2; dy++) {
			if (y + dy < 0 || y + dy >= resistance.length) { continue; }
			for (int dx = -r; dx <= r * 2; dx++) {
				if (x + dx < 0 || x + dx >= resistance[0].length) { continue; }
				double d = StrictMath.sqrt((x - (x + dx)) * (x - (x + dx)) + (y - (y + dy)) * (y - (y + dy)));
				if (d < r) {
					double a = amt * (r - d) / r / 2 + amt / 2;
					resistance[y + dy][x + dx] += a;
				}
			}
		}
	}
	
	/**
	 * Caps resistance at max inside a disc of radius r. The oceans stage uses it to open land
	 * around a coastal capital for sea nodes and links.
	 */
	private strictfp void suppressBlob(double[][] resistance, int x, int y, int r, double max) {
		for (int dy = -r; dy <= r * 2; dy++) {
			if (y + dy < 0 || y + dy >= resistance.length) { continue; }
			for (int dx = -r; dx <= r * 2; dx++) {
				if (x + dx < 0 || x + dx >= resistance[0].length) { continue; }
				double d = StrictMath.sqrt((x - (x + dx)) * (x - (x + dx)) + (y - (y + dy)) * (y - (y + dy)));
				if (d < r) {
					resistance[y + dy][x + dx] = StrictMath.min(resistance[y + dy][x + dx], max);
				}
			}
		}
	}
	
	/**
	 * Largest id among current cities and nests. connectedCache is sized (max+1) by (max+1), so
	 * ids must be non-negative.
	 */
	private strictfp int maxLocationID() {
		int id = 0;
		for (Empire e : empires) {
			for (City c : e.cities) {
				id = StrictMath.max(id, c.id);
			}
		}
		for (MonsterNest n : nests) {
			id = StrictMath.max(id, n.id);
		}
		return id;
	}
	
	/**
	 * Road status per [id][id] pair, with 0 meaning not yet looked up. It stays null until road
	 * building ends, so earlier queries always scan the roads list.
	 */
	private transient byte[][] connectedCache;
	
	/**
	 * Returns 1 for no road, 2 for a sea route and 3 for a land road; codes start at 1 so the
	 * cache's default 0 means unknown. Only the [c1][c2] entry is stored; the reverse order is
	 * cached separately but gives the same result, because getConnection matches both directions.
	 * Entries are never cleared, so they stay right only while roads is unchanged after the cache
	 * is created.
	 */
	private strictfp byte getConnectedStatus(MapLocation c1, MapLocation c2) {
		byte result = connectedCache == null ? 0 : connectedCache[c1.id][c2.id];
		if (result == 0) {
			Road road = getConnection(c1, c2);
			if (road == null) {
				result = 1;
			} else if (road.seaRoute) {
				result = 2;
			} else {
				result = 3;
			}
			if (connectedCache != null) {
				connectedCache[c1.id][c2.id] = result;
			}
		}
		return result;
	}
	
	/**
	 * True for any road, land or sea.
	 */
	public strictfp boolean connected(MapLocation c1, MapLocation c2) {
		return getConnectedStatus(c1, c2) >= 2;
	}
	
	/**
	 * Linear scan. A location with at least one road of either kind counts.
	 */
	public strictfp boolean connectedToAnywhere(MapLocation ml) {
		for (Road road : roads) {
			if (road.src == ml || road.dst == ml) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only for a land road, since sea routes have status 2.
	 */
	public strictfp boolean connectedByLand(MapLocation c1, MapLocation c2) {
		return getConnectedStatus(c1, c2) >= 3;
	}
	
	/**
	 * Returns the first road joining the two locations in either direction, compared by identity,
	 * or null.
	 */
	public strictfp Road getConnection(MapLocation c1, MapLocation c2) {
		for (int ri = 0, rsz = roads.size(); ri < rsz; ri++) {
			Road road = roads.get(ri);
			if ((road.src == c1) && (road.dst == c2) || (road.src == c2) && (road.dst == c1)) {
				return road;
			}
		}
		return null;
	}
	
	/**
	* Calculates array of distances from location
	*/
	private strictfp double[][] calcLocationDistances(int locationIndex, int[] allowedTerritories) {
		// Weighted flood fill from one location over the 8-neighbour grid. Entering a cell costs
		// its resistance, times 1.4 on diagonals, so a diagonal step into resistance 3 adds 4.2.
		// Cells keep Double.MAX_VALUE if their cost would reach 2000 (3000 with a territory
		// filter), if their resistance is at least 10000, or if they lie outside
		// allowedTerritories. Ids below the city slot count are looked up as cities, others as
		// nests; a missing location, such as an unplaced town, gives null.
		MapLocation loc = null;
		if (locationIndex < empires.size() * (size.townsPerEmpire + 1)) {
			loc = getCity(locationIndex);
		} else {
			for (MonsterNest n : nests) {
				if (n.id == locationIndex) { loc = n; }
			}
		}
		if (loc == null) { return null; }
		
		double[][] dist = new double[size.gridSize][size.gridSize];
		for (int y = 0; y < dist.length; y++) {
			for (int x = 0; x < dist[y].length; x++) {
				dist[y][x] = Double.MAX_VALUE;
			}
		}
		// inQ stops a cell being queued twice. A cell improved after it left the queue is queued
		// again, so the FIFO loop keeps relaxing until no cell gets cheaper.
		boolean[][] inQ = new boolean[size.gridSize][size.gridSize];
		LinkedList<int[]> q = new LinkedList<>();
		
		dist[loc.y][loc.x] = 0;
		q.add(new int[] { loc.x, loc.y });
		inQ[loc.y][loc.x] = true;
		while (!q.isEmpty()) {
			int[] pt = q.pollFirst();
			int x = pt[0], y = pt[1];
			inQ[y][x] = false;
			for (int dy = -1; dy < 2; dy++) { 
				for (int dx = -1; dx < 2; dx++) {
					int xx = x + dx, yy = y + dy;
					if (yy < 0 || yy >= dist.length || xx < 0 || xx >= dist[0].length) { continue; }
					// During land setup, resistance 10000 marks water, so land distances never
					// cross sea.
					if (resistance[yy][xx] >= 10000) { continue; }
					// Road building passes the territories of both endpoints, which keeps each
					// road inside those two territories.
					if (allowedTerritories != null) {
						boolean allowed = false;
						for (int ti = 0; ti < allowedTerritories.length; ti++) {
							if (cityOwnership[yy][xx] == allowedTerritories[ti]) {
								allowed = true;
								break;
							}
						}
						if (!allowed) { continue; }
					}
					double newDist = (dx == 0 || dy == 0 ? 1 : 1.4) * resistance[yy][xx] + dist[y][x];
					// The cap keeps the fill local. With no filter, cells costing 2000 or more
					// stay unreached and become INFINITY in approxCityDist.
					if (newDist < dist[yy][xx] && newDist < (allowedTerritories == null ? 2000 : 3000)) {
						dist[yy][xx] = newDist;
						if (!inQ[yy][xx]) {
							inQ[yy][xx] = true; q.add(new int[] { xx, yy });
						}
					}
				}
			}
		}
		return dist;
	}
	
	/**
	 * For every cell of every road, records which roads (the road itself included) pass the same
	 * cell and at what index along them; if a road crosses a cell twice, its first index is kept.
	 * Every cell is compared with every road's cells, so the cost grows with the square of total
	 * road length.
	 */
	private strictfp void findRoadOverlaps() {
		for (Road road : roads) {
			road.overlaps.clear();
			for (int[] pt : road.intPath) {
				HashMap<Road, Integer> m = new HashMap<>();
				road.overlaps.add(m);
				for (Road r2 : roads) {
					for (int pi = 0; pi < r2.path.size(); pi++) {
						int[] pt2 = r2.intPath.get(pi);
						if (pt[0] != pt2[0] || pt[1] != pt2[1]) { continue; }
						m.put(r2, pi);
						break;
					}
				}
			}
			if (road.overlaps.size() != road.path.size()) { System.out.println("len mismatch!"); }
		}
	}
	
	
	
	/**
	 * Sea graph node. adjacent holds nodes reachable by a straight low-cost line, dist is scratch
	 * space for one route search, and uses counts the routes already passing through it.
	 */
	public static final strictfp class NavNode {
		public int x, y;
		public final ArrayList<NavNode> adjacent = new ArrayList<>();
		public transient double dist;
		/**
		 * A sea edge into this node costs its length divided by uses + 0.1. An unused node
		 * multiplies the length by 10 and a node used once divides it by 1.1, so later routes are
		 * drawn onto existing lanes.
		 */
		public int uses;
		
		public NavNode(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Orders location pairs by squared straight-line distance, nearest first, so the road stage
	 * lays short roads before long ones.
	 */
	private static class LocPairDistCmp implements Comparator<MapLocation[]> {
		public strictfp int compare(MapLocation[] o1, MapLocation[] o2) {
			int d1 = ((o1[0].x - o1[1].x) * (o1[0].x - o1[1].x)) + ((o1[0].y - o1[1].y) * (o1[0].y - o1[1].y));
			int d2 = ((o2[0].x - o2[1].x) * (o2[0].x - o2[1].x)) + ((o2[0].y - o2[1].y) * (o2[0].y - o2[1].y));
			return d1 - d2;
		}
	}
	
	/**
	 * Position and kind of a map feature. Spot selection keeps away from these, and combat
	 * backgrounds are chosen from them.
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
	
	// SETUP LOGIC
	private interface SetupStage {
		/**
		 * Setup step contract: a stage has getSize steps and run(index) performs one. Returning
		 * true moves doSetup to the next step; false repeats the same index on the next call.
		 */
		public String getDesc(int index);
		public int getSize();
		public boolean run(int index, WorldMap wm);
	}
	
	/**
	 * Step count across all stages together. getSetupStageDesc and doSetup map it to a stage and
	 * local index by subtracting each stage's size in turn.
	 */
	private transient int stageIndex = 0;
	
	/**
	 * Example with stage sizes 1, 4, 8: stageIndex 3 skips the first stage and leaves 2, which
	 * falls inside the second stage's 4 steps, so that stage's text for local index 2 is returned.
	 * Past the last stage it returns "...".
	 */
	public strictfp String getSetupStageDesc() {
		int index = stageIndex;
		for (SetupStage ss : setupStages) {
			if (index < ss.getSize()) { return ss.getDesc(index); }
			index -= ss.getSize();
		}
		return "...";
	}
	
	public strictfp int getSetupProgress() {
		return stageIndex;
	}
	
	/**
	 * Sum of the current stage sizes. The road stage's size is an estimate until locPairs exists,
	 * and the sea-route size depends on which capitals turn out coastal, so this total can change
	 * while setup runs.
	 */
	public strictfp int getSetupLength() {
		int n = 0;
		for (SetupStage stage : setupStages) {
			n += stage.getSize();
		}
		return n;
	}
	
	/**
	 * Runs at most one step per call and returns true only once stageIndex is past every stage.
	 * g.tickClients runs before each step, including steps that return false and repeat.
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
	 * Maps each city to the other cities whose territory touches its own in any of the 8
	 * directions; unowned cells are ignored. Both sides of each border are scanned, so every
	 * neighbour relation appears under both cities. Cities with no neighbour get no key.
	 */
	private strictfp HashMap<City, ArrayList<City>> determineBorders() {
		HashMap<City, ArrayList<City>> borderings = new HashMap<>();
		for (int y = 0; y < cityOwnership.length; y++) {
			for (int x = 0; x < cityOwnership[0].length; x++) {
				int owner = cityOwnership[y][x];
				if (owner == -1) { continue; }
				for (int dy = -1; dy < 2; dy++) {
					for (int dx = -1; dx < 2; dx++) {
						int xx = x + dx, yy = y + dy;
						if (yy < 0 || yy >= cityOwnership.length || xx < 0 || xx >= cityOwnership[0].length) { continue; }
						int otherOwner = cityOwnership[yy][xx];
						if (otherOwner == -1) { continue; }
						if (otherOwner != owner) {
							City e1 = getCity(owner);
							City e2 = getCity(otherOwner);
							if (!borderings.containsKey(e1)) {
								borderings.put(e1, new ArrayList<>());
							}
							if (!borderings.get(e1).contains(e2)) {
								borderings.get(e1).add(e2);
							}
						}
					}
				}
			}
		}
		return borderings;
	}
	
	/*
	* "size" parameters are based on using scale factor of 1.
	*/
	static strictfp int scaled(int baseline) {
		// Divides a scale-1 distance by SCALE_FACTOR, never going below 1: scaled(7) is 1,
		// scaled(40) is 5, scaled(200) is 25.
		return StrictMath.max(1, baseline / SCALE_FACTOR);
	}
	/**
	 * Divides twice, for squared distances: scaledSq(400) is 50/8 = 6.
	 */
	static strictfp int scaledSq(int baseline) {
		return StrictMath.max(1, (baseline / SCALE_FACTOR) / SCALE_FACTOR);
	}
	
	/**
	 * Steps run in this order: landscape, capitals, towns, distance fields, territories, nest
	 * sites and road pairs, land roads, nest types, sea graph, sea routes, road finishing, player
	 * sync. Each stage reads fields that the stages before it set.
	 */
	private final SetupStage[] setupStages = {
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Generating_landscape"); }
		public int getSize() { return 1; }
		// Builds water and height, then land resistance from two noise layers plus 3. The cost is
		// lowered near water, raised within 10 cells of the border, and raised in blobs at random
		// spots and at each mountain, forest and swamp feature.
		public boolean run(int index, WorldMap wm) {
			height = genGrid(r, size);
			Perlin perlin = new Perlin(r);
			resistance = new double[size.gridSize][size.gridSize];
			approxCityDist = new byte[size.empires * (1 + size.townsPerEmpire)][size.gridSize][size.gridSize];
			for (int y = 0; y < size.gridSize; y++) {
				for (int x = 0; x < size.gridSize; x++) {
					// Water is impassable for the land distance fill.
					if (water[y][x]) {
						resistance[y][x] = 10000;
						continue;
					}
					resistance[y][x] = perlin.pnoise(x * 0.03 * SCALE_FACTOR + 988, y * 0.023 * SCALE_FACTOR - 2, -908.3) * 2
						+ perlin.pnoise(x * 0.09 * SCALE_FACTOR + 2399, y * 0.123 * SCALE_FACTOR * 2 + 2, -33.3) + 3;
					// Counts water in a (2*scaled(7)+1) square, 3 by 3 at scale 8. Each water cell
					// lowers the cost by 0.04, down to a floor of 0.2, so every step cost in the
					// fill stays positive.
					int waterCount = 0;
					for (int dy = -scaled(7); dy < scaled(7) + 1; dy++) {
						for (int dx = -scaled(7); dx < scaled(7) + 1; dx++) {
							int yy = y + dy, xx = x + dx;
							if ((yy >= 0) && (yy < water.length) && 
								(xx >= 0) && (xx < water[0].length) && water[yy][xx]) { waterCount++; }
						}
					}
					resistance[y][x] = StrictMath.max(0.2, resistance[y][x] - waterCount * 0.04);
					// Cells within 10 of an edge gain 0.3 for each cell of closeness to that edge:
					// x = 4 with y away from the border adds (10 - 4) * 0.3 = 1.8.
					int borderDist = StrictMath.max(0, 10 - x) + StrictMath.max(0, x - size.gridSize + 10) +
						StrictMath.max(0, 10 - y) + StrictMath.max(0, y - size.gridSize + 10);
					resistance[y][x] += borderDist * 0.3;
				}
			}
			
			// One random blob per 1,500 cells, with radius 1 to scaled(30) and strength 5.
			for (int n = 0; n < size.gridSize * size.gridSize / 1_500; n++) {
				int x = r.nextInt(size.gridSize);
				int y = r.nextInt(size.gridSize);
				blitBlob(resistance, x, y, 1 + r.nextInt(scaled(30)), 5);
			}
			
			for (int i = 0; i < size.gridSize * size.gridSize / 100; i++) {
				// Feature positions keep a scaled(20) margin (scaled(50) for sea creatures), so
				// the +1 and +scaled(16) offsets read in the swamp and sea-creature checks stay on
				// the grid.
				int x = scaled(20) + r.nextInt(size.gridSize - scaled(40));
				int y = scaled(20) + r.nextInt(size.gridSize - scaled(40));
				// Mountains only where height exceeds 1.25; each adds a wide blob of strength 6.
				if (height[y][x] > 1.25) {
					features.add(new TerrainFeature(TerrainFeatureType.MOUNTAIN, x, y));
					blitBlob(resistance, x, y, scaled(40), 6);
				}
			}
			for (int i = 0; i < size.gridSize * size.gridSize / 10; i++) {
				int x = scaled(20) + r.nextInt(size.gridSize - scaled(40));
				int y = scaled(20) + r.nextInt(size.gridSize - scaled(40));
				if (!water[y][x] && (perlin.pnoise(x * 0.01 * SCALE_FACTOR - 88, y * 0.01 * SCALE_FACTOR + 9018, 555) > 0.25)) {
					features.add(new TerrainFeature(TerrainFeatureType.FOREST, x, y));
					blitBlob(resistance, x, y, scaled(30), 3);
				}
			}
			for (int i = 0; i < size.gridSize * size.gridSize / 10; i++) {
				int x = scaled(20) + r.nextInt(size.gridSize - scaled(40));
				int y = scaled(20) + r.nextInt(size.gridSize - scaled(40));
				if (!water[y][x] && !water[y + 1][x + 1] && (perlin.pnoise(y * 0.03 * SCALE_FACTOR - 557, x * 0.005 * SCALE_FACTOR + 888, 222) > 0.3)) {
					features.add(new TerrainFeature(TerrainFeatureType.SWAMP, x, y));
					blitBlob(resistance, x, y, scaled(30), 3);
				}
			}
			// Sea-creature features add no resistance; they only go into features.
			for (int i = 0; i < size.gridSize * size.gridSize / 5_000; i++) {
				int x = scaled(50) + r.nextInt(size.gridSize - scaled(100));
				int y = scaled(50) + r.nextInt(size.gridSize - scaled(100));
				if (water[y][x] && water[y + scaled(16)][x + scaled(16)]) {
					features.add(new TerrainFeature(TerrainFeatureType.SEA_CREATURES, x, y));
				}
			}
			// Random start into the city name list, shared by capital and town naming so the two
			// sets of names stay apart until the list wraps.
			offset = r.nextInt(Loadable.all(CityName.class).size());
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Placing_city_x_y", index + 1, size.empires); }
		public int getSize() { return size.empires; }
		// Places one capital per step. Empire index i below setupInfos.size() is a player slot and
		// takes that player's name, arms and control; other empires get random arms and a name
		// from the shuffled list.
		public boolean run(int index, WorldMap wm) {
			Pair<Integer, Integer> p = findMapLocationSpot(r, MIN_CITY_DIST, null);
			// Built on the first capital step only. Names chosen by players are removed, so no AI
			// capital or town repeats them.
			if (setupCityNames == null) {
				setupCityNames = new ArrayList<>();
				for (CityName cn : Loadable.all(CityName.class)) {
					setupCityNames.add(cn.name);
				}
				for (StrategicSetupInfo ssi : setupInfos) {
					setupCityNames.remove(ssi.empireName);
				}
				Collections.shuffle(setupCityNames, r);
				ConstructionStrategy.reload();
			}
			CoatOfArms arms = index < setupInfos.size() ? setupInfos.get(index).getArms() : CoatOfArms.getRandom(r, HeraldicStyle.ofName("city"));
			ArrayList<ConstructionStrategy> cs = ConstructionStrategy.forCharge(arms.getActiveCharge(), difficulty);
			Empire emp = new Empire(index + 1,
				index < setupInfos.size() ? setupInfos.get(index).empireName : setupCityNames.get((index + offset) % setupCityNames.size()),
				arms,
				index < setupInfos.size() ? setupInfos.get(index).playerName : null,
				arms.getBonus(),
				400 + startingTechTier * 400,
				0.4 + r.nextDouble() * 0.9,
				TakeoverMethod.values()[r.nextInt(TakeoverMethod.values().length)],
				cs.get(r.nextInt(cs.size()))
			);
			// Between half and all of the attack interval: with 100 it is 50 + nextInt(51), giving
			// 50 to 100.
			emp.warConsiderDelay = difficulty.attackInterval / 2 + r.nextInt(difficulty.attackInterval / 2 + 1);
			if ((index < setupInfos.size()) && (setupInfos.get(index).strategicPlayerInfo != null)) {
				setupInfos.get(index).strategicPlayerInfo.empire = emp;
			}
			// Starting techs: the first choice of every tech at or below the starting tier that is
			// visible to this empire.
			for (Tech t : Loadable.all(Tech.class)) {
				if (t.tier <= startingTechTier && t.visible(emp)) {
					Tech.Choice c = t.choices.get(0);
					if (!emp.techs.contains(c)) {
						emp.techs.add(c);
						emp.bonuses.addAll(c.bonuses);
					}
				}
			}
			// The arms' tech adds only the first choice, among its prerequisites and itself, that
			// the empire does not yet own, then stops.
			if (arms.getTech() != null) {
				for (Tech.Choice c : arms.getTech().getAllPrerequisitesIncludingThis()) {
					if (emp.techs.contains(c)) { continue; }
					emp.techs.add(c);
					emp.bonuses.addAll(c.bonuses);
					break;
				}
			}
			emp.playerControlled = index < setupInfos.size();
			if (!emp.playerControlled) {
				for (int i = 0; i < difficulty.extraAIStartingTechs; i++) {
					Tech.Choice extra = StrategicAI.getScienceOption(emp, emp.constructionStrategy.techs);
					if (extra != null) {
						emp.techs.add(extra);
						emp.bonuses.addAll(extra.bonuses);
					}
				}
				ArrayList<ResearchSpeed> speeds = Loadable.all(ResearchSpeed.class);
				emp.researchSpeed = speeds.get(r.nextInt(speeds.size()));
			}
			// The capital id is empires.size(), which equals index, so capitals use ids 0 to
			// empire count minus one.
			City city = new City(empires.size(), p.a, p.b, emp.name, false, 1, 1, emp.arms, r.nextInt(10));
			city.originalEmpire = emp;
			city.income = income(emp.playerControlled, city, r);
			city.shipyardLevel = shipyardLevel(emp.playerControlled, city);
			city.generateLand(r, getBackground(city.x, city.y));
			if (emp.playerControlled) {
				emp.policeLevel = SecretPoliceLevel.LAX;
			} else {
				emp.policeLevel = SecretPoliceLevel.values()[r.nextInt(SecretPoliceLevel.values().length)];
			}
			// 2,500 to 2,999 from money, plus 500 per starting tech tier.
			emp.money = money(emp.playerControlled, city, r) + (startingTechTier * 500);
			emp.cities.add(city);
			empires.add(emp);
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Placing_town_x_y", index + 1, size.empires * size.townsPerEmpire); }
		public int getSize() { return size.empires * size.townsPerEmpire; }
		// Steps cycle through empires by index % empire count, so each empire gets townsPerEmpire
		// attempts. The town id is empire count + index, right after the capitals, and a failed
		// spot leaves that id unused. The name index is shifted by the empire count, past the
		// names the capitals took.
		public boolean run(int index, WorldMap wm) {
			int empIndex = index % size.empires;
			Empire emp = empires.get(empIndex);
			// Passing the empire makes findMapLocationSpot favour spots nearest this empire's
			// capital.
			Pair<Integer, Integer> p = findMapLocationSpot(r, MIN_TOWN_DIST, emp);
			if (p == null) { return true; }
			City town = new City(empires.size() + index, p.a, p.b, 
				setupCityNames.get((index + offset + empires.size()) % setupCityNames.size()),
				true, 1, 1, CoatOfArms.getRandom(r, HeraldicStyle.ofName("city")), r.nextInt(6));
			town.originalEmpire = emp;
			// Town income is 15 to 29, and the town shipyard level is fixed at 1.
			town.income = townIncome(emp.playerControlled, town, r);
			town.shipyardLevel = 1;
			town.generateLand(r, getBackground(town.x, town.y));
			emp.cities.add(town);
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Claiming_land_x_y", index + 1, size.empires * (1 + size.townsPerEmpire)); }
		public int getSize() { return size.empires * (1 + size.townsPerEmpire); }
		// The step index is the location id. Distances become bytes as d * 126 / 375 capped at
		// 126, so d = 150 gives 50 and any d from 375 up gives 126; unreached cells get INFINITY.
		// For a missing town the layer stays all zero.
		public boolean run(int index, WorldMap wm) {
			double[][] dists = calcLocationDistances(index, null);
			if (dists == null) { return true; }
			for (int y = 0; y < size.gridSize; y++) {
				for (int x = 0; x < size.gridSize; x++) {
					double d = dists[y][x];
					byte value = (d == Double.MAX_VALUE) ? INFINITY : (byte) StrictMath.min(MAX_BYTE, (int) (d * MAX_BYTE / 375.0));
					approxCityDist[index][y][x] = value;
				}
			}
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Drawing_borders"); }
		public int getSize() { return 1; }
		// First settles starting money and strategy for each empire. Then it assigns each cell to
		// a city by influence, trims each city's territory to one connected piece, and builds the
		// outline areas.
		public boolean run(int index, WorldMap wm) {			
			for (Empire emp : empires) {
				if (emp.playerControlled) {
					emp.money += difficulty.playerExtraMoney;
					// Player empires get extra money before StrategicAI.setup and a final cash
					// bonus after it, with any debt clipped to 0 first. AI empires are left with
					// at least 100.
					StrategicAI.setup(wm, emp, r, difficulty.startingShip);
					emp.money = StrictMath.max(emp.money, 0) + difficulty.playerFinalCash;
				} else {
					emp.money += difficulty.aiExtraMoney;
					StrategicAI.setup(wm, emp, r, true);
					emp.money = StrictMath.max(emp.money, 100);
				}
				// Empires whose incomeBalance is below 25 get 9 more income on every city.
				if (emp.incomeBalance(wm) < 25) {
					for (City c : emp.cities) {
						c.income += 9;
					}
				}
				for (City c : emp.cities) {
					c.nestsInTerritory = null;
				}
			}
			
			// Each cell goes to the reachable city with the highest influence, min(40, income,
			// tripled for towns) / (0.1 + distance byte); on a tie the earlier city keeps it. A
			// capital of income 60 at distance 20 scores 40/20.1 ≈ 2.0, while a town of income 20
			// at distance 10 scores 40/10.1 ≈ 4.0, so the town wins.
			cityOwnership = new int[size.gridSize][size.gridSize];
			for (int y = 0; y < size.gridSize; y++) {
				for (int x = 0; x < size.gridSize; x++) {
					double maxInfluence = -1;
					cityOwnership[y][x] = -1;
					for (Empire e : empires) {
						for (City c : e.cities) {
							if (approxCityDist[c.id][y][x] < INFINITY) {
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
			
			// Ensure contiguity of territory:
			LinkedList<int[]> q = new LinkedList<>();
			// Flood fills each city's cells, starting at the city and moving through 4-neighbour
			// land cells with the same id. Cells the fill cannot reach become -1, so detached
			// pieces end up unowned rather than given to another city.
			for (Empire e : empires) {
				boolean[][] connectedCityOwnership = new boolean[size.gridSize][size.gridSize];
				for (City c : e.cities) {
					connectedCityOwnership[c.y][c.x] = true;
					// Forces the city's own cell to its id, so the fill always starts from an
					// owned cell.
					cityOwnership[c.y][c.x] = c.id;
					q.add(new int[] { c.x, c.y });
					while (!q.isEmpty()) {
						int[] xy = q.pollFirst();
						int x = xy[0], y = xy[1];
						if (x - 1 > 0 && cityOwnership[y][x - 1] == c.id &&
							!connectedCityOwnership[y][x - 1] && !water[y][x - 1]) {
							connectedCityOwnership[y][x - 1] = true;
							q.add(new int[] { x - 1, y });
						}
						if (x + 1 < cityOwnership[0].length && cityOwnership[y][x + 1] == c.id &&
							!connectedCityOwnership[y][x + 1] && !water[y][x + 1]) {
							connectedCityOwnership[y][x + 1] = true;
							q.add(new int[] { x + 1, y });
						}
						if (y - 1 > 0 && cityOwnership[y - 1][x] == c.id &&
							!connectedCityOwnership[y - 1][x] && !water[y - 1][x]) {
							connectedCityOwnership[y - 1][x] = true;
							q.add(new int[] { x, y - 1 });
						}
						if (y + 1 < cityOwnership.length && cityOwnership[y + 1][x] == c.id &&
							!connectedCityOwnership[y + 1][x] && !water[y + 1][x]) {
							connectedCityOwnership[y + 1][x] = true;
							q.add(new int[] { x, y + 1 });
						}
					}
					for (int y = 0; y < cityOwnership.length; y++) {
						for (int x = 0; x < cityOwnership[0].length; x++) {
							if (!connectedCityOwnership[y][x] && cityOwnership[y][x] == c.id) {
								cityOwnership[y][x] = -1;
							}
						}
					}
				}
			}
			
			Pair<ArrayList<Area>, ArrayList<Area>> areas = ShapeUtils.allAreas(water, cityOwnership);
			landBoundaries = areas.a;
			cityOwnershipAreas = areas.b;
			
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Spawning_monsters_x_y", index + 1, getSize()); }
		public int getSize() { return size.nests; }
		// Picks a nest site. A site outside every territory is taken at once; a site inside a
		// territory is rejected while that territory's count exceeds nests/empires. With 10 nests
		// and 5 empires the limit is 2, so a territory accepts a nest while it holds 0, 1 or 2.
		// After every 30 rejections the counts of ids 0 to empire count minus one drop by one,
		// loosening the limit for those cities.
		public boolean run(int index, WorldMap wm) {
			if (cityNestsCount == null) { cityNestsCount = new int[size.empires * (1 + size.townsPerEmpire)]; }
			Pair<Integer, Integer> p = null;
			int attempt = 0;
			while (true) {
				p = findMapLocationSpot(r, MIN_NEST_DIST, null);
				// A null spot means placement gave up; this step then adds no nest.
				if (p == null) { break; }
				int owner = cityOwnership[p.b][p.a];
				if (owner == -1) { break; }
				if (cityNestsCount[owner] > size.nests / size.empires) {
					attempt++;
					if (attempt > 30) {
						for (int i = 0; i < size.empires; i++) {
							cityNestsCount[i]--;
						}
						attempt -= 30;
					}
					continue;
				}
				cityNestsCount[owner]++;
				break;
			}
			if (p != null) {
				MonsterNest nest = new MonsterNest(empires.size() * (size.townsPerEmpire + 1) + nests.size(), p.a, p.b);
				nest.generateLand(r, getBackground(nest.x, nest.y));
				nests.add(nest);
			}
			// Runs once, after the last nest: it builds the border map, resolves arms colour
			// clashes and builds the road pair list.
			if (index == size.nests - 1) {
				HashMap<City, ArrayList<City>> borderings = determineBorders();
				ArrayList<City> borderingKeys = new ArrayList<>(borderings.keySet());
				// HashMap key order is not fixed, so keys are sorted by id to keep the pair list,
				// and the roads built from it, the same for a given seed.
				Collections.sort(borderingKeys, new Comparator<City>() {
					public strictfp int compare(City o1, City o2) {
						return o1.id - o2.id;
					}
				});
				
				// Each AI empire rerolls its arms, up to 50 times, while their mixed colour
				// exactly equals another empire's. Player arms are never changed.
				for (Empire e : empires) {
					if (e.playerControlled) { continue; }
					int x = 0;
					l: while (x < 50) {
						Color c = e.arms.getMixedColor();
						for (Empire e2 : empires) {
							if (e2 == e) { continue; }
							Color c2 = e2.arms.getMixedColor();
							if (c2.r == c.r && c2.g == c.g && c2.b == c.b) {
								e.arms = CoatOfArms.getRandom(r, HeraldicStyle.ofName("city"));
								x++;
								continue l;
							}
						}
						break;
					}
				}
				
				locPairs = new ArrayList<>();
				for (City c1 : borderingKeys) {
					for (City c2 : borderings.get(c1)) {
						// Each bordering pair appears under both cities. Only the copy whose
						// second city has the larger x (or the same x and larger y) is kept, so
						// each border yields one pair.
						if ((c2.x > c1.x) || ((c2.x == c1.x) && (c2.y > c1.y))) {
							locPairs.add(new MapLocation[] { c1, c2 });
						}
					}
				}
				// Each nest is paired with the city owning its cell and with every city bordering
				// that one, lower (x, y) end first. A nest outside any territory gets no pair.
				for (Empire e : empires) {
					for (City c1 : e.cities) {
						for (MonsterNest n : nests) {
							if (cityOwnership[n.y][n.x] != c1.id) { continue; }
							if ((n.x <= c1.x) && ((n.x != c1.x) || (n.y <= c1.y))) {
								locPairs.add(new MapLocation[] { n, c1 });
							} else {
								locPairs.add(new MapLocation[] { c1, n });
							}
							if (borderings.containsKey(c1)) {
								for (City c2 : borderings.get(c1)) {
									if ((n.x <= c2.x) && ((n.x != c2.x) || (n.y <= c2.y))) {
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
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Building_road_x_y", index + 1, getSize()); }
		public int getSize() { return locPairs == null ? size.empires * (size.townsPerEmpire + 1) * 3 + size.nests : locPairs.size(); }
		// Lays one land road per step along the pair's cheapest route inside the two end
		// territories. Step 0 first makes land next to water dearer, by 0.09 per nearby water
		// cell, and sorts the pairs nearest first.
		public boolean run(int index, WorldMap wm) {
			// Frees the distance layers, which nothing after the borders stage reads.
			approxCityDist = null;
			if (index == 0) {
				for (int y = 0; y < size.gridSize; y++) {
					for (int x = 0; x < size.gridSize; x++) {
						if (water[y][x]) { continue; }
						int waterCount = 0;
						for (int dy = -scaled(7); dy < scaled(7) + 1; dy++) {
							for (int dx = -scaled(7); dx < scaled(7) + 1; dx++) {
								int yy = y + dy, xx = x + dx;
								if ((yy >= 0) && (yy < water.length) && 
									(xx >= 0) && (xx < water[0].length) && water[yy][xx]) { waterCount++; }
							}
						}
						resistance[y][x] += waterCount * 0.09;
					}
				}
				Collections.sort(locPairs, new LocPairDistCmp());
			}
			
			MapLocation[] cs = locPairs.get(index);
			MapLocation c1 = cs[0], c2 = cs[1];
			Road road = new Road(c1, c2);
			int roadX = c1.x;
			int roadY = c1.y;
			// The distance field is built from c2, so walking downhill from c1 ends at c2.
			double[][] dist = calcLocationDistances(c2.id, new int[] { cityOwnership[c1.y][c1.x], cityOwnership[c2.y][c2.x] });
			// If c1 is unreachable from c2 within the cap, the pair gets no road.
			if (dist[roadY][roadX] == Double.MAX_VALUE) { 
				System.out.println("Cities too far apart."); 
				return true; 
			}
			
			while ((roadX != c2.x) || (roadY != c2.y)) {
				// Road cells drop to 0.01, so roads laid later find it cheap to run along earlier
				// ones and share their cells.
				resistance[roadY][roadX] = 0.01;
				road.intPath.add(new int[] { roadX, roadY });
				road.path.add(new P(roadX, roadY));
				int bestDy = 0;
				// Moves to the neighbour with the lowest distance, keeping the first one found on
				// ties. Every step cost in the fill is positive, so any reached cell other than c2
				// has a strictly lower neighbour; the exception below relies on that.
				int bestDx = 0;
				double lowestDist = dist[roadY][roadX];
				for (int dy = -1; dy < 2; dy++) { 
					for (int dx = -1; dx < 2; dx++) {
						int xx = roadX + dx, yy = roadY + dy;
						if ((yy < 0) || (yy >= dist.length) || (xx < 0) || (xx >= dist[0].length)) { continue; }
						if (dist[yy][xx] < lowestDist) {
							bestDy = dy;
							bestDx = dx;
							lowestDist = dist[yy][xx];
						}
					}
				}
				roadX += bestDx;
				roadY += bestDy;
				if ((bestDy == 0) && (bestDx == 0)) {
					throw new RuntimeException("Stuck in local minimum but not at destination.");
				}
			}
			if ((roadX == c2.x) && (roadY == c2.y)) {
				road.intPath.add(new int[] { roadX, roadY });
				road.path.add(new P(roadX, roadY));
				roads.add(road);
			}
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Spawning_monsters_x_y", index + 1, getSize()); }
		public int getSize() { return size.nests; }
		// Gives each nest a type with probability 0.6 times the difficulty's nest density for the
		// monster setting; otherwise the nest stays empty.
		public boolean run(int index, WorldMap wm) {
			if (index >= nests.size()) { return true; }
			MonsterNest nest = nests.get(index);
			if (r.nextDouble() < difficulty.monsterNestDensity(monsterity) * 0.6) {
				ArrayList<MonsterNestType> types = Loadable.all(MonsterNestType.class);
				// A nest with no road cannot take types marked needsRoad, and oneOnly types
				// already on the map are dropped from the choice.
				if (!connectedToAnywhere(nest)) {
					for (Iterator<MonsterNestType> it = types.iterator(); it.hasNext();) {
						if (it.next().needsRoad) { it.remove(); }
					}
				}
				for (Iterator<MonsterNestType> it = types.iterator(); it.hasNext();) {
					MonsterNestType mnt = it.next();
					if (mnt.oneOnly && MonsterNest.hasType(wm, mnt)) { it.remove(); }
				}
				if (!types.isEmpty()) {
					int totalWeight = 0;
					for (MonsterNestType mnt : types) {
						totalWeight += mnt.spawnWeight;
					}
					// Weighted pick: with weights 5, 3, 2 (total 10), a roll of 7 passes the first
					// type (7 - 5 = 2) and stops at the second, since 2 < 3.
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
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Mapping_oceans"); }
		public int getSize() { return 1; }
		// Rewrites resistance for sea travel: water costs 1 plus 0.07 per land cell in the nearby
		// square, and land costs 10000. It then places nav nodes on rings around each coastal
		// capital and links nodes within scaled(100) of each other whose straight line stays at
		// cost 3 or less.
		public boolean run(int index, WorldMap wm) {
			for (int y = 0; y < size.gridSize; y++) {
				for (int x = 0; x < size.gridSize; x++) {
					if (water[y][x]) {
						resistance[y][x] = 1;
						int landCount = 0;
						for (int dy = -scaled(7); dy < scaled(7) + 1; dy++) {
							for (int dx = -scaled(7); dx < scaled(7) + 1; dx++) {
								int yy = y + dy, xx = x + dx;
								if ((yy >= 0) && (yy < water.length) && 
									(xx >= 0) && (xx < water[0].length) && !water[yy][xx]) { landCount++; }
							}
						}
						resistance[y][x] += landCount * 0.07;
					} else { resistance[y][x] = 10000; }
				}
			}
		
			// Only capitals (each empire's first city) get nav nodes. A capital is coastal if any
			// water lies in the square of half-width scaled(40) around it; the break ends only the
			// inner loop, but the flag stays set.
			for (Empire e : empires) {
				City c = e.cities.get(0);
				c.probablyCoastal = false;
				for (int dy = -scaled(40); dy < scaled(40) + 1; dy++) {
					for (int dx = -scaled(40); dx < scaled(40) + 1; dx++) {
						int yy = c.y + dy, xx = c.x + dx;
						if ((yy >= 0) && (yy < water.length) && 
							(xx >= 0) && (xx < water[0].length) && water[yy][xx]) {
							c.probablyCoastal = true;
							break;
						}
					}
				}
				if (!c.probablyCoastal) { continue; }
				// Lowers every cell within scaled(40) of the capital to at most 1, so nodes and
				// links near the city pass the cost-3 tests even over land.
				suppressBlob(resistance, c.x, c.y, scaled(40), 1);
				c.navNode = new NavNode(c.x, c.y);
				navNodes.add(c.navNode);
				double offset = r.nextDouble() * StrictMath.PI;
				// 14 rings at radius scaled(20) + n*scaled(40), turned by a random angle per
				// capital. The angle step π/(5 + 0.7n) gives about 10 positions on ring 0 and more
				// on the outer rings. Ring 0 needs actual water, outer rings accept any cell of
				// cost 3 or less, and positions off the grid are skipped.
				for (int n = 0; n < 14; n++) {
					double angle = 0;
					while (angle < StrictMath.PI * 2) {
						double a = angle + offset;
						double dist = scaled(20) + n * scaled(40);
						int npX = c.x + (int) (StrictMath.cos(a) * dist);
						int npY = c.y + (int) (StrictMath.sin(a) * dist);
						
						if ((npX < 0) || (npX >= size.gridSize) || (npY < 0) || (npY >= size.gridSize) ||
							(n == 0 ? !water[npY][npX] : resistance[npY][npX] > 3)) {
							
						} else {
							navNodes.add(new NavNode(npX, npY));
						}
						
						angle += StrictMath.PI / (5 + n * 0.7);
					}
				}
			}
			
			// Links are added per direction, sampling the line from nn1. Integer truncation can
			// make the two directions sample different cells, so adjacent need not be symmetric.
			for (NavNode nn1 : navNodes) {
				l: for (NavNode nn2 : navNodes) {
					if (nn1 == nn2) { continue; }
					double d = StrictMath.sqrt((nn1.x - nn2.x) * (nn1.x - nn2.x) + (nn1.y - nn2.y) * (nn1.y - nn2.y));
					// scaled(100) is 12 cells at scale 8.
					if (d > scaled(100)) { continue; }
					for (int along = 0; along < d; along++) {
						int alX = (int) (nn1.x + (nn2.x - nn1.x) * along / d);
						int alY = (int) (nn1.y + (nn2.y - nn1.y) * along / d);
						if (resistance[alY][alX] > 3) {
							continue l;
						}
					}
					nn1.adjacent.add(nn2);
				}
			}
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Charting_sea_routes", index + 1, getSize()); }
		// Every ordered pair of coastal capitals, self pairs included, is one step: three coastal
		// capitals give 9 steps.
		public int getSize() {
			int ncc = numCoastalCities();
			return ncc * ncc;
		}
		
		private int numCoastalCities() {
			return coastalCities().size();
		}
		
		private ArrayList<City> coastalCities() {
			ArrayList<City> cs = new ArrayList<>();
			for (Empire e : empires) {
				if (e.cities.get(0).probablyCoastal) { cs.add(e.cities.get(0)); }
			}
			return cs;
		}
		
		// The step index maps to the pair (index / n, index % n). Pairs already joined by any road
		// are skipped. The cache is still null, so this scans roads, including sea routes added by
		// earlier steps, which means the reverse pair of a built route is skipped too.
		public boolean run(int index, WorldMap wm) {
			ArrayList<City> cities = coastalCities();
			if (cities.isEmpty()) { return true; }
			City c1 = cities.get(index / cities.size());
			City c2 = cities.get(index % cities.size());
			if (c1 == c2) { return true; }
			if (connected(c1, c2)) { return true;  }
			Road road = new Road(c1, c2);
			road.seaRoute = true;
			// Relaxes every edge repeatedly, starting from c2, until no node improves. An edge
			// into nn2 costs its length divided by nn2.uses + 0.1.
			for (NavNode nn : navNodes) { nn.dist = Double.MAX_VALUE; }
			c2.navNode.dist = 0;
			boolean progress = true;
			boolean found = false;
			while (progress) {
				progress = false;
				for (NavNode nn : navNodes) {
					for (NavNode nn2 : nn.adjacent) {
						double d = StrictMath.sqrt((nn.x - nn2.x) * (nn.x - nn2.x) + (nn.y - nn2.y) * (nn.y - nn2.y));
						d /= nn2.uses + 0.1;
						if (nn2.dist > nn.dist + d) {
							nn2.dist = nn.dist + d;
							progress = true;
							if (nn2 == c1.navNode) { found = true; }
						}
					}
				}
			}
			if (!found) { return true; }
			ArrayList<NavNode> nodePath = new ArrayList<>();
			// Walks from c1, each time to the adjacent node with the smallest dist, counting a use
			// on each node it passes. It gives up without a route after 50 nodes or at a node with
			// no links.
			NavNode current = c1.navNode;
			while (current != c2.navNode) {
				if (current == null) { return true; }
				nodePath.add(current);
				if (nodePath.size() > 50) { return true; }
				current.uses++;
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
			// Turns each node-to-node segment into cells, always rasterised starting from the
			// lower (x, then y) node. When travel runs the other way, the cells are inserted one
			// by one at the segment's start position, which reverses them back into travel order.
			// A segment therefore yields the same cells whichever way it is used, so shared lanes
			// overlap exactly.
			for (int i = 0; i < nodePath.size() - 1; i++) {
				NavNode nn1 = nodePath.get(i);
				NavNode nn2 = nodePath.get(i + 1);
				double d = StrictMath.sqrt((nn1.x - nn2.x) * (nn1.x - nn2.x) + (nn1.y - nn2.y) * (nn1.y - nn2.y));
				int insertPt = road.path.size();
				if ((nn2.x > nn1.x) || ((nn2.x == nn1.x) && (nn2.y > nn1.y))) {
					for (int along = 0; along < d; along++) {
						int alX = (int) (nn1.x + (nn2.x - nn1.x) * along / d);
						int alY = (int) (nn1.y + (nn2.y - nn1.y) * along / d);
						road.intPath.add(new int[] { alX, alY });
						road.path.add(new P(alX, alY));
					}
				} else {
					NavNode tmp = nn2;
					nn2 = nn1;
					nn1 = tmp;
					for (int along = 0; along < d; along++) {
						int alX = (int) (nn1.x + (nn2.x - nn1.x) * along / d);
						int alY = (int) (nn1.y + (nn2.y - nn1.y) * along / d);
						road.intPath.add(insertPt, new int[] { alX, alY });
						road.path.add(insertPt, new P(alX, alY));
					}
				}
			}
			roads.add(road);
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return Lang._t("Roads_"); }
		public int getSize() { return 1; }
		// Runs once all roads exist: overlap maps, road smoothing, and the connection cache, which
		// is allocated only now so no cached entry can miss a road.
		public boolean run(int index, WorldMap wm) {
			findRoadOverlaps();
			ShapeUtils.smoothRoads(roads);
			connectedCache = new byte[maxLocationID() + 1][maxLocationID() + 1];
			return true;
		}
	},
	new SetupStage() {
		public String getDesc(int index) { return campaignWorldDuringGen.isMultiplayer() ? Lang._t("Waiting_for_other_players") : Lang._t("Done"); }
		public int getSize() { return 2; }
		// In multiplayer, step 0 announces that this player's world is built. Step 1 repeats,
		// reading at most one frame per call and handling chat and other players' completion
		// notices, until every channel player is marked complete. In single player both steps pass
		// at once.
		public boolean run(int index, WorldMap wm) {
			if (campaignWorldDuringGen.isMultiplayer()) {
				AirshipGame g = campaignWorldDuringGen.g;
				if (index == 0) {
					System.out.println("Sending worldgenComplete for " + g.playerID());
					g.sendMessage(Client.msg("worldgenComplete").put("playerID", g.playerID()));
					return true;
				}
				g.tickClients();
				JSONObject frame = g.pollMessage();
				if (frame != null && frame.getString("type").equals("frame")) {
					campaignWorldDuringGen.membershipUpdate(frame);
					JSONArray messages = frame.getJSONArray("messages");
					for (int i = 0; i < messages.length(); i++) {
						JSONObject msg = messages.getJSONObject(i);
						System.out.println(msg.getString("type"));
						if (msg.getString("type").equals("chat")) {
							CampaignWorld.EXECS.get("chat").run(msg, wm, campaignWorldDuringGen);
						} else if (msg.getString("type").equals("worldgenComplete")) {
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
			return true;
		}
	}
	};
	/**
	 * Player slots for the first empires, in empire order. An entry with strategicPlayerInfo gets
	 * linked to its new empire.
	 */
	public transient List<StrategicSetupInfo> setupInfos;
	/**
	 * Shuffled city names for AI capitals and towns, picked by index plus offset, wrapping at the
	 * list end.
	 */
	public transient ArrayList<String> setupCityNames;
	/**
	 * Last merger, set by considerMerger for display; nothing here clears it.
	 */
	public transient MergerInfo merger;
	/**
	 * Set only by the generating constructor; the loading constructor leaves it null, so the setup
	 * stages and calcLocationDistances need a generated map.
	 */
	private transient MapSize size;
	/**
	 * Random start into the name list, set by the landscape stage.
	 */
	private transient int offset;
	/**
	 * Read by the last setup stage's getDesc and run, so it must be set before doSetup reaches
	 * that stage.
	 */
	public transient CampaignWorld campaignWorldDuringGen;
	
	/**
	 * Only stores the settings and seeds r; the map itself is built by later doSetup calls.
	 */
	public WorldMap(long seed, MapSize size, DifficultyLevel dl, AirshipGame g, List<StrategicSetupInfo> setupInfos, 
			Locale lang, SeaLevelSetting seaLevelSetting, MonsterSetting monsterity, TechSpeedSetting techSpeed, int startingTechTier,
			boolean strategicRapidCommands) {
		this.g = g;
		this.r = new Random(seed);
		this.size = size;
		this.difficulty = dl;
		this.setupInfos = setupInfos;
		this.lang = lang;
		this.seaLevelSetting = seaLevelSetting;
		this.monsterity = monsterity;
		this.techSpeed = techSpeed;
		this.startingTechTier = startingTechTier;
		this.strategicRapidCommands = strategicRapidCommands;
		this.stats = new HistoryStats();
	}
	
	/**
	 * 2,500 to 2,999, whatever the control or city.
	 */
	private strictfp int money(boolean isPlayerControlled, City city, Random r) {
		return 2_500 + r.nextInt(500);
	}
	
	/**
	 * 15 to 29.
	 */
	private strictfp int townIncome(boolean isPlayerControlled, City city, Random r) {
		return 15 + r.nextInt(15);
	}

	/**
	 * Player capitals take the difficulty's income; AI capitals get 50 to 89.
	 */
	private strictfp int income(boolean isPlayerControlled, City city, Random r) {
		if (isPlayerControlled) {
			return difficulty.playerIncome;
		} else {
			return 50 + r.nextInt(40);
		}
	}
	
	/**
	 * Player shipyards take the difficulty's level; AI shipyards get 1 to SHIPYARD_SIZES.length -
	 * 1 at random.
	 */
	private strictfp int shipyardLevel(boolean isPlayerControlled, City city) {
		if (isPlayerControlled) {
			return difficulty.playerShipyardLevel;
		}
		return 1 + r.nextInt(City.SHIPYARD_SIZES.length - 1);
	}
	
	/**
	 * Height is 1 minus a sum of noise layers and a diagonal tilt, and cells below the sea-level
	 * boundary become water. Coordinates are multiplied by 256/gridSize, so the broad shapes cover
	 * the same share of any map size. Afterwards, water bodies that never touch the border are
	 * turned into land.
	 */
	private strictfp double[][] genGrid(Random r, MapSize size) {
		Perlin p = new Perlin(r);
		water = new boolean[size.gridSize][size.gridSize];
		double[][] height = new double[size.gridSize][size.gridSize];
		for (int y = 0; y < size.gridSize; y++) {
			for (int x = 0; x < size.gridSize; x++) {
				height[y][x] = 1 - (p.pnoise(x * 0.01 * 256 / size.gridSize, y * 0.01 * 256 / size.gridSize, 0) +
								p.pnoise((x - y) * 0.01 * 256 / size.gridSize, x * 0.02 * 256 / size.gridSize, y * 0.02 * 256 / size.gridSize) +
								(x + y) * seaLevelSetting.tilt * 256 / size.gridSize +
								p.pnoise(x * 0.02 * SCALE_FACTOR + 908, y * 0.02 * SCALE_FACTOR + 9018, 0.00176 * y) * 0.2);
				water[y][x] = height[y][x] < seaLevelSetting.boundary;
			}
		}
		// Turn lakes that don't reach the map edge into land
		LinkedList<int[]> q = new LinkedList<>();
		// Each 8-connected water body gets a byte label. If none of its cells lies on a border row
		// or column, every cell with that label becomes land.
		byte[][] visited = new byte[water.length][water[0].length];
		byte id = 0;
		for (int y = 0; y < water.length; y++) {
			for (int x = 0; x < water[0].length; x++) {
				if (water[y][x] && visited[y][x] == 0) {
					boolean atEdge = false;
					id++;
					visited[y][x] = id;
					q.add(new int[] { x, y });
					while (!q.isEmpty()) {
						int[] xy = q.pop();
						int qx = xy[0], qy = xy[1];
						if (qx == 0 || qx == water[0].length - 1 || qy == 0 || qy == water.length - 1) { atEdge = true; }
						for (int dy = -1; dy < 2; dy++) {
							if (qy + dy < 0 || qy + dy >= water.length) { continue; }
							for (int dx = -1; dx < 2; dx++) {
								if (qx + dx < 0 || qx + dx >= water[0].length) { continue; }
								if (water[qy + dy][qx + dx] && visited[qy + dy][qx + dx] == 0) {
									visited[qy + dy][qx + dx] = id;
									q.add(new int[] { qx + dx, qy + dy });
								}
							}
						}
					}
					if (!atEdge) {
						for (int y2 = 0; y2 < water.length; y2++) {
							for (int x2 = 0; x2 < water[0].length; x2++) {
								if (visited[y2][x2] == id) { water[y2][x2] = false; }
							}
						}
					}
				}
			}
		}
		
		return height;
	}
	
	/**
	 * Tries up to 12,000 random spots and returns the first that passes, or null. A land spot
	 * moves to the first coastal land cell (land with water among its 8 neighbours) within
	 * scaled(40), or stays put if none is found. It must keep minDist from every city and nest and
	 * stay a little away from every terrain feature; a town spot must also lie near its own
	 * capital.
	 */
	private strictfp Pair<Integer, Integer> findMapLocationSpot(Random r, int minDist, Empire closestToCapital) {
		int iters = 0;
		l: while (iters++ < 12_000) {
			if (iters % 1000 == 0) {
				// Starting from 25, the spacing becomes 12 after 1,000 tries, then 6, 3 and
				// finally 2.
				minDist = StrictMath.max(2, minDist / 2);
			}
			
			// First, find a vaguely nearby location on the coast.
			Pair<Integer, Integer> p = new Pair<>(scaled(40) + r.nextInt(water[0].length - scaled(200)),
				3 + r.nextInt(water.length - scaled(100)));
			// The draw keeps x at least scaled(40) from the left edge and both coordinates clear
			// of the right and bottom edges; a draw on water is retried.
			if (water[p.b][p.a]) { continue; }
			search: for (int dy = -scaled(40); dy < scaled(40) + 1; dy++) { 
				for (int dx = -scaled(40); dx < scaled(40) + 1; dx++) {
					int xx = p.a + dx, yy = p.b + dy;
					// Candidate cells within scaled(40) of any grid edge are ignored.
					if (xx < scaled(40) || xx >= size.gridSize - scaled(40) || yy < scaled(40) || yy >= size.gridSize - scaled(40)) { continue; }
					if (!water[yy][xx]) {
						boolean foundLand = false;
						for (int dy2 = -1; dy2 < 2; dy2++) { 
							for (int dx2 = -1; dx2 < 2; dx2++) {
								int xxx = xx + dx2, yyy = yy + dy2;
								if ((xxx < 0) || (xxx >= size.gridSize) || (yyy < 0) || (yyy >= size.gridSize)) { continue; }
								if (water[yyy][xxx]) {
									foundLand = true;
									break;
								}
							}
							if (foundLand) { break; }
						}
						if (foundLand) {
							p = new Pair<>(xx, yy);
							break search;
						}
					}
				}
			}
			if (water[p.b][p.a]) { continue; }
			
			// Keep away from existing cities
			City closestCity = null;
			double closestCityDSq = 0;
			for (Empire em : empires) {
				for (City c : em.cities) {
					double dSq = (c.x - p.a) * (c.x - p.a) + (c.y - p.b) * (c.y - p.b);
					if (closestCity == null || closestCityDSq > dSq) {
						closestCity = c;
						closestCityDSq = dSq;
					}
					// Any city within minDist rejects the spot. The nearest city is tracked for
					// the town test below.
					if (dSq < minDist * minDist) { continue l; }
				}
			}
			
			// Town test: in the first 5,000 tries the nearest city must be the capital; up to
			// 8,000 tries the capital may be at most twice as far as the nearest city (4 times in
			// squared distance); after that neither test applies.
			if (closestToCapital != null) {
				City c = closestToCapital.cities.get(0);
				if ((iters < 5_000) && (closestCity != null) && (closestCity != c)) { continue; }
				double capitalDist = (c.x - p.a) * (c.x - p.a) + (c.y - p.b) * (c.y - p.b);
				if ((iters < 8_000) && (closestCity != null) && (closestCityDSq * 4 < capitalDist)) { continue; }
			}
			
			for (TerrainFeature f : features) {
				// Features block a squared distance of scaledSq(400) = 6, about 2.4 cells.
				if ((f.x - p.a) * (f.x - p.a) + (f.y - p.b) * (f.y - p.b) < scaledSq(400)) { continue l; }
			}
			for (MonsterNest n : nests) {
				if ((n.x - p.a) * (n.x - p.a) + (n.y - p.b) * (n.y - p.b) < minDist * minDist) { continue l; }
			}
			
			return p;
		}
		return null;
	}
	// -------------------------------------------------------------------------
	
	public WorldMap(JSONObject o, AirshipGame g) {
		// Reads in this order: settings, empires and nests, Empire.finish, terrain features,
		// water, roads, fleets for empires and nests, territory, age and timers, and height. Keys
		// with an underscore prefix hold compressed copies and are used instead of the plain ones
		// when present. Areas, road overlaps and the connection cache are derived again rather
		// than read.
		this.g = g;
		fleetIDCounter = o.optInt("fleetIDCounter", 1);
		difficulty = DifficultyLevel.ofName(o.optString("difficulty", "NORMAL"));
		r = new Random(o.optLong("currentSeed", 12345));
		combatIDCounter = o.optInt("combatIDCounter", 0);
		lang = Locale.forLanguageTag(o.getString("lang"));
		smartEmpireIndex = o.optInt("smartEmpireIndex", 0);
		smartNestIndex = o.optInt("smartNestIndex");
		monsterity = MonsterSetting.ofName(o.optString("monsterity", "DEFAULT"));
		techSpeed = TechSpeedSetting.ofName(o.optString("techSpeed", "NORMAL"));
		timeSinceAIAttackVsHuman = o.optInt("timeSinceAIAttackVsHuman", 0);
		strategicRapidCommands = o.optBoolean("strategicRapidCommands", false);
		HashMap<Integer, LandBlockType>[] mappingRef = new HashMap[] { LandBlockType.getMapping(o) };
		JSONArray a;
		a = o.getJSONArray("empires");
		for (int i = 0; i < a.length(); i++) {
			empires.add(new Empire(a.getJSONObject(i), this, mappingRef));
		}
		if (o.has("nests")) {
			JSONArray ns = o.getJSONArray("nests");
			for (int i = 0; i < ns.length(); i++) {
				nests.add(new MonsterNest(ns.getJSONObject(i), this, mappingRef));
			}
		}
		for (int i = 0; i < a.length(); i++) {
			empires.get(i).finish(a.getJSONObject(i), this);
		}
		if (o.has("_terrainFeatures")) {
			a = new JSONArray(Compression.decompressFromString(o.getString("_terrainFeatures")));
		} else {
			a = o.getJSONArray("terrainFeatures");
		}
		for (int i = 0; i < a.length(); i++) {
			JSONObject f = a.getJSONObject(i);
			features.add(new TerrainFeature(TerrainFeatureType.valueOf(f.getString("type")), f.getInt("x"), f.getInt("y")));
		}
		JSONObject sub;
		if (o.has("_water")) {
			sub = new JSONObject(Compression.decompressFromString(o.getString("_water")));
		} else { sub = o.getJSONObject("water"); }
		water = fromBitString(sub);
		if (o.has("_roads")) {
			a = new JSONArray(Compression.decompressFromString(o.getString("_roads")));
		} else {
			a = o.getJSONArray("roads");
		}
		for (int i = 0; i < a.length(); i++) {
			roads.add(new Road(a.getJSONObject(i), this));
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
		if (o.has("_cityOwnership")) {
			sub = new JSONObject(Compression.decompressFromString(o.getString("_cityOwnership")));
		} else { sub = o.getJSONObject("cityOwnership"); }
		cityOwnership = fromIntString(sub);
		age = o.optInt("age", 0);
		villainDesignated = o.optBoolean("villainDesignated", false);
		// If the key is missing, the first merger check comes after 120,000 ms, sooner than a new
		// world's 700,000.
		timeUntilMergePossible = o.optInt("timeUntilMergePossible", 120_000);
		height = new double[water.length][water[0].length];
		JSONArray heightValues;
		if (o.has("_height")) {
			heightValues = new JSONArray(Compression.decompressFromString(o.getString("_height")));
		} else { heightValues = o.getJSONArray("height"); }
		for (int y = 0; y < height.length; y++) {
			for (int x = 0; x < height.length; x++) {
				// Heights are stored row-major at index x + y * width.
				height[y][x] = heightValues.getDouble(x + y * height[0].length);
			}
		}
		findRoadOverlaps();
		Pair<ArrayList<Area>, ArrayList<Area>> areas = ShapeUtils.allAreas(water, cityOwnership);
		landBoundaries = areas.a;
		cityOwnershipAreas = areas.b;
		// Sized from the loaded ids; all roads are already present at this point.
		connectedCache = new byte[maxLocationID() + 1][maxLocationID() + 1];
		
		if (o.has("stats")) {
			stats = new HistoryStats(o.getJSONObject("stats"), this);
		} else {
			stats = new HistoryStats();
		}
	}
		
	/**
	 * Reads yl rows of xl characters, row-major; '1' is true and any other character false.
	 */
	private strictfp boolean[][] fromBitString(JSONObject o) {
		int yl, xl;
		yl = o.getInt("yl");
		xl = o.getInt("xl");
		String raw = o.getString("data");
		boolean[][] data = new boolean[yl][xl];
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[0].length; x++) {
				data[y][x] = raw.charAt(y * xl + x) == '1';
			}
		}
		return data;
	}
	
	/**
	 * Writes the grid as one '0'/'1' string, row by row, together with its dimensions, in the form
	 * fromBitString reads.
	 */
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
	 * Writes each int followed by a space, row-major. fromIntString splits on spaces, and
	 * String.split drops the trailing empty piece.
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
	
	/**
	 * Inverse of toIntString; -1 entries for unowned cells parse as ordinary numbers.
	 */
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
	 * Breadth-first search over land roads only. It starts from every city of the other empires
	 * and every nest that has a type, and gives each location the number of road hops to the
	 * nearest one. Cities of myEmpire and empty nests start at 10,000 and keep it when no land
	 * road reaches them.
	 */
	public strictfp void calcRoadDistancesToEnemy(Empire myEmpire) {
		LinkedList<MapLocation> q = new LinkedList<>();
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			for (int ci = 0, csz = e.cities.size(); ci < csz; ci++) {
				City c = e.cities.get(ci);
				if (e == myEmpire) {
					c.roadDistanceToEnemy = 10000;
				} else {
					c.roadDistanceToEnemy = 0;
					q.add(c);
				}
			}
		}
		for (int ni = 0, nsz = nests.size(); ni < nsz; ni++) {
			MonsterNest n = nests.get(ni);
			if (n.type == null) {
				n.roadDistanceToEnemy = 10000;
			} else {
				n.roadDistanceToEnemy = 0;
				q.add(n);
			}
		}
		while (!q.isEmpty()) {
			MapLocation l = q.pop();
			for (int ri = 0, rsz = roads.size(); ri < rsz; ri++) {
				Road r = roads.get(ri);
				if (r.seaRoute) { continue; }
				MapLocation c;
				if (r.src == l) {
					c = r.dst;
				} else if (r.dst == l) {
					c = r.src;
				} else {
					continue;
				}
				int newDist = l.roadDistanceToEnemy + 1;
				if (newDist < c.roadDistanceToEnemy) {
					c.roadDistanceToEnemy = newDist;
					// contains scans the queue linearly, so a location is queued at most once at a
					// time.
					if (!q.contains(c)) {
						q.add(c);
					}
				}
			}
		}
	}
	
	/**
	 * Once age passes 90,000 ms and no AI empire holds more than 7 cities, marks the last empire
	 * in the list as the villain. If that empire is AI, its capital income rises by 30, its money
	 * by 2,000 and its aggressiveness by 0.5. A player empire in last place is still marked, with
	 * no boost.
	 */
	public strictfp void designateVillain() {
		if (villainDesignated || (age <= 90_000)) { return; }
		for (Empire e : empires) {
			if (e.playerControlled || (e.cities.size() <= 7)) { continue; }
			return;
		}
		Empire villain = empires.get(empires.size() - 1);
		if (!villain.playerControlled) {
			villain.cities.get(0).income += 30;
			villain.money += 2_000;
			villain.aggressiveness += 0.5;
		}
		villainDesignated = true;
		System.out.println("Designated villain: " + villain.name);
	}
	
	/**
	 * Merges the weakest connected pair of AI empires whose strengths are each at most the
	 * strongest strength times difficulty.mergeUrgency; AI strengths count half when finding the
	 * strongest. The stronger empire takes the other's cities, fleets, spies, money, alliance
	 * members, deaths and techs, and the weaker one is removed from empires.
	 */
	public strictfp void considerMerger() {
		int strongest = 0;
		for (Empire e : empires) {
			int strength = e.getStrength(this);
			if (!e.playerControlled) {
				strength /= 2;
			}
			strongest = StrictMath.max(strongest, strength);
		}
		Empire e1 = null, e2 = null;
		int sharedStrength = 0;
		for (Empire c1 : empires) {
			for (Empire c2 : empires) {
				if (c1 == c2) { continue; }
				if (c1.playerControlled || c2.playerControlled) { continue; }
				boolean isConnected = false;
				for (City city1 : c1.cities) {
					for (City city2 : c2.cities) {
						// A road between any city of one empire and any city of the other counts
						// as connected.
						isConnected |= connected(city1, city2);
					}
				}
				if (!isConnected) { continue; }
				int str1 = c1.getStrength(this);
				int str2 = c2.getStrength(this);
				if (str1 > strongest * difficulty.mergeUrgency || str2 > strongest * difficulty.mergeUrgency) { continue; }
				// Each pair is seen in both orders with the same sum, and the test is strict, so
				// the first ordering found stays. On equal strengths, c2 becomes e1.
				if ((e1 == null) || (str1 + str2 < sharedStrength)) {
					e1 = (str1 > str2 ? c1 : c2);
					e2 = (str1 > str2 ? c2 : c1);
					sharedStrength = str1 + str2;
				}
			}
		}
		
		if (e1 != null) {
			CoatOfArms newCOA = e1.mergedArms(e2, this);
			merger = new MergerInfo(e1.name, e2.name, e1.name + "-" + e2.name, e1.arms, e2.arms, newCOA);
			stats.recordMerger(e2.id, e1.id);
			e1.name = e1.mergedNames(e2, this);
			e1.arms = newCOA;
			e1.money += e2.money;
			e1.cities.addAll(e2.cities);
			e1.getFleets().addAll(e2.getFleets());
			e1.spies.addAll(e2.spies);
			e1.numAllianceMembers += e2.numAllianceMembers;
			e1.deaths += e2.deaths;
			// A tech from e2 is taken only if e1 has no choice of that tech at all, so e1's own
			// choice wins.
			l: for (Tech.Choice c : e2.techs) {
				for (Tech.Choice anyC : c.tech.choices) {
					if (e1.techs.contains(anyC)) { continue l; }
				}
				e1.techs.add(c);
				e1.bonuses.addAll(c.bonuses);
			}
			for (City c : e2.cities) {
				if (c.originalEmpire == e2) {
					c.originalEmpire = e1;
				}
			}
			empires.remove(e2);
			// The next check comes after 300,000 ms following a merger, or after 30,000 otherwise.
			timeUntilMergePossible = 300_000;
		} else {
			timeUntilMergePossible = 30_000;
		}
		System.out.println("---------------------------");
	}
	
	// OTHER
	
	public strictfp void quickResolveCombats(Random r) {
		// Settles AI fights with no battle screen. AI fleets standing on a non-player location
		// owned by someone else fight through quickResolveCombat; empires left with no cities are
		// removed and the remaining fleets' intercept targets are rechecked; then nest fleets at
		// AI cities raid them. The empire and fleet loops walk copies because resolution adds and
		// removes entries.
		ArrayList<Empire> es = new ArrayList<>(empires);
		ArrayList<Fleet> fs = new ArrayList<>();
		for (int ei = 0, esz = es.size(); ei < esz; ei++) {
			Empire attacker = es.get(ei);
			if (attacker.playerControlled) { continue; }
			fs.clear();
			fs.addAll(attacker.getFleets());
			for (int fi = 0, fsz = fs.size(); fi < fsz; fi++) {
				Fleet fleet = fs.get(fi);
				if (fleet.location == null) { continue; }
				FleetOwner defender = defender(fleet.location);
				if (defender == attacker) { continue; }
				if (defender instanceof Empire && ((Empire) defender).playerControlled) { continue; }
				quickResolveCombat(attacker, fleet, defender, fleet.location, r);
			}
		}
		es.clear(); es.addAll(empires);
		for (int ei = 0, esz = es.size(); ei < esz; ei++) {
			Empire e = es.get(ei);
			if (e.cities.isEmpty()) { removeEmpire(e); }
			else {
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
				if (fleet.location == null) { continue; }
				if (!(fleet.location instanceof City)) { continue; }
				FleetOwner pre = defender(fleet.location);
				if (!(pre instanceof Empire)) { continue; }
				if (pre == attacker) { continue; }
				Empire defender = (Empire) pre;
				if (defender.playerControlled) { continue; }
				quickResolveRaid(attacker, fleet, defender, (City) fleet.location, r);
			}
		}
	}
	
	/**
	 * Sums getCost over ships that are armed or carry troops; other ships add 0, so a fleet made
	 * only of such ships has strength 0.
	 */
	static strictfp int cost(ArrayList<Airship> l) {
		int c = 0;
		for (Airship s : l) {
			if (!s.isArmedOrHasTroops()) { continue; }
			c += s.getCost();
		}
		return c;
	}
	
	static strictfp int cost(Fleet f) {
		return cost(f.actives) + cost(f.reserve);
	}
	
	/**
	 * Resolves a nest raid on an AI city without a battle. Victories are capped at 1 + 2 + ... +
	 * maxLooting, where maxLooting is min(3, 4 - economicDamage): damage 2 gives 2 and a cap of 3.
	 * The victory count is later turned back into loot on the same triangular scale, each loot
	 * paying 650 money and adding one point of economic damage.
	 */
	public strictfp void quickResolveRaid(MonsterNest attacker, Fleet attackingFleet, Empire defender, City defendingLocation, Random r) {
		System.out.println(attacker.getName() + " raids " + defendingLocation.getDisplayName());
		// Uses the garrison at the city if there is one; otherwise an empty fleet that is in no
		// owner's list.
		Fleet defendingFleet = new Fleet(defendingLocation, this);
		for (Fleet fl : defender.getFleets()) {
			if (fl.location == defendingLocation) {
				defendingFleet = fl;
				break;
			}
		}
		
		// Damaged cities offer less; with economicDamage 4 or more the cap is 0 and nothing can be
		// taken.
		int maxLooting = StrictMath.min(3, 4 - defendingLocation.economicDamage);
		int attackerVictories = 0;
		int maxAttackerVictories = 0;
		int vic = 1;
		for (int i = 0; i < maxLooting; i++) {
			maxAttackerVictories += vic;
			vic++;
		}
		// If the raiders' armed cost is more than twice the defence's, the defence gives up and
		// the full cap counts as won.
		if (cost(attackingFleet) > 2 * (cost(defendingFleet) + cost(defendingLocation.getDefences()))) {
			System.out.println("Instant surrender");
			attackerVictories = maxAttackerVictories;
		} else {		
			// Rounds continue while victories remain, the defence still has armed cost, and the
			// raiders exceed a quarter of it.
			while ((attackerVictories < maxAttackerVictories) && (cost(attackingFleet) > (cost(defendingFleet) + cost(defendingLocation.getDefences())) / 4) && ((cost(defendingFleet) + cost(defendingLocation.getDefences())) > 0)) {
				System.out.println("Combat round");
				int attackerCost = cost(attackingFleet);
				int defenderCost = cost(defendingFleet) + cost(defendingLocation.getDefences());
				double attackerValue = 1.0 * attackerCost * attackerCost;
				double defenderValue = 1.0 * defenderCost * defenderCost;
				System.out.println(attackerCost + " vs " + defenderCost);
				double drawValue = 250.0 * 1000;
				// Outcomes are weighted by squared cost plus a fixed 250,000 for a draw, so at 500
				// against 500 each of the three is about a third likely. A draw still counts as a
				// raider victory.
				double roll = r.nextDouble() * ((attackerValue + defenderValue + drawValue + 1));
				if (roll < attackerValue) {
					System.out.println("Attacker wins");
					// Defending ship perishes
					int remove = r.nextInt(defendingFleet.actives.size() + defendingFleet.reserve.size() + defendingLocation.getDefences().size());
					// Removes a random ship or building, counting garrison actives, then reserve,
					// then city defences.
					if (remove < defendingFleet.actives.size()) {
						defendingFleet.actives.remove(remove);
					} else {
						if ((remove < defendingFleet.actives.size() + defendingFleet.reserve.size())) {
							defendingFleet.reserve.remove(remove - defendingFleet.actives.size());
						} else {
							defendingLocation.removeDefence(defendingLocation.getDefences().get(remove - defendingFleet.actives.size() - defendingFleet.reserve.size()));
						}
					}
					attackerVictories++;
				} else {
					if (roll < attackerValue + defenderValue) {
						System.out.println("Defender wins");
						// Attacking ship perishes
						int remove = r.nextInt(attackingFleet.actives.size() + attackingFleet.reserve.size());
						if (remove < attackingFleet.actives.size()) {
							attackingFleet.actives.remove(remove);
						} else {
							attackingFleet.reserve.remove(remove - attackingFleet.actives.size());
						}
					} else {
						System.out.println("Raid continues");
						attackerVictories++;
					}
				}
			}
			
			// Destruction of fleet
			if (cost(defendingFleet) + cost(defendingLocation.getDefences()) == 0) {
				// If the defence's armed cost reaches 0, the raid takes the full cap and the
				// garrison is destroyed.
				System.out.println("Total victory");
				attackerVictories = maxAttackerVictories;
				defender.getFleets().remove(defendingFleet);
				defendingFleet.broadcastDestroyed(this);
			}
		}
		
		// Report the outcome
		if (attackerVictories > 0) {
			// Empires with a bonus suffix for this nest type get their own translated text; all
			// others see the default.
			HashMap<Empire, String> altTexts = new HashMap<>();
			for (Empire e : empires) {
				String bs = attacker.type.bonusSuffix(e);
				if (bs.isEmpty()) { continue; }
				altTexts.put(e, Lang._t("x_raided_by_y",
					defendingLocation.getDisplayName(),
					Lang._t(attacker.type.name + "_displayName" + bs)));
			}
			defendingLocation.addMessage(null, MessageType.RAID, 
				Lang._t("x_raided_by_y", defendingLocation.getDisplayName(), attacker.getName()), altTexts);
		} else {
			HashMap<Empire, String> altTexts = new HashMap<>();
			for (Empire e : empires) {
				String bs = attacker.type.bonusSuffix(e);
				if (bs.isEmpty()) { continue; }
				altTexts.put(e, Lang._t("x_repels_y",
					defendingLocation.getDisplayName(),
					Lang._t(attacker.type.name + "_displayName" + bs)));
			}
			defendingLocation.addMessage(null, MessageType.REPEL, 
				Lang._t("x_repels_y", defendingLocation.getDisplayName(), attacker.getName()), altTexts);
		}
		
		// Elimination of fleet
		if (cost(attackingFleet) == 0) {
			// A raiding fleet with no armed cost left is destroyed and wins nothing; the raid
			// message above has already been sent.
			System.out.println("Total defeat");
			attackerVictories = 0;
			attacker.getFleets().remove(attackingFleet);
			attackingFleet.broadcastDestroyed(this);
		} else {
			System.out.println("Returning to base");
			attackingFleet.travelTo(attacker, this);
		}
		
		// Rewards
		System.out.println("Victories " + attackerVictories);
		// Triangular decode: 5 victories pay 1, then 2, leaving 2, which is less than 3; loot is 2
		// and the raiders gain 1,300.
		int lootAmount = 0;
		vic = 1;
		while (attackerVictories >= vic) {
			attackerVictories -= vic;
			lootAmount++;
			vic++;
		}
		attacker.money += lootAmount * 650;
		if (!attacker.upgrading) {
			attacker.upgradeAccumulator += lootAmount * attacker.type.upgradeMsPerRaidSuccess;
		}
		System.out.println("Attacker gets $" + (lootAmount * 650));
		defendingLocation.economicDamage += lootAmount;
	}
	
	/**
	 * Settles an AI attack on a city or nest. The AI values passed to attackFailed count every
	 * ship plus 100, with buildings at 0.6, while fight strengths count only armed cost. Rounds
	 * run while each side exceeds half the other's strength, and a side wins a round in proportion
	 * to its strength. The attacker wins if it ends with at least the defender's strength: a city
	 * changes hands or a nest is cleared; otherwise the attacker flees or is destroyed.
	 */
	public strictfp void quickResolveCombat(Empire attacker, Fleet attackingFleet, FleetOwner defender, MapLocation defendingLocation, Random r) {
		Fleet defendingFleet = new Fleet(defendingLocation, this);
		for (Fleet fl : defender.getFleets()) {
			if (fl.location == defendingLocation) {
				defendingFleet = fl;
				break;
			}
		}
		
		int attackerAIValue = 100;
		for (Airship s : attackingFleet.getAllShips()) { attackerAIValue += s.getCost(); }
		int defenderAIValue = 100;
		for (Airship s : defendingFleet.getAllShips()) { defenderAIValue += s.getCost(); }
		for (Airship b : defendingLocation.getDefences()) {
			defenderAIValue += b.getCost() * BUILDING_MULT;
		}
		
		int attackerStrength = cost(attackingFleet);
		int defenderStrength = cost(defendingFleet) + cost(defendingLocation.getDefences());
		int damageToAttacker = 0;
		int damageToDefender = 0;
		combat:
		while ((attackerStrength > defenderStrength / 2) && (defenderStrength > attackerStrength / 2)) {
			// The roll is 0 to A + D, so the attacker wins a round with chance A / (A + D + 1).
			int roll = r.nextInt(attackerStrength + defenderStrength + 1);
			if (roll < attackerStrength) {
				// Damage is banked across rounds. With strength 800 each won round adds 200, and a
				// hit ship costing 300 survives until the pool reaches 300.
				damageToDefender += attackerStrength / QUICK_RESOLVE_DMG_DIV;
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
					// Too little damage for the chosen ship: the round ends and the pool carries
					// over.
					if (damageToDefender < cost) { continue combat; }
					defendingFleet.actives.remove(hit);
					defendingFleet.reserve.remove(hit);
					defendingLocation.removeDefence(hit);
					// Deaths are tracked only for empires, not nests.
					if (defender instanceof Empire) {
						((Empire) defender).deaths += hit.crew.size();
					}
					damageToDefender -= cost;
					defenderStrength -= cost;
				}
			} else {
				damageToAttacker += defenderStrength / QUICK_RESOLVE_DMG_DIV;
				while (!attackingFleet.actives.isEmpty() || !attackingFleet.reserve.isEmpty()) {
					int hitRoll = r.nextInt(attackingFleet.actives.size() + attackingFleet.reserve.size());
					Airship hit;
					if (hitRoll < attackingFleet.actives.size()) {
						hit = attackingFleet.actives.get(hitRoll);
					} else {
						hit = attackingFleet.reserve.get(hitRoll - attackingFleet.actives.size());
					}
					int cost = hit.getCost();
					// Same rule as for the defence: the inner loop ends and the next round starts
					// with the pool kept.
					if (damageToAttacker < cost) { break; }
					attackingFleet.actives.remove(hit);
					attackingFleet.reserve.remove(hit);
					attacker.deaths += hit.crew.size();
					damageToAttacker -= cost;
					attackerStrength -= cost;
				}	
			}
		}
		
		// Destruction of fleet
		if (defendingFleet.actives.isEmpty() && defendingFleet.reserve.isEmpty()) {
			// An emptied garrison is removed from its owner and announced as destroyed.
			defender.getFleets().remove(defendingFleet);
			defendingFleet.broadcastDestroyed(this);
		}
		
		// Ties go to the attacker.
		if (attackerStrength < defenderStrength) {
			if (attackingFleet.actives.isEmpty() && attackingFleet.reserve.isEmpty()) {
				attacker.getFleets().remove(attackingFleet);
				attackingFleet.broadcastDestroyed(this);
			} else {
				attackingFleet.fleeDestinationNeeded = true;
			}
			StrategicAI.attackFailed(attacker, defendingLocation, attackerAIValue, defenderAIValue);
			defendingLocation.addMessage(null, MessageType.REPEL, Lang._t("x_repels_y", defendingLocation.getDisplayName(), attacker.name));
		} else {
			// Attacker wins
			if (defendingLocation instanceof City) {
				// A city's defender here is its owning empire, since defender(city) returns the
				// owner.
				Empire defendingEmpire = (Empire) defender;
				City defendingCity = (City) defendingLocation;
				defendingEmpire.cities.remove(defendingCity);
				// A city retaken by its original empire needs no takeover; any other capture does.
				defendingCity.takeoverNeeded = defendingCity.originalEmpire != attacker;
				defendingCity.takeoverMethod = null;
				defendingCity.takeoverAmount = 0;
				attacker.cities.add(defendingCity);
				defendingLocation.addMessage(null, MessageType.CONQUEST, Lang._t("x_conquers_y", attacker.name, defendingCity.name));
			} else {
				if (defendingLocation instanceof MonsterNest) {
					MonsterNest nest = (MonsterNest) defendingLocation;
					if (nest.type != null) {
						nest.type.giveRewardTo(attacker, this);
						
						HashMap<Empire, String> altTexts = new HashMap<>();
						for (Empire e : empires) {
							String bs = nest.type.bonusSuffix(e);
							if (bs.isEmpty()) { continue; }
							altTexts.put(e, Lang._t("x_defeats_" + nest.type.name + bs, attacker.name));
						}
						defendingLocation.addMessage(null, MessageType.CLEAR_NEST, 
							Lang._t("x_defeats_" + nest.type.name, attacker.name), altTexts);
					}
					nest.clear(this);
				}
			}
		}
		// Any construction target at the location is cleared, whatever the outcome.
		defendingLocation.constructionTarget = null;
	}
	
	/**
	 * Returns the first pending battle of any player empire, in empire order, numbered with a new
	 * combat id; returns null if there is none.
	 */
	public strictfp CombatInfo getNextCombat(AirshipGame g, CampaignWorld cw) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			if (!e.playerControlled) { continue; }
			CombatInfo ci = getCombatFor(e, g, cw);
			if (ci != null) {
				ci.combat.conquestID = ++combatIDCounter;
				return ci;
			}
		}
		return null;
	}
	
	/*
	* Combat is produced for 
	* - player defence/attack
	* Not for AI/AI
	*/
	private strictfp CombatInfo getCombatFor(Empire e, AirshipGame g,  CampaignWorld cw) {
		// Finds one battle involving empire e, checking in turn: e's fleet on a location e does
		// not own (other than an empty nest), e's fleet that has reached its intercept target,
		// another empire's fleet on e's city, and a nest fleet on e's city. The first match wins.
		// Fleets with fleeDestinationNeeded are skipped, except that the first check loop also
		// lets them through to the intercept test only when that flag is clear.
		for (int fi = 0, fsz = e.getFleets().size(); fi < fsz; fi++) {
			Fleet f = e.getFleets().get(fi);
			if (f.location != null && !f.fleeDestinationNeeded &&
				!e.cities.contains(f.location) && !(f.location instanceof MonsterNest && ((MonsterNest) f.location).type == null)) {
				return makeCombat(cw, e, f, defender(f.location), f.location, false, g);
			}
			if (f.interceptTarget != null && !f.fleeDestinationNeeded && f.progress >= f.transitDistance()) {
				return makeInterceptCombat(cw, e, f, owner(f.interceptTarget), f.interceptTarget, false, g);
			}
		}
		
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire attacker = empires.get(ei);
			if (attacker == e) { continue; }
			for (int fi = 0, fsz = attacker.getFleets().size(); fi < fsz; fi++) {
				Fleet f = attacker.getFleets().get(fi);
				if (f.location == null || f.fleeDestinationNeeded) { continue; }
				if (e.cities.contains(f.location)) { return makeCombat(cw, attacker, f, e, f.location, true, g); }
			}
		}
		
		for (int ni = 0, nsz = nests.size(); ni < nsz; ni++) {
			MonsterNest attacker = nests.get(ni);
			for (int fi = 0, fsz = attacker.getFleets().size(); fi < fsz; fi++) {
				Fleet f = attacker.getFleets().get(fi);
				if (f.location == null || f.fleeDestinationNeeded) { continue; }
				if (e.cities.contains(f.location)) { return makeRaid(cw, attacker, f, e, (City) f.location, g); }
			}
		}
		
		return null;
	}
	
	/**
	 * New list of all cities, empire by empire.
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
	 * A nest defends itself, a city is defended by its owning empire, and anything else has no
	 * defender.
	 */
	public strictfp FleetOwner defender(MapLocation loc) {
		if (loc instanceof FleetOwner) { return (FleetOwner) loc; }
		if (loc instanceof City) { return owner((City) loc); }
		return null;
	}
	
	public strictfp Empire owner(City c) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			if (e.cities.contains(c)) { return e; }
		}
		return null;
	}
	
	/**
	 * Searches empires, then nests. Null means the fleet is in no owner's list, which is the test
	 * cleanupMissingInterceptFleets uses for destroyed fleets.
	 */
	public strictfp FleetOwner owner(Fleet f) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			if (e.getFleets().contains(f)) { return e; }
		}
		for (int ni = 0, nsz = nests.size(); ni < nsz; ni++) {
			MonsterNest n = nests.get(ni);
			if (n.getFleets().contains(f)) { return n; }
		}
		return null;
	}
	
	public strictfp Empire owner(Spy spy) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			if (e.spies.contains(spy)) { return e; }
		}
		return null;
	}
	
	/**
	 * Sends the selected ships of fleet to destination and returns the fleet now carrying them. If
	 * another fleet of the same owner, with the same flying ability and destination, stands at
	 * exactly the same position, the ships join its reserve. A selection of the whole fleet moves
	 * the fleet itself; otherwise a copy keeping only the selection is split off and sent. A null
	 * fleet or empty selection returns fleet unchanged, and a split-off copy that cannot travel
	 * gives null.
	 */
	public strictfp Fleet travelTo(Fleet fleet, ArrayList<Airship> selection, MapLocation destination) {
		if (fleet == null || selection.isEmpty()) { return fleet; }
		FleetOwner owner = owner(fleet);
		// Check for compatible existing fleet
		boolean selectionCanFly = true;
		// A single ground ship makes the whole selection ground-bound.
		for (Airship ship : selection) {
			if (ship.type.onGround) {
				selectionCanFly = false;
				break;
			}
		}
		for (Fleet f : owner.getFleets()) {
			if ((selectionCanFly == f.canFly()) && (f != fleet) && (f.destination == destination) &&
				(f.realX() == fleet.realX()) && (f.realY() == fleet.realY())) {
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
		// A whole-fleet selection that cannot travel falls through to the split branch, whose copy
		// also fails and returns null.
		if (selection.containsAll(fleet.actives) && selection.containsAll(fleet.reserve) && fleet.canTravelTo(destination, this, owner)) {
			fleet.travelTo(destination, this);
			fleet.fleeDestinationNeeded = false;
			return fleet;
		} else { // Split fleet
			Fleet f = new Fleet(fleet, this);
			f.actives.retainAll(selection);
			f.reserve.retainAll(selection);
			// This check comes before the copy is added to the owner or any ship leaves the
			// original.
			if (!f.canTravelTo(destination, this, owner)) { return null; }
			owner.getFleets().add(f);
			fleet.actives.removeAll(selection);
			fleet.reserve.removeAll(selection);
			if (fleet.actives.isEmpty() && fleet.reserve.isEmpty()) {
				owner.getFleets().remove(fleet);
				fleet.broadcastDestroyed(this);
			} else if ((fleet.location != null) && (defender(fleet.location) == owner)) {
				fleet.location.layoutGarrison(fleet);
			}
			fleet = f;
			f.travelTo(destination, this);
			return fleet;
		}
	}
	
	/**
	 * Charges the action's cost before rolling, then rolls 0 to 99. Success needs roll < chance,
	 * and a failure with roll below twice the chance also loses the spy. With chance 30: 0–29
	 * succeeds, 30–59 fails and the spy is captured, 60–99 simply fails. The result goes to both
	 * the acting empire and the city's owner at the time of acting.
	 */
	public strictfp void doCitySpyAction(CitySpyAction a, Empire e, City c) {
		Empire victim = owner(c);
		Spy spy = e.getSpyFor(c);
		if (spy == null) { return; }
		if (!a.available(spy, c, this)) { return; }
		e.money -= a.cost(spy, e, c, this);
		int roll = r.nextInt(100);
		int chance = a.successChance(spy, e, c, this);
		boolean success = roll < chance;
		boolean abjectFailure = roll < chance * 2;
		SpyActionResult sar;
		if (success) {
			Pair<String, String> myYourText = a.success(spy, c, this);
			// The owner is read again after the action runs: a city now owned by e has its alert
			// cleared, otherwise the alert rises by 15,000.
			if (owner(c) == e) {
				c.alertAmount = 0;
			} else {
				c.alertAmount += 15000;
			}
			sar = new SpyActionResult(a, true, c, e, victim, myYourText.a, myYourText.b);
		} else {
			Pair<String, String> myYourText = a.failure(spy, c, this);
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
	 * Same roll, capture and alert rules as doCitySpyAction, with the target ship passed to cost,
	 * chance and outcome texts.
	 */
	public strictfp void doShipSpyAction2(ShipSpyAction a, Empire e, City c, Airship ship) {
		Empire victim = owner(c);
		Spy spy = e.getSpyFor(c);
		if (spy == null) { return; }
		e.money -= a.cost(ship, spy, e, c, this);
		int roll = r.nextInt(100);
		int chance = a.successChance(ship, spy, e, c, this);
		boolean success = roll < chance;
		boolean abjectFailure = roll < chance * 2;
		SpyActionResult sar;
		if (success) {
			Pair<String, String> myYourText = a.success(ship, spy, c, this);
			if (owner(c) == e) {
				c.alertAmount = 0;
			} else {
				c.alertAmount += 15000;
			}
			sar = new SpyActionResult(a, true, c, e, victim, myYourText.a, myYourText.b);
		} else {
			Pair<String, String> myYourText = a.failure(ship, spy, c, this);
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
	 * Builds a player-facing raid battle. Side 0 is the nest fleet; side 1 is the city's defences
	 * plus the garrison. Time of day follows the city's ground and the season of the current age,
	 * the loot cap matches quickResolveRaid, and the player is recorded as side 1.
	 */
	private strictfp CombatInfo makeRaid(CampaignWorld cw, MonsterNest attacker, Fleet attackingFleet, Empire defender, City defendingLoc, AirshipGame g) {
		Combat c = new Combat(g,  TimeOfDay.getRandom(r, defendingLoc.ground.landscapeType, Season.getSeason(age)), r, cw);
		c.recording.header.type = Recording.Header.Type.STRATEGIC;
		c.recording.header.placeName = defendingLoc.getDisplayName();
		c.backgroundFlavor = getBackground((int) attackingFleet.realX(), (int) attackingFleet.realY());
		c.sides.get(0).arms = attacker.getArms();
		c.sides.get(0).setName(attacker.getNameOrTranslationKey(), attacker.nameIsTranslationKey());
		c.sides.get(0).bonuses = attacker.bonuses();
		c.sides.get(0).ships.addAll(attackingFleet.actives);
		c.sides.get(0).reserve.addAll(attackingFleet.reserve);
		
		c.sides.get(1).arms = defender.getArms();
		c.sides.get(1).setName(defender.getNameOrTranslationKey(), defender.nameIsTranslationKey());
		c.sides.get(1).bonuses = defender.bonuses();
		c.sides.get(1).ships.addAll(defendingLoc.getDefences());
		// The garrison may be null; then only buildings defend.
		Fleet defendingFleet = getGarrison(defendingLoc);
		if (defendingFleet != null) {
			c.sides.get(1).ships.addAll(defendingFleet.actives);
			c.sides.get(1).reserve.addAll(defendingFleet.reserve);
			// Prints a warning if any ship is in both actives and reserve.
			ArrayList<Airship> l = new ArrayList<>(defendingFleet.actives);
			l.retainAll(defendingFleet.reserve);
			if (!l.isEmpty()) { System.out.println("ACTIVE-RESERVE OVERLAP"); }
		}
		
		// Only active ships get bonuses here; reserve ships are left unchanged.
		for (Airship ship : c.sides.get(0).ships) {
			ship.currentBonuses = attacker.bonuses();
		}
		for (Airship ship : c.sides.get(1).ships) {
			ship.currentBonuses = defender.bonuses();
		}
		c.landFormations.add(defendingLoc.ground);
		for (LandFormation lf : defendingLoc.floaters) {
			c.landFormations.add(lf);
		}
		c.sides.get(0).layoutShips(c, false);
		c.sides.get(1).layoutShips(c, true);
		c.isRaid = true;
		c.maxLootAmount = StrictMath.min(3, 4 - defendingLoc.economicDamage);
		return new CombatInfo(c, attackingFleet, defendingFleet, defendingLoc, 1,  false, attacker.getAIQuality(this));
	}
	
	/*
	* One of the two sides is player controlled.
	*/
	private strictfp CombatInfo makeCombat(CampaignWorld cw, Empire attacker, Fleet attackingFleet, FleetOwner defender, MapLocation defendingLoc, boolean playerDefending, AirshipGame g) {
		// Builds a battle in which a player attacks or defends a city or nest. Channel players
		// belonging to either side each get a speed vote, but votes are set only when there is
		// more than one voter. Side 0 is the attacker, and the info records which side the player
		// takes and the AI quality of the other side.
		Combat c = new Combat(g,  TimeOfDay.getRandom(r, defendingLoc.ground.landscapeType, Season.getSeason(age)), r, cw);
		if (cw.channelPlayers != null) {
			HashMap<Integer, CombatSpeed> speedVoters = new HashMap<>();
			for (StrategicPlayerInfo spi : cw.channelPlayers.values()) {
				if (spi.empire == attacker || spi.empire == defender) {
					speedVoters.put(spi.id, CombatSpeed.NORMAL);
				}
			}
			if (speedVoters.size() > 1) { c.speedVoters = speedVoters; }
		}
		c.recording.header.type = Recording.Header.Type.STRATEGIC;
		c.recording.header.placeName = (defendingLoc == null) ? null : defendingLoc.getDisplayName();
		c.backgroundFlavor = getBackground((int) attackingFleet.realX(), (int) attackingFleet.realY());
		c.sides.get(0).arms = attacker.arms;
		c.sides.get(0).setName(attacker.getNameOrTranslationKey(), attacker.nameIsTranslationKey());
		c.sides.get(0).bonuses = attacker.bonuses();
		c.sides.get(0).ships.addAll(attackingFleet.actives);
		c.sides.get(0).reserve.addAll(attackingFleet.reserve);
		
		c.sides.get(1).arms = defender.getArms();
		c.sides.get(1).setName(defender.getNameOrTranslationKey(), defender.nameIsTranslationKey());
		c.sides.get(1).bonuses = defender.bonuses();
		c.sides.get(1).ships.addAll(defendingLoc.getDefences());
		Fleet defendingFleet = getGarrison(defendingLoc);
		if (defendingFleet != null) {
			c.sides.get(1).ships.addAll(defendingFleet.actives);
			c.sides.get(1).reserve.addAll(defendingFleet.reserve);
			ArrayList<Airship> l = new ArrayList<>(defendingFleet.actives);
			l.retainAll(defendingFleet.reserve);
			if (!l.isEmpty()) { System.out.println("ACTIVE-RESERVE OVERLAP"); }
		}
		// Prints a warning for each defending ship that appears other than exactly once across
		// ships and reserve.
		Combat.Side side = c.sides.get(1);
		for (Airship ship : side.ships) {
			int count = 0;
			for (Airship ship2 : side.ships) {
				if (ship == ship2) { count++; }
			}
			for (Airship ship2 : side.reserve) {
				if (ship == ship2) { count++; }
			}
			if (count != 1) { System.out.println("Miscount in combat setup: " + count); }
		}
		for (Airship ship : side.reserve) {
			int count = 0;
			for (Airship ship2 : side.ships) {
				if (ship == ship2) { count++; }
			}
			for (Airship ship2 : side.reserve) {
				if (ship == ship2) { count++; }
			}
			if (count != 1) { System.out.println("Miscount in combat setup: " + count); }
		}
		
		for (Airship ship : c.sides.get(0).ships) {
			ship.currentBonuses = attacker.bonuses();
		}
		for (Airship ship : c.sides.get(1).ships) {
			ship.currentBonuses = defender.bonuses();
		}
		c.landFormations.add(defendingLoc.ground);
		for (LandFormation lf : defendingLoc.floaters) {
			c.landFormations.add(lf);
		}
		c.sides.get(0).layoutShips(c, false);
		c.sides.get(1).layoutShips(c, true);
		return new CombatInfo(c, attackingFleet, defendingFleet, defendingLoc, playerDefending ? 1 : 0, 
			false, playerDefending ? attacker.getAIQuality(this) : defender.getAIQuality(this));
	}
		
	/**
	 * Builds a battle, at the attacker's position, against a travelling fleet, on freshly
	 * generated land of the local landscape type. On a sea route only the target's non-ground
	 * ships take part.
	 */
	private strictfp CombatInfo makeInterceptCombat(CampaignWorld cw, Empire attacker, Fleet attackingFleet, FleetOwner defender, Fleet defendingFleet, boolean playerDefending, AirshipGame g) {
		CombatBackgroundFlavor cbf = getBackground((int) attackingFleet.realX(), (int) attackingFleet.realY());
		LandscapeType lt = cbf.getLandscapeType(r);
		Combat c = new Combat(g, TimeOfDay.getRandom(r, lt, Season.getSeason(age)), r, cw);
		if (cw.channelPlayers != null) {
			HashMap<Integer, CombatSpeed> speedVoters = new HashMap<>();
			for (StrategicPlayerInfo spi : cw.channelPlayers.values()) {
				if (spi.empire == attacker || spi.empire == defender) {
					speedVoters.put(spi.id, CombatSpeed.NORMAL);
				}
			}
			if (speedVoters.size() > 1) { c.speedVoters = speedVoters; }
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
		if ((defendingFleet.usingRoad != null) && defendingFleet.usingRoad.seaRoute) {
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
			ship.currentBonuses = attacker.bonuses();
		}
		for (Airship ship : c.sides.get(1).ships) {
			ship.currentBonuses = defender.bonuses();
		}
		Pair<LandFormation, List<LandFormation>> p = LandFormation.generate(r, false, lt);
		c.landFormations.add(p.a);
		c.landFormations.addAll(p.b);
		c.sides.get(0).layoutShips(c, false);
		c.sides.get(1).layoutShips(c, true);
		return new CombatInfo(c, attackingFleet, defendingFleet, null, playerDefending ? 1 : 0, 
			false, playerDefending ? attacker.getAIQuality(this) : defender.getAIQuality(this));
	}
	
	/**
	 * Picks the combat background from the nearest terrain feature within 70 cells. Sea creatures
	 * have no case, so they keep the current choice but still count as nearest, hiding features
	 * farther away. A plains result with water within 20 cells becomes sea.
	 */
	public strictfp CombatBackgroundFlavor getBackground(int x, int y) {
		CombatBackgroundFlavor cbf = CombatBackgroundFlavor.ofName("plains");
		int closest = 80 * 80;
		for (TerrainFeature tf : features) {
			int distSq = (tf.x - x) * (tf.x - x) + (tf.y - y) * (tf.y - y);
			if (distSq < 70 * 70) {
				if (distSq < closest) {
					closest = distSq;
					switch (tf.type) {
						case MOUNTAIN: cbf = CombatBackgroundFlavor.ofName("mountain"); break;
						case FOREST: cbf = CombatBackgroundFlavor.ofName("forest"); break;
						case SWAMP: cbf = CombatBackgroundFlavor.ofName("swamps"); break;
					}
				}
			}
		}

		if (cbf == CombatBackgroundFlavor.ofName("plains")) {
			for (int dy = -20; dy < 20; dy++) {
				for (int dx = -20; dx < 20; dx++) {
					int ny = y + dy, nx = x + dx;
					if (ny < 0 || nx < 0 || ny >= water.length || nx >= water[0].length) { continue; }
					if (water[ny][nx]) {
						return CombatBackgroundFlavor.ofName("sea");
					}
				}
			}
		}

		return cbf;
	}
	
	/**
	 * Removes the empire, announces its fleets as destroyed, and clears it as originalEmpire on
	 * every city, so any later capture of those cities needs a takeover.
	 */
	public strictfp void removeEmpire(Empire loser) {
		empires.remove(loser);
		for (Fleet f : loser.getFleets()) {
			f.broadcastDestroyed(this);
		}
		for (Empire e : empires) {
			for (City c : e.cities) {
				if (c.originalEmpire == loser) { c.originalEmpire = null; }
			}
		}
	}
	
	/**
	 * Returns the owner's fleet stationed at a city or nest, or null. A city must have an owner
	 * here.
	 */
	public strictfp Fleet getGarrison(MapLocation loc) {
		if (loc instanceof City) {
			Empire o = owner((City) loc);
			for (Fleet f : o.getFleets()) {
				if (f.location == loc) { return f; }
			}
		} else {
			if (loc instanceof MonsterNest) {
				for (Fleet f : ((MonsterNest) loc).getFleets()) {
					if (f.location == loc) { return f; }
				}
			}
		}
		return null;
	}
	
	/**
	 * Linear search over cities, then nests.
	 */
	public strictfp MapLocation getMapLocation(int id) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			for (int ci = 0, csz = e.cities.size(); ci < csz; ci++) {
				City c = e.cities.get(ci);
				if (c.id == id) { return c; }
			}
		}
		for (int ni = 0, nsz = nests.size(); ni < nsz; ni++) {
			MonsterNest n = nests.get(ni);
			if (n.id == id) { return n; }
		}
		return null;
	}
	
	public strictfp City getCity(int id) {
		for (int ei = 0, esz = empires.size(); ei < esz; ei++) {
			Empire e = empires.get(ei);
			for (int ci = 0, csz = e.cities.size(); ci < csz; ci++) {
				City c = e.cities.get(ci);
				if (c.id == id) { return c; }
			}
		}
		return null;
	}
	
	public strictfp Empire getEmpire(int id) {
		for (Empire e : empires) {
			if (e.id == id) { return e; }
		}
		return null;
	}
	
	/**
	 * Searches e's fleets, then the defences of e's cities, comparing network ids.
	 */
	public strictfp Airship getShipOfEmpire(Empire e, String networkID) {
		for (Fleet f : e.getFleets()) {
			for (Airship s : f.getAllShips()) {
				if (s.networkID.equals(networkID)) {
					return s;
				}
			}
		}
		for (City c : e.cities) {
			for (Airship s : c.getDefences()) {
				if (s.networkID.equals(networkID)) {
					return s;
				}
			}
		}
		return null;
	}
	
	/**
	 * Also searches nest fleets, but not nest defences.
	 */
	public strictfp Airship getShip(String networkID) {
		for (Empire e : empires) {
			Airship s = getShipOfEmpire(e, networkID);
			if (s != null) { return s; }
		}
		for (MonsterNest mn : nests) {
			for (Fleet f : mn.getFleets()) {
				for (Airship s : f.getAllShips()) {
					if (s.networkID.equals(networkID)) {
						return s;
					}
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
	 * One more than the highest id, at least 1: ids 1, 2, 5 give 6. An id freed by removing the
	 * top empire can be handed out again.
	 */
	public strictfp int getFreeEmpireID() {
		int id = 1;
		for (Empire e : empires) {
			id = StrictMath.max(id, e.id + 1);
		}
		return id;
	}
	
	public enum TerrainFeatureType {
		MOUNTAIN, FOREST, SWAMP, SEA_CREATURES;
	}
}

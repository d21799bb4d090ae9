/*
 * Runs a map location that monster nests can occupy and vacate. While occupied it earns income,
 * rebuilds missing ships, upgrades into another nest type and sends raids at empire cities. Each
 * call to tick drives it: an empty nest counts idle time and may respawn a weighted random type
 * through occupy. An occupied nest pays income, rebuilds, advances its upgrade timers, may split
 * off a raiding fleet and finally ticks its fleets. The JSON constructor restores saved state, and
 * finishFleets must then be called with the same JSON object to complete the fleets it created.
 */
package com.braveno.airships;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * strictfp makes the floating-point spawn chance and raid ratio arithmetic in tick give identical
 * results on every platform.
 */
public strictfp class MonsterNest extends MapLocation implements FleetOwner {
	public MonsterNestType type;
	public int money;
	/**
	 * Starting at MS_PER_INCOME means the first occupied tick pays income at once.
	 */
	public int moneyMs = MS_PER_INCOME;
	/**
	 * 600000 is above MIN_TIME_EMPTY, so a new empty nest can respawn from its first tick; (600000
	 * - 300000) * 3e-12 gives a per-ms rate of 9e-7.
	 */
	public int timeEmpty = 600000;
	public int minAttackFleetStrength = 0;
	private final ArrayList<Fleet> fleets = new ArrayList<Fleet>();
	public @Override ArrayList<Fleet> getFleets() { return fleets; }
	private CoatOfArms arms;
	/**
	 * Counts down by the tick's ms; a raid is only considered once it reaches zero or below.
	 */
	public int timeUntilNextRaid;
	/**
	 * Grows only while waiting to start an upgrade and is reset only by occupy, so it sets a
	 * minimum wait that the randomized accumulator cannot shorten.
	 */
	public int upgradeTimer;
	/**
	 * Holds ms toward msUntilUpgrade before an upgrade starts, then toward msForUpgrade while
	 * upgrading; any overflow is carried over.
	 */
	public int upgradeAccumulator;
	public boolean upgrading;
	public boolean nearingCompletionMessageSent;
	/**
	 * These dialog flags are transient, so they are not saved and are false after loading.
	 */
	public transient boolean showUpgradeStartDialog;
	public transient boolean showUpgradeNearingCompletionDialog;
	public transient boolean showUpgradeCompleteDialog;
	/**
	 * IDs look like "mn7#3"; the counter is saved in toJSON so IDs stay unique after a reload.
	 */
	public int shipIDCounter = 1; @Override public String getNextShipID() { return "mn" + id + "#" + (shipIDCounter++); }
	
	@Override public String getName() { return getDisplayName(); }
	@Override public BonusSet bonuses() { return new BonusSet(); }

	/**
	 * Without stored arms this builds a fixed default each call and does not cache it.
	 */
	public @Override CoatOfArms getArms() {
		if (arms != null) {
			return arms;
		}
		CoatOfArms coa = new CoatOfArms();
		coa.setLayout(ArmsLayout.valueOf("BARRY"));
		coa.setTincture(Tincture.valueOf("OR"), CoatOfArms.TinctureSlot.TINCTURE0);
		coa.setTincture(Tincture.valueOf("GULES"), CoatOfArms.TinctureSlot.TINCTURE1);
		return coa;
	}
	public @Override AIQuality getAIQuality(WorldMap m) { return type.aiQuality; }

	public MonsterNest(int id, int x, int y) { super(id, x, y); }
	
	/**
	 * Resets the nest for a new type. Base constructions are cloned: mobile ones join the
	 * garrison, creating a fleet if there is none, and static ones become defences only if
	 * placeShip accepts them.
	 */
	public void occupy(MonsterNestType type, WorldMap wm) {
		if (type.landscapeTypes != null) {
			landscapeType = type.getLandscapeType(wm.r);
		} else {
			landscapeType = wm.getBackground(x, y).getLandscapeType(wm.r);
		}
		generateLand(wm.r, landscapeType);
		this.type = type;
		name = null;
		upgrading = false;
		nearingCompletionMessageSent = false;
		showUpgradeStartDialog = false;
		showUpgradeNearingCompletionDialog = false;
		showUpgradeCompleteDialog = false;
		// Randomizes the head start toward the first upgrade; with msUntilUpgrade 1000,
		// nextInt(501) gives 0 to 500.
		upgradeAccumulator = wm.r.nextInt(type.msUntilUpgrade / 2 + 1);
		upgradeTimer = 0;
		if (type.heraldicStyle == null) {
			arms = null;
		} else if (arms == null) {
			arms = CoatOfArms.getRandom(wm.r, type.heraldicStyle);
		}
		minAttackFleetStrength = type.minAttackFleetStrength;
		timeUntilNextRaid = type.minTimeBetweenRaids;
		clearDefences();
		Fleet f = wm.getGarrison(this);
		for (Airship s : type.baseConstructions) {
			Airship s2 = s.clone();
			s2.networkID = getNextShipID();
			s2.updateOriginalDesign();
			// The template's type decides placement, but the clone s2 is what gets added.
			if (s.type.mobile) {
				if (f == null) {
					f = new Fleet(this, wm);
					fleets.add(f);
				}
				f.actives.add(s2);
			} else {
				if (placeShip(s2, f)) {
					addDefence(s2);
				}				
			}
		}
	}
	
	/**
	 * Setting type to null makes tick treat the nest as empty from the next call; timeEmpty is
	 * left as it is.
	 */
	public void clear(WorldMap wm) {
		for (Fleet f : getFleets()) { f.broadcastDestroyed(wm); }
		getFleets().clear();
		clearDefences();
		money = 0;
		minAttackFleetStrength = 0;
		type = null;
		arms = null;
		name = null;
	}
	
	
	public static final int MIN_TIME_EMPTY = 5 * 60 * 1000;
	public static final int MS_PER_INCOME = 7500;

	/**
	 * Cached translated name, reset to null by occupy and clear so it is rebuilt for the new type.
	 */
	private transient String name;
	/**
	 * Scratch collections reused by each tick to avoid allocation; not saved.
	 */
	private final transient HashMap<String, Integer> baseConstructionsCount = new HashMap<String, Integer>();
	private final transient ArrayList<String> tNames = new ArrayList<String>();
	public LandscapeType landscapeType;

	public @Override String getDisplayName() {
		if (name == null) {
			name = (type == null) ? Lang._t("empty_monster_nest") : Lang._t(type.name + "_displayName");
		}
		return name;
	};
	
	public @Override String getNameOrTranslationKey() {
		return (type == null) ? "empty_monster_nest" : (type.name + "_displayName");
	}
	
	public @Override boolean nameIsTranslationKey() { return true; }
	
	/**
	 * money, moneyMs, timeEmpty and fleets are required keys; all others fall back to defaults,
	 * and a missing type leaves the nest empty.
	 */
	public MonsterNest(final JSONObject o, final WorldMap wm, final HashMap<Integer, LandBlockType>[] mappingRef, final InPipe ip) throws IOException {
		super(o, mappingRef, ip);
		type = o.has("type")
			 ? MonsterNestType.ofName(o.getString("type"))
			 : null;
		arms = o.has("arms") ? new CoatOfArms(o.getJSONObject("arms")) : null;
		money = o.getInt("money");
		moneyMs = o.getInt("moneyMs");
		timeEmpty = o.getInt("timeEmpty");
		minAttackFleetStrength = o.optInt("minAttackFleetStrength", (type == null) ? 0 : type.minAttackFleetStrength);
		timeUntilNextRaid = o.optInt("timeUntilNextRaid", 60000);
		upgradeAccumulator = o.optInt("upgradeAccumulator", 0);
		// An old save without upgradeTimer derives it from the accumulator; for example, 60000
		// with a divider of 4 gives 15000.
		upgradeTimer = o.optInt("upgradeTimer", upgradeAccumulator / wm.difficulty.minimalNestUpgradeTimeDivider);
		upgrading = o.optBoolean("upgrading", false);
		nearingCompletionMessageSent = o.optBoolean("nearingCompletionMessageSent", false);
		shipIDCounter = o.optInt("shipIDCounter", 1);
		final JSONArray a = o.getJSONArray("fleets");
		for (int i = 0; i < a.length(); i++) {
			fleets.add(new Fleet(a.getJSONObject(i), wm, ip));
		}
		landscapeType = LandscapeType.ofName(o.optString("landscapeType", "GRASSLAND"));
	}
	
	/**
	 * Second pass after construction: fleet i here must be the fleet built from element i of the
	 * same array, so the fleets list must not change in between.
	 */
	public void finishFleets(final JSONObject o, final WorldMap m) {
		final JSONArray a = o.getJSONArray("fleets");
		for (int i = 0; i < a.length(); i++) {
			getFleets().get(i).finish(a.getJSONObject(i), m);
		}		
	}
	
	/**
	 * Writes the keys the JSON constructor reads; type and arms are omitted when null, which the
	 * constructor reads back as null.
	 */
	public JSONObject toJSON(final WorldMap m, final OutPipe op) {
		final JSONObject o = super.toJSON(op);
		if (type != null) {
			o.put("type", type.name);
		}
		if (arms != null) {
			o.put("arms", arms.toJSON());
		}
		o.put("money", money);
		o.put("moneyMs", moneyMs);
		o.put("timeEmpty", timeEmpty);
		o.put("minAttackFleetStrength", minAttackFleetStrength);
		o.put("timeUntilNextRaid", timeUntilNextRaid);
		o.put("upgradeAccumulator", upgradeAccumulator);
		o.put("upgradeTimer", upgradeTimer);
		o.put("upgrading", upgrading);
		o.put("nearingCompletionMessageSent", nearingCompletionMessageSent);
		o.put("shipIDCounter", shipIDCounter);
		final JSONArray a = new JSONArray();
		o.put("fleets", a);
		for (final Fleet f : getFleets()) {
			a.put(f.toJSON(m, op));
		}
		return o;
	}
	
	public boolean showUpgradeStartDialog() {
		return type != null && showUpgradeStartDialog;
	}
	
	public boolean showUpgradeNearingCompletionDialog() {
		// The nearing-completion dialog also needs an upgrade in progress and a type that sends
		// that message.
		return type != null && upgrading && showUpgradeNearingCompletionDialog && type.upgradeNearingCompletionMessage;
	}
	
	public boolean showUpgradeCompleteDialog() {
		return type != null && showUpgradeCompleteDialog;
	}
	
	/**
	 * Base income minus the maintenance of every defence and every active and reserve fleet ship,
	 * scaled by difficulty. Example: 100 - 30 - 20 = 50, times 1.5 = 75. The cast truncates, and
	 * the result can be negative.
	 */
	public int incomeBalance(final WorldMap wm) {
		int income = type.income;
		for (final Airship s : getDefences()) {
			income -= s.maintenanceCost();
		}
		for (final Fleet f : fleets) {
			for (final Airship s : f.actives) {
				income -= s.maintenanceCost();
			}
			for (final Airship s : f.reserve) {
				income -= s.maintenanceCost();
			}
		}
		return (int) (income * wm.difficulty.monsterNestIncomeMult(wm.monsterity));
	}
	
	/**
	 * A fleet counts as raiding whenever it is anywhere other than this nest.
	 */
	private boolean currentlyRaiding() {
		for (Fleet f : fleets) {
			if (f.location != this) { return true; }
		}
		return false;
	}
	
	/**
	 * Repairs every defence and fleet ship and bumps its version. A ship whose cost no longer
	 * matches its original design is swapped for that design, with the version set one past the
	 * old ship's. Only defences are re-placed on the garrison.
	 */
	public void repairAll(final WorldMap map) {
		final Fleet garrison = map.getGarrison(this);
		ListIterator<Airship> it = defences.listIterator();
		while (it.hasNext()) {
			Airship s = it.next();
			s.repair();
			s.version++;
			
			if (s.getOriginalDesign() != null && s.getCost() != s.getOriginalDesign().getCost()) {
				final Airship s2 = s.getOriginalDesign();
				s2.updateOriginalDesign();
				it.set(s2);
				placeShip(s2, garrison);
				s2.version = s.version + 1;
			}
		}
		ListIterator<Fleet> fit = fleets.listIterator();
		while (fit.hasNext()) {
			final Fleet f = fit.next();
			it = f.actives.listIterator();
			while (it.hasNext()) {
				Airship s = it.next();
				s.repair();
				s.version++;
				if (s.getOriginalDesign() != null && s.getCost() != s.getOriginalDesign().getCost()) {
					final Airship s2 = s.getOriginalDesign();
					s2.updateOriginalDesign();
					it.set(s2);
					s2.version = s.version + 1;
				}
			}
			it = f.reserve.listIterator();
			while (it.hasNext()) {
				Airship s = it.next();
				s.repair();
				s.version++;
				if (s.getOriginalDesign() != null && s.getCost() != s.getOriginalDesign().getCost()) {
					final Airship s2 = s.getOriginalDesign();
					s2.updateOriginalDesign();
					it.set(s2);
					s2.version = s.version + 1;
				}
			}
		}
	}
	
	public void tick(final int ms, final WorldMap map, final boolean smart, final boolean isMultiplayer) {
		tickMessages();
		if (type == null) {
			timeEmpty += ms;
			if (timeEmpty > MIN_TIME_EMPTY) {
				int currentFilledNests = 0;
				for (MonsterNest mn : map.nests) {
					if (mn.type != null) {
						currentFilledNests++;
					}
				}
				// The divisor is at least 1, because this nest is among map.nests.
				final double currentNestProportion = (currentFilledNests * 1.0) / map.nests.size();
				final double proportionDiff = map.difficulty.monsterNestDensity(map.monsterity) - currentNestProportion;
				// The per-ms rate grows with idle time and caps at 1.2e-6 once 400000 ms past the
				// minimum. For example, 1.2e-6 * 100 ms * 0.2 = 2.4e-5 per tick. The chance is
				// zero or negative once filled nests reach the target density.
				final double chance = StrictMath.min(0.0000012, (timeEmpty - MIN_TIME_EMPTY) * 0.000000000003) * ms * proportionDiff;
				if (map.r.nextDouble() < chance) {
					final ArrayList<MonsterNestType> types = Loadable.all(MonsterNestType.class);
					Iterator<MonsterNestType> it = types.iterator();
					while (it.hasNext()) {
						MonsterNestType mnt = it.next();
						// Drops types that never respawn, one-only types already present and
						// road-needing types when this site has no land connection.
						if (!mnt.respawns || (mnt.oneOnly && hasType(map, mnt)) || (mnt.needsRoad && !map.connectedByLandToAnywhere(this))) {
							it.remove();
						}
					}
					int totalWeight = 0;
					for (MonsterNestType mnt : types) {
						totalWeight += mnt.spawnWeight;
					}
					// Weighted pick: with weights 3, 5 and 2, a roll of 4 passes the first type (4
					// - 3 = 1) and stops at index 1.
					int roll = map.r.nextInt(totalWeight);
					int typeIndex = 0;
					while (roll >= types.get(typeIndex).spawnWeight) {
						roll -= types.get(typeIndex++).spawnWeight;
					}
					final MonsterNestType t = types.get(typeIndex);
					occupy(t, map);
					final HashMap<Empire, String> altTexts = new HashMap<Empire, String>();
					for (Empire e : map.empires) {
						// Empires that get a non-empty bonus suffix receive an alternative message
						// text.
						final String bs = type.bonusSuffix(e);
						if (!bs.isEmpty()) {
							altTexts.put(e, Lang._t(type.name + "_occupation" + bs));
						}
					}
					addMessage(null, MessageType.MONSTER_OCCUPATION, Lang._t(type.name + "_occupation"), altTexts);
				}
			}
			// An empty nest does nothing more this tick.
			return;
		}
		// Resets the idle clock so a future vacancy starts counting from zero.
		timeEmpty = 0;
		
		moneyMs += ms;
		timeUntilNextRaid -= ms;
		
		if (moneyMs >= MS_PER_INCOME) {
			moneyMs -= MS_PER_INCOME;
			money += incomeBalance(map);
		}
		if (money < 0) {
			money = 0;
		}
	
		// Counts base constructions by name, then subtracts matching defences and fleet ships; the
		// names left over are still missing.
		baseConstructionsCount.clear();
		final int bcsz = type.baseConstructions.size();
		for (int bci = 0; bci < bcsz; bci++) {
			final Airship s = type.baseConstructions.get(bci);
			if (!baseConstructionsCount.containsKey(s.getName())) {
				baseConstructionsCount.put(s.getName(), 1);
			} else {
				baseConstructionsCount.put(s.getName(), baseConstructionsCount.get(s.getName()) + 1);
			}
		}
		final int dsz = defences.size();
		for (int di = 0; di < dsz; di++) {
			final Airship s = defences.get(di);
			if (baseConstructionsCount.containsKey(s.getName())) {
				if (baseConstructionsCount.get(s.getName()) == 1) {
					baseConstructionsCount.remove(s.getName());
				} else {
					baseConstructionsCount.put(s.getName(), baseConstructionsCount.get(s.getName()) - 1);
				}
			}
		}
		final int fsz = fleets.size();
		for (int fi = 0; fi < fsz; fi++) {
			final Fleet fleet = fleets.get(fi);
			final int asz = fleet.actives.size();
			for (int ai = 0; ai < asz; ai++) {
				final Airship s = fleet.actives.get(ai);
				if (baseConstructionsCount.containsKey(s.getName())) {
					if (baseConstructionsCount.get(s.getName()) == 1) {
						baseConstructionsCount.remove(s.getName());
					} else {
						baseConstructionsCount.put(s.getName(), baseConstructionsCount.get(s.getName()) - 1);
					}
				}
			}
			final int rsz = fleet.reserve.size();
			for (int ri = 0; ri < rsz; ri++) {
				final Airship s = fleet.reserve.get(ri);
				if (baseConstructionsCount.containsKey(s.getName())) {
					if (baseConstructionsCount.get(s.getName()) == 1) {
						baseConstructionsCount.remove(s.getName());
					} else {
						baseConstructionsCount.put(s.getName(), baseConstructionsCount.get(s.getName()) - 1);
					}
				}
			}
		}
		if (!baseConstructionsCount.isEmpty()) {
			tNames.clear();
			tNames.addAll(baseConstructionsCount.keySet());
			// The alphabetically first missing name is the rebuild target, and an existing target
			// with that name is kept.
			Collections.sort(tNames);
			final String constructionTName = tNames.get(0);
			if (constructionTarget == null || !constructionTarget.getName().equals(constructionTName)) {
				for (int bci = 0; bci < bcsz; bci++) {
					final Airship s = type.baseConstructions.get(bci);
					if (s.getName().equals(constructionTName)) {
						constructionTarget = s.clone();
						break;
					}
				}
			}
		}
		
		// With nothing missing, a random additional construction is chosen and kept until it is
		// built.
		if (constructionTarget == null && !type.additionalConstructions.isEmpty()) {
			constructionTarget = type.additionalConstructions.get(map.r.nextInt(type.additionalConstructions.size())).clone();
		}
		// Builds only with positive net income and enough money. A static ship is paid for only if
		// placement succeeds, but the target is cleared either way so the choice is made again
		// next tick.
		if (constructionTarget != null && incomeBalance(map) > 0 && money >= constructionTarget.getCost()) {
			constructionTarget.networkID = getNextShipID();
			if (constructionTarget.type.mobile) {
				Fleet homeFleet = map.getGarrison(this);
				if (homeFleet == null) {
					homeFleet = new Fleet(this, map);
					fleets.add(homeFleet);
				}
				homeFleet.actives.add(constructionTarget);
				money -= constructionTarget.getCost();
				constructionTarget.updateOriginalDesign();
				constructionTarget = null;
			} else {
				if (placeShip(constructionTarget, map.getGarrison(this))) { 
					money -= constructionTarget.getCost();
					constructionTarget.updateOriginalDesign();
				}
				constructionTarget = null;
			}
		}
		if (upgrading) {
			upgradeAccumulator += ms;
			// The warning fires once at three quarters of the upgrade time; for example,
			// msForUpgrade 40000 gives 30000.
			if (type.upgradeNearingCompletionMessage && !nearingCompletionMessageSent && upgradeAccumulator >= (type.msForUpgrade * 3 / 4)) {
				final HashMap<Empire, String> altTexts = new HashMap<Empire, String>();
				for (Empire e : map.empires) {
					final String bs = type.bonusSuffix(e);
					if (!bs.isEmpty()) {
						altTexts.put(e, Lang._t(type.name + "_upgradeNearingCompletion" + bs));
					}
				}
				addMessage(null, MessageType.MONSTER_OCCUPATION, Lang._t(type.name + "_upgradeNearingCompletion"), altTexts);
				showUpgradeNearingCompletionDialog = true;
				nearingCompletionMessageSent = true;
			}
			if (upgradeAccumulator >= type.msForUpgrade && type.upgradeTo() != null) {
				final HashMap<Empire, String> altTexts = new HashMap<Empire, String>();
				for (Empire e : map.empires) {
					final String bs = type.bonusSuffix(e);
					if (!bs.isEmpty()) {
						altTexts.put(e, Lang._t(type.name + "_upgradeDone" + bs));
					}
				}
				addMessage(null, MessageType.MONSTER_OCCUPATION, Lang._t(type.name + "_upgradeDone"), altTexts);
				// The overflow is saved first because occupy re-randomizes the accumulator.
				final int uac = upgradeAccumulator - type.msForUpgrade;
				occupy(type.upgradeTo(), map);
				upgradeAccumulator = uac;
				showUpgradeCompleteDialog = true;
				// Returning here skips raids and fleet ticks on the tick the type changes.
				return;
				
			}
		} else if (!alreadyHasOneOnlyUpgradeNest(map)){
			upgradeAccumulator += ms;
			upgradeTimer += ms;
			// Both timers must be met and no fleet may be away; for example, msUntilUpgrade 600000
			// with a divider of 3 needs an upgradeTimer of 200000.
			if (upgradeAccumulator >= type.msUntilUpgrade && upgradeTimer >= (type.msUntilUpgrade / map.difficulty.minimalNestUpgradeTimeDivider) && type.upgradeTo() != null && !currentlyRaiding()) {
				final HashMap<Empire, String> altTexts = new HashMap<Empire, String>();
				for (Empire e : map.empires) {
					final String bs = type.bonusSuffix(e);
					if (!bs.isEmpty()) {
						altTexts.put(e, Lang._t(type.name + "_upgrading" + bs));
					}
				}
				addMessage(null, MessageType.MONSTER_OCCUPATION, Lang._t(type.name + "_upgrading"), altTexts);
				upgrading = true;
				showUpgradeStartDialog = true;
				upgradeAccumulator -= type.msUntilUpgrade;
			}
		}
		
		// Raids need a smart tick, no upgrade in progress and exactly one fleet, which must be at
		// home.
		if (!upgrading && smart && timeUntilNextRaid <= 0 && fleets.size() == 1 && type.minAttackFleetStrength > 0 && fleets.get(0).location == this) {
			final Fleet homeFleet = fleets.get(0);
			final ArrayList<Airship> attackShips = new ArrayList<Airship>();
			final ArrayList<String> homeFleetNames = new ArrayList<String>(type.homeFleet);
			int strength = 0;
			boolean hasLandships = false;
			for (final Airship s : homeFleet.getAllShips()) {
				if (!s.type.mobile) { continue; }
				// Each name in type.homeFleet keeps one matching ship at home; ground ships only
				// join the raid when the type needs roads.
				if (homeFleetNames.contains(s.getName())) { homeFleetNames.remove(s.getName()); continue; }
				if (!type.needsRoad && s.type.onGround) { continue; }
				attackShips.add(s);
				hasLandships |= s.type.onGround;
				strength += s.getCost();
			}
			if (!attackShips.isEmpty() && strength >= minAttackFleetStrength) {
				final ArrayList<City> candidates = new ArrayList<City>();
				for (Empire e : map.empires) {
					if (e.doNotAttackCheat || e.timeSinceRaided < type.minTimeBetweenCityRaids) { continue; }
					for (City c : e.cities) {
						if (hasLandships && map.getConnection(x, y, c, this, false, false) == null) { continue; }
						final int dsq = (x - c.x) * (x - c.x) + (y - c.y) * (y - c.y);
						// Integer division: an attackRadius of 800 gives 640000 / 64 = 10000, so
						// squared distance must be at most 10000.
						if (dsq <= (type.attackRadius * type.attackRadius / 8 / 8)) {
							// Defence is 100 plus the garrison cost plus 60% of each building's
							// cost, truncated back to int by +=.
							int defendingStrength = 100;
							final Fleet garrison = map.getGarrison(c);
							if (garrison != null) {
								defendingStrength += WorldMap.cost(garrison);
							}
							for (final Airship b : c.getDefences()) {
								defendingStrength += b.getCost() * 0.6;
							}
							if (isMultiplayer && e.playerControlled) {
								final double ratio = strength * 3.0 / defendingStrength;
								// Against human players in multiplayer, weaker raids wait longer.
								// For example, strength 200 against a defence of 300 gives a ratio
								// of 2, so an interval of 60000 becomes 90000.
								final int waitTime = map.difficulty.playerAttackInterval + ((int) (((double) map.difficulty.playerAttackInterval) / ratio));
								if (map.timeSinceAIAttackVsHuman < waitTime) {
									continue;
								}
							}
							// A city qualifies only if it has economic damage below 3 and the raid
							// is stronger than a third of its defence.
							if (c.economicDamage < 3 && strength > (defendingStrength / 3)) {
								candidates.add(c);
							}
						}
					}
				}
				// Shuffling with the map's random source makes the target choice random.
				Collections.shuffle(candidates, map.r);
				if (!candidates.isEmpty()) {
					final City target = candidates.get(0);
					// If every ship attacks, the whole fleet travels. Otherwise a copy keeps only
					// the attackers, which are removed from the home fleet.
					if (attackShips.size() == homeFleet.size()) {
						homeFleet.travelTo(target, map);
					} else {
						final Fleet f2 = new Fleet(homeFleet, map);
						f2.actives.retainAll(attackShips);
						f2.reserve.retainAll(attackShips);
						homeFleet.actives.removeAll(attackShips);
						homeFleet.reserve.removeAll(attackShips);
						fleets.add(f2);
						f2.travelTo(target, map);
					}
					timeUntilNextRaid = type.minTimeBetweenRaids;
					map.owner(target).timeSinceRaided = 0;
					if (map.owner(target).playerControlled && isMultiplayer) {
						map.timeSinceAIAttackVsHuman = 0;
					}
				}
			}
		}
		// A fleet whose tick returns true is dropped from this nest's list.
		for (Iterator<Fleet> it = fleets.iterator(); it.hasNext();) {
			if (it.next().tick(ms, this, map)) {
				it.remove();
			}
		}
	}
	
	/**
	 * Blocks upgrades while the target type is one-only and already present somewhere on the map.
	 */
	private boolean alreadyHasOneOnlyUpgradeNest(final WorldMap map) {
		if (type.upgradeTo() != null && type.upgradeTo().oneOnly) {
			return hasType(map, type.upgradeTo());
		}
		return false;
	}
	
	/**
	 * Matches types by identity across all nests, including this one.
	 */
	public static boolean hasType(final WorldMap map, final MonsterNestType type) {
		final int nsz = map.nests.size();
		for (int ni = 0; ni < nsz; ni++) {
			if (map.nests.get(ni).type == type) {
				return true;
			}
		}
		return false;
	}
	
}

/*
 * Runs one map location that a monster nest can occupy, and tick drives all of it. While empty, it
 * builds up time and may be taken over by a randomly weighted nest type. While occupied, it
 * collects income, builds missing base constructions or random extra ones, works toward upgrading
 * into another type, and sends part of its home fleet to raid nearby cities. occupy resets the
 * state and places base constructions, and clear empties the nest again. The JSON constructor only
 * builds the fleets, so finishFleets must then be called with the same object that toJSON wrote.
 */
package com.braveno.airships;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class MonsterNest extends MapLocation implements FleetOwner {
	/**
	 * Length of one income period; tick adds one incomeBalance payout each time moneyMs reaches
	 * 7500.
	 */
	public static final int MS_PER_INCOME = 7500;
	/**
	 * Five minutes that an empty nest must wait before occupation can be rolled at all.
	 */
	public static final int MIN_TIME_EMPTY = 5 * 60 * 1000;
	
	public MonsterNestType type;
	/** The nest's balance. */
	public int money;
	/** Milliseconds of game time accumulated towards the next "money += income" payout. */
	public int moneyMs = MS_PER_INCOME;
	/**
	 * Starts above MIN_TIME_EMPTY, so a new empty nest can be rolled at once, with a per-ms rate
	 * of (600000 - 300000) * 3e-12 = 9e-7.
	 */
	public int timeEmpty = 600000;
	/**
	 * Total cost of attack ships needed before a raid target is searched for; occupy copies it
	 * from the type, and clear sets it to zero.
	 */
	public int minAttackFleetStrength = 0;
	
	private final ArrayList<Fleet> fleets = new ArrayList();
	
	/**
	 * While null, getArms builds a default each call without storing it; occupy or loading sets
	 * it.
	 */
	private CoatOfArms arms;
	/**
	 * Counted down by tick; a raid can start only at or below zero, and it resets to the type's
	 * minTimeBetweenRaids.
	 */
	public int timeUntilNextRaid;
	
	/**
	 * Time spent occupied while not upgrading; it must reach msUntilUpgrade /
	 * minimalNestUpgradeTimeDivider, so the random head start in upgradeAccumulator cannot start
	 * an upgrade alone.
	 */
	public int upgradeTimer;
	/**
	 * Counts toward starting an upgrade and then, while upgrading, toward finishing it; tick
	 * subtracts each threshold when it is reached.
	 */
	public int upgradeAccumulator;
	public boolean upgrading;
	public boolean nearingCompletionMessageSent;
	/**
	 * Dialog flags are not saved; the matching methods below also require a type.
	 */
	public transient boolean showUpgradeStartDialog;
	public transient boolean showUpgradeNearingCompletionDialog;
	public transient boolean showUpgradeCompleteDialog;
	
	/**
	 * Saved in toJSON so that ship IDs stay unique after loading.
	 */
	public int shipIDCounter = 1;
	
	/**
	 * For example, id 4 with counter 7 yields "mn4#7" and leaves the counter at 8.
	 */
	@Override public String getNextShipID() { return "mn" + id + "#" + shipIDCounter++; }

	@Override public ArrayList<Fleet> getFleets() { return fleets; }
	@Override public String getName() { return getDisplayName(); }
	@Override public BonusSet bonuses() { return new BonusSet(); }
	
	@Override
	public CoatOfArms getArms() {
		// The default is not stored, so arms stays null and a new object is returned on each call.
		if (arms != null) { return arms; }
		CoatOfArms coa = new CoatOfArms();
		coa.setLayout(ArmsLayout.valueOf("BARRY"));
		coa.setTincture(Tincture.valueOf("OR"), CoatOfArms.TinctureSlot.TINCTURE0);
		coa.setTincture(Tincture.valueOf("GULES"), CoatOfArms.TinctureSlot.TINCTURE1);
		return coa;
	}

	@Override
	public AIQuality getAIQuality(WorldMap m) {
		return type.aiQuality;
	}
	
	

	public MonsterNest(int id, int x, int y) {
		super(id, x, y);
	}
	
	public LandscapeType landscapeType;
	
	/**
	 * Requires a non-null type. Land is generated from the type's landscape list if it has one, or
	 * else from the map background. Upgrade and dialog state is reset, existing arms are kept
	 * unless the type has no heraldic style, and old defences are cleared while existing fleets
	 * are kept. Each base construction is cloned: mobile ones join the garrison, which is created
	 * if needed, and fixed ones become defences only if placeShip succeeds.
	 */
	public void occupy(MonsterNestType type, WorldMap wm) {
		if (type.landscapeTypes != null) {
			landscapeType = type.getLandscapeType(wm.r);
		} else {
			landscapeType = wm.getBackground(x, y).getLandscapeType(wm.r);
		}
		generateLand(wm.r, landscapeType);
		this.type = type;
		// Clearing the cached name makes getDisplayName translate it again for the new type.
		name = null;
		upgrading = false;
		nearingCompletionMessageSent = false;
		showUpgradeStartDialog = false;
		showUpgradeNearingCompletionDialog = false;
		showUpgradeCompleteDialog = false;
		// Random head start, for example 0..50000 inclusive when msUntilUpgrade is 100000.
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
			// Mobility is read from the template ship s, while its clone s2 is what gets stored.
			if (s.type.mobile) {
				if (f == null) {
					f = new Fleet(this, wm);
					fleets.add(f);
				}
				f.actives.add(s2);
			} else if (placeShip(s2, f)) {
				addDefence(s2);
			}
		}
	}
	
	/**
	 * Makes the nest empty, with type null. timeEmpty is left unchanged; since tick sets it to
	 * zero on every occupied tick, the empty wait starts again from there.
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
	
	/**
	 * Translated name cached on first use and not saved.
	 */
	private transient String name;

	@Override
	public String getDisplayName() {
		if (name == null) {
			name = type == null ? Lang._t("empty_monster_nest") : Lang._t(type.name + "_displayName");
		}
		return name;
	}
	
	@Override
	public String getNameOrTranslationKey() { return type == null ? "empty_monster_nest" : type.name + "_displayName"; }

	@Override
	public boolean nameIsTranslationKey() { return true; }
	
	
	
	/**
	 * Missing optional keys fall back to defaults. For example, an absent upgradeTimer with an
	 * accumulator of 60000 and a divider of 3 becomes 20000. Fleets are only constructed here, and
	 * finishFleets completes them later.
	 */
	public MonsterNest(JSONObject o, WorldMap wm, HashMap<Integer, LandBlockType>[] mappingRef) {
		super(o, mappingRef);
		type = o.has("type") ? MonsterNestType.ofName(o.getString("type")) : null;
		arms = o.has("arms") ? new CoatOfArms(o.getJSONObject("arms")) : null;
		money = o.getInt("money");
		moneyMs = o.getInt("moneyMs");
		timeEmpty = o.getInt("timeEmpty");
		minAttackFleetStrength = o.optInt("minAttackFleetStrength", type == null ? 0 : type.minAttackFleetStrength);
		timeUntilNextRaid = o.optInt("timeUntilNextRaid", 60000);
		upgradeAccumulator = o.optInt("upgradeAccumulator", 0);
		upgradeTimer = o.optInt("upgradeTimer", upgradeAccumulator / wm.difficulty.minimalNestUpgradeTimeDivider);
		upgrading = o.optBoolean("upgrading", false);
		nearingCompletionMessageSent = o.optBoolean("nearingCompletionMessageSent", false);
		shipIDCounter = o.optInt("shipIDCounter", 1);
		
		JSONArray a = o.getJSONArray("fleets");
		for (int i = 0; i < a.length(); i++) {
			fleets.add(new Fleet(a.getJSONObject(i), wm));
		}
		// Older saves with no landscape key load as GRASSLAND.
		landscapeType = LandscapeType.ofName(o.optString("landscapeType", "GRASSLAND"));
	}

	/**
	 * Matches fleets to JSON entries by index, so it must run before anything changes the fleets
	 * list built by the constructor.
	 */
	public void finishFleets(JSONObject o, WorldMap m) {
		JSONArray a = o.getJSONArray("fleets");
		for (int i = 0; i < a.length(); i++) {
			getFleets().get(i).finish(a.getJSONObject(i), m, new BonusSet());
		}
	}
	
	/**
	 * Leaves out type and arms when they are null, which the constructor reads back as null; the
	 * cached name and dialog flags are not written.
	 */
	public JSONObject toJSON(WorldMap m) {
		JSONObject o = super.toJSON();
		if (type != null) { o.put("type", type.name); }
		if (arms != null) { o.put("arms", arms.toJSON()); }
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
		
		JSONArray a = new JSONArray();
		o.put("fleets", a);
		for (Fleet f : getFleets()) {
			a.put(f.toJSON(m));
		}
		
		return o;
	}
	
	public boolean showUpgradeStartDialog() {
		return type != null && showUpgradeStartDialog;
	}

	public boolean showUpgradeNearingCompletionDialog() {
		return type != null && upgrading && showUpgradeNearingCompletionDialog && type.upgradeNearingCompletionMessage;
	}
	
	public boolean showUpgradeCompleteDialog() {
		return type != null && showUpgradeCompleteDialog;
	}
	
	/**
	 * Requires a type. The type's income minus the maintenance of every defence and of every
	 * active and reserve ship in all fleets, including raiding ones, scaled by difficulty. For
	 * example, income 100, maintenance 30 and multiplier 1.5 give 105, and the int cast truncates
	 * toward zero.
	 */
	public int incomeBalance(WorldMap wm) {
		int income = type.income;
		for (Airship s : getDefences()) {
			income -= s.maintenanceCost();
		}
		for (Fleet f : fleets) {
			for (Airship s : f.actives) {
				income -= s.maintenanceCost();
			}
			for (Airship s : f.reserve) {
				income -= s.maintenanceCost();
			}
		}

		return (int) (income * wm.difficulty.monsterNestIncomeMult(wm.monsterity));
	}
	
	/**
	 * A fleet whose location is not this nest counts as out raiding.
	 */
	private boolean currentlyRaiding() {
		for (Fleet f : fleets) {
			if (f.location != this) { return true; }
		}
		return false;
	}
	
	/**
	 * Repairs every defence and fleet ship. A ship whose cost still differs from its original
	 * design is replaced in its list by that design. Only replaced defences are placed again,
	 * using the garrison.
	 */
	public void repairAll(WorldMap map) {
		Fleet garrison = map.getGarrison(this);

		ListIterator<Airship> it = defences.listIterator();
		while (it.hasNext()) {
			Airship s = it.next();
			s.repair();
			if (s.getOriginalDesign() != null && s.getCost() != s.getOriginalDesign().getCost()) {
				Airship s2 = s.getOriginalDesign();
				s2.updateOriginalDesign();
				it.set(s2);
				placeShip(s2, garrison);
			}
		}
		ListIterator<Fleet> fit = fleets.listIterator();
		while (fit.hasNext()) {
			Fleet f = fit.next();
			ListIterator<Airship> it2 = f.actives.listIterator();
			while (it2.hasNext()) {
				Airship s = it2.next();
				s.repair();
				if (s.getOriginalDesign() != null && s.getCost() != s.getOriginalDesign().getCost()) {
					Airship s2 = s.getOriginalDesign();
					s2.updateOriginalDesign();
					it2.set(s2);
				}
			}
			ListIterator<Airship> it3 = f.reserve.listIterator();
			while (it3.hasNext()) {
				Airship s = it3.next();
				s.repair();
				if (s.getOriginalDesign() != null && s.getCost() != s.getOriginalDesign().getCost()) {
					Airship s2 = s.getOriginalDesign();
					s2.updateOriginalDesign();
					it3.set(s2);
				}
			}
		}
	}
	
	/**
	 * Called each game step. smart allows raiding, and isMultiplayer applies the wait interval
	 * before attacking human-controlled empires.
	 */
	public void tick(int ms, WorldMap map, boolean smart, boolean isMultiplayer) {
		tickMessages();
		
		if (type == null) {
			timeEmpty += ms;
			if (timeEmpty > MIN_TIME_EMPTY) {
				int currentFilledNests = 0;
				for (MonsterNest mn : map.nests) { if (mn.type != null) { currentFilledNests++; } }
				
				// For example, 3 filled nests out of 10 give 0.3; if the target density is lower,
				// proportionDiff is negative and no nest can spawn.
				double currentNestProportion = currentFilledNests * 1.0 / map.nests.size();
				double proportionDiff = map.difficulty.monsterNestDensity(map.monsterity) - currentNestProportion;
				
				// The per-ms chance ramps up linearly with time spent empty, capped at 1.2e-6, then is
				// multiplied by tick length and by how far below the target nest density the map is.
				double chance = StrictMath.min(1.2e-6, (timeEmpty - MIN_TIME_EMPTY) * 3e-12) * ms * proportionDiff;
				// For example, timeEmpty 700000 reaches the 1.2e-6 cap, since 400000 * 3e-12 =
				// 1.2e-6; with ms 100 and proportionDiff 0.2 the chance is 2.4e-5.
				if (map.r.nextDouble() < chance) {
					// A new nest has taken occupation!
					ArrayList<MonsterNestType> types = Loadable.all(MonsterNestType.class);
					for (Iterator<MonsterNestType> it = types.iterator(); it.hasNext();) {
						MonsterNestType mnt = it.next();
						// Keeps respawning types, and one-only types only if no nest on the map
						// has them yet; nextInt below needs the kept weights to add up to more
						// than zero.
						if (mnt.respawns && (!mnt.oneOnly || !hasType(map, mnt))) { continue; }
						it.remove();
					}
					int totalWeight = 0;
					for (MonsterNestType mnt : types) { totalWeight += mnt.spawnWeight; }
					int roll = map.r.nextInt(totalWeight);
					int typeIndex = 0;
					// Weighted pick: with weights 5, 3, 2 and roll 6, the first weight is
					// subtracted (roll becomes 1), then 1 < 3 selects index 1.
					while (roll >= types.get(typeIndex).spawnWeight) { roll -= types.get(typeIndex++).spawnWeight; }
					MonsterNestType t = types.get(typeIndex);
					occupy(t, map);
					HashMap<Empire, String> altTexts = new HashMap();
					for (Empire e : map.empires) {
						// Empires with a non-empty bonus suffix get a variant text, and all others
						// get the default message.
						String bs = type.bonusSuffix(e);
						if (!bs.isEmpty()) {
							altTexts.put(e, Lang._t(type.name + "_occupation" + bs));
						}
					}
					addMessage(null, MapLocation.MessageType.MONSTER_OCCUPATION, Lang._t(type.name + "_occupation"), altTexts);
				}
			}
			return;
		}
		
		// Reset while occupied, so that after clear the empty wait counts from zero.
		timeEmpty = 0;
		moneyMs += ms;
		timeUntilNextRaid -= ms;
		// Pays at most once per tick and keeps the remainder, for example 7000 + 1000 = 8000 pays
		// and leaves 500.
		if (moneyMs >= MS_PER_INCOME) {
			moneyMs -= MS_PER_INCOME;
			money += incomeBalance(map);
		}	
		// A negative balance can pull money below zero, so it is floored here.
		if (money < 0) { money = 0; }
		
		// Counts base constructions by name, then subtracts defences and fleet ships with the same
		// names; the names left over are constructions still missing.
		baseConstructionsCount.clear();
		int bcsz = type.baseConstructions.size();
		for (int bci = 0; bci < bcsz; bci++) {
			Airship s = type.baseConstructions.get(bci);
			if (!baseConstructionsCount.containsKey(s.getName())) {
				baseConstructionsCount.put(s.getName(), 1);
			} else {
				baseConstructionsCount.put(s.getName(), baseConstructionsCount.get(s.getName()) + 1);
			}
		}
		int dsz = defences.size();
		for (int di = 0; di < dsz; di++) {
			Airship s = defences.get(di);
			if (baseConstructionsCount.containsKey(s.getName())) {
				if (baseConstructionsCount.get(s.getName()) == 1) {
					baseConstructionsCount.remove(s.getName());
				} else {
					baseConstructionsCount.put(s.getName(), baseConstructionsCount.get(s.getName()) - 1);
				}
			}
		}
		int fsz = fleets.size();
		for (int fi = 0; fi < fsz; fi++) {
			Fleet f = fleets.get(fi);
			int asz = f.actives.size();
			for (int ai = 0; ai < asz; ai++) {
				Airship s = f.actives.get(ai);
				if (baseConstructionsCount.containsKey(s.getName())) {
					if (baseConstructionsCount.get(s.getName()) == 1) {
						baseConstructionsCount.remove(s.getName());
					} else {
						baseConstructionsCount.put(s.getName(), baseConstructionsCount.get(s.getName()) - 1);
					}
				}
			}
			
			int rsz = f.reserve.size();
			for (int ri = 0; ri < rsz; ri++) {
				Airship s = f.reserve.get(ri);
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
			// Takes the alphabetically first missing name, and clones it again only when the
			// current target has a different name.
			Collections.sort(tNames);
			String constructionTName = tNames.get(0);
			if (constructionTarget == null || !constructionTarget.getName().equals(constructionTName)) {
				for (int bci = 0; bci < bcsz; bci++) {
					Airship s = type.baseConstructions.get(bci);
					if (s.getName().equals(constructionTName)) {
						constructionTarget = s.clone();
						break;
					}
				}
			}
		}
		
		// A random extra construction is chosen only when no base construction is missing and no
		// target is held.
		if (constructionTarget == null && !type.additionalConstructions.isEmpty()) {
			constructionTarget = type.additionalConstructions.get(map.r.nextInt(type.additionalConstructions.size())).clone();
		}
		
		// Builds only with a positive income balance and enough money. A mobile build joins the
		// garrison; a fixed build is paid for only if placed. In both cases the target is cleared
		// so it is chosen again next tick.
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
			// For example, msForUpgrade 200000 sends the message once the accumulator reaches
			// 150000.
			if (type.upgradeNearingCompletionMessage && !nearingCompletionMessageSent && upgradeAccumulator >= type.msForUpgrade * 3 / 4) {
				HashMap<Empire, String> altTexts = new HashMap();

				for (Empire e : map.empires) {
					String bs = type.bonusSuffix(e);
					if (!bs.isEmpty()) {
						altTexts.put(e, Lang._t(type.name + "_upgradeNearingCompletion" + bs));
					}
				}
				addMessage(null, MapLocation.MessageType.MONSTER_OCCUPATION, Lang._t(type.name + "_upgradeNearingCompletion"), altTexts);
				nearingCompletionMessageSent = true;
				showUpgradeNearingCompletionDialog = true;
			}
			if (upgradeAccumulator >= type.msForUpgrade && type.upgradeTo() != null) {
				HashMap<Empire, String> altTexts = new HashMap();
				for (Empire e : map.empires) {
					String bs = type.bonusSuffix(e);
					if (!bs.isEmpty()) {
						altTexts.put(e, Lang._t(type.name + "_upgradeDone" + bs));
					}
				}
				addMessage(null, MapLocation.MessageType.MONSTER_OCCUPATION, Lang._t(type.name + "_upgradeDone"), altTexts);
				upgradeAccumulator -= type.msForUpgrade;
				// occupy resets upgrading and the dialog flags and sets a new random accumulator,
				// so the complete dialog flag must be set after it.
				occupy(type.upgradeTo(), map);
				showUpgradeCompleteDialog = true;
				return; // So that we don't kick off another upgrade immediately.
			}
		} else if (!alreadyHasOneOnlyUpgradeNest(map)) {
			upgradeAccumulator += ms;
			upgradeTimer += ms;
			// For example, msUntilUpgrade 300000 with divider 2 needs an accumulator of at least
			// 300000, a timer of at least 150000, and no fleet away.
			if (upgradeAccumulator >= type.msUntilUpgrade && 
					upgradeTimer >= type.msUntilUpgrade / map.difficulty.minimalNestUpgradeTimeDivider &&
					type.upgradeTo() != null && !currentlyRaiding()) {
				HashMap<Empire, String> altTexts = new HashMap();
				for (Empire e : map.empires) {
					String bs = type.bonusSuffix(e);
					if (!bs.isEmpty()) {
						altTexts.put(e, Lang._t(type.name + "_upgrading" + bs));
					}
				}
				addMessage(null, MapLocation.MessageType.MONSTER_OCCUPATION, Lang._t(type.name + "_upgrading"), altTexts);
				upgrading = true;
				showUpgradeStartDialog = true;
				upgradeAccumulator -= type.msUntilUpgrade;
			}
		}
		
		// It's time to go raid!
		if (!upgrading && smart && timeUntilNextRaid <= 0 && fleets.size() == 1 && type.minAttackFleetStrength > 0 &&
				fleets.get(0).location == this) {
			// Only a single fleet sitting at home can raid. One ship per name in type.homeFleet
			// stays behind, fixed ships are skipped, and ground ships are skipped unless the type
			// needs a road. The remaining ships form the attack group, and strength is their total
			// cost.
			Fleet homeFleet = fleets.get(0);
			ArrayList<Airship> attackShips = new ArrayList();
			ArrayList<String> homeFleetNames = new ArrayList(type.homeFleet);
			int strength = 0;
			boolean hasLandships = false;
			for (Airship s : homeFleet.getAllShips()) {
				if (!s.type.mobile) { continue; }
				if (homeFleetNames.contains(s.getName())) {
					homeFleetNames.remove(s.getName());
				} else {
					if (!type.needsRoad && s.type.onGround) { continue; }
					attackShips.add(s);
					hasLandships |= s.type.onGround;
					strength += s.getCost();
				}
			}
			
			// Compares with the field, which may come from a save, while the gate above uses the
			// type's own value.
			if (strength >= minAttackFleetStrength) {
				// Time to try to find a raid target for once!
				ArrayList<City> candidates = new ArrayList();
				for (Empire e : map.empires) {
					// Empires raided more recently than the type allows are skipped.
					if (e.timeSinceRaided < type.minTimeBetweenCityRaids) { continue; }
					for (City c : e.cities) {
						if (hasLandships && !map.connectedByLand(this, c)) { continue; }
						// Squared distance against (attackRadius/8) squared in integer steps:
						// attackRadius 160 gives 25600 / 64 = 400, so cities up to distance 20
						// qualify.
						int dsq = (x - c.x) * (x - c.x) + (y - c.y) * (y - c.y);
						if (dsq <= type.attackRadius * type.attackRadius / 8 / 8) {
							// Defence is 100 plus the garrison's cost plus 60% of each defence's
							// cost, truncated by the compound assignment.
							int defendingStrength = 100;
							Fleet garrison = map.getGarrison(c);
							if (garrison != null) {
								defendingStrength += WorldMap.cost(garrison);
							}
							for (Airship b : c.getDefences()) {
								defendingStrength += b.getCost() * 0.6;
							}
							
							if (isMultiplayer && e.playerControlled) {
								// For example, strength 300 against defence 450 gives ratio 2, so
								// the wait is 1.5 times playerAttackInterval.
								double ratio = strength * 3.0 / defendingStrength;
								int waitTime = map.difficulty.playerAttackInterval + 
										(int) (map.difficulty.playerAttackInterval / ratio);
								if (map.timeSinceAIAttackVsHuman < waitTime) {
									continue;
								}
							}
							
							// A city qualifies while its economic damage is below 3 and the attack
							// is stronger than a third of its defence.
							if (c.economicDamage < 3 && strength > defendingStrength / 3) {
								candidates.add(c);
							}
						}
					}
				}
				// Shuffling with the map's RNG and taking the first entry picks a random
				// candidate.
				Collections.shuffle(candidates, map.r);
				
				if (!candidates.isEmpty()) {
					City target = candidates.get(0);
					// If every ship attacks, the whole fleet moves; otherwise a copy keeps only
					// the attack ships, and those ships are removed from the home fleet.
					if (attackShips.size() == homeFleet.size()) {
						homeFleet.travelTo(target, map);
					} else {
						Fleet f2 = new Fleet(homeFleet, map);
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
		
		// Fleets tick last, and a fleet whose tick returns true is removed.
		Iterator<Fleet> it = fleets.iterator();
		while (it.hasNext()) {
			if (it.next().tick(ms, this, map)) { it.remove(); }
		}
	}

	/**
	 * True only when this type upgrades to a one-only type that some nest already has.
	 */
	private boolean alreadyHasOneOnlyUpgradeNest(WorldMap map) {
		if (type.upgradeTo() != null && type.upgradeTo().oneOnly) {
			return hasType(map, type.upgradeTo());
		}
		return false;
	}
	
	/**
	 * Compares types by reference across all nests on the map.
	 */
	public static boolean hasType(WorldMap map, MonsterNestType type) {
		int nsz = map.nests.size();
		for (int ni = 0; ni < nsz; ni++) {
			if (map.nests.get(ni).type == type) { return true; }
		}
		return false;
	}
	/**
	 * Working buffers reused on every tick and cleared before each use; they are not saved.
	 */
	private transient final HashMap<String, Integer> baseConstructionsCount = new HashMap();
	private transient final ArrayList<String> tNames = new ArrayList();
}

package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.Img;
import org.json.*;

/**
 * A strategic campaign: the world map, the player's empire and the game settings. Time runs in steps
 * of TICK_MS, as fast as the speed says; each step the AI empires think (one of them thoroughly), the
 * map moves on, AI battles are resolved at once and the player's next battle, if any, is set up in
 * combatInfo, which stops time until it is fought. Whatever the player does goes through
 * giveCommand as a message that one of the EXECS carries out, so that in multiplayer every machine
 * can do the same at the same step. What happened to the player in a step is added to news.
 * <p>
 * Saved as {version, mods, player (empire id or -1), playerIndex, gameName, showCompressedFleet,
 * helpSeen, map}, with map previews for the saves list under "previewFixed" and "previewVariable".
 */
public strictfp class CampaignWorld {
	public static final int VERSION = 1;
	public static final ArrayList<Integer> READABLE_VERSIONS = new ArrayList<Integer>(Arrays.asList(VERSION));
	/** World time per step, in ms. */
	public static final int TICK_MS = 50;
	/** How long a piece of news is shown, in world ms. */
	public static final int NEWS_MS = 16000;
	public static final HashMap<String,CampaignWorld.Exec> EXECS = new HashMap<>();

	static {
		EXECS.put("travel", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			Fleet f = wm.getFleet(msg.getInt("fleet"));
			MapLocation dest = wm.getMapLocation(msg.getInt("destination"));
			if (e == null || f == null || dest == null || wm.owner(f) != e) { return; }
			wm.travelTo(f, ships(f, msg), dest);
		} });
		EXECS.put("intercept", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			Fleet f = wm.getFleet(msg.getInt("fleet"));
			Fleet target = wm.getFleet(msg.getInt("target"));
			if (e == null || f == null || target == null || wm.owner(f) != e || wm.owner(target) == e) { return; }
			ArrayList<Airship> sel = ships(f, msg);
			if (sel.isEmpty()) { return; }
			if (sel.size() < f.size()) {
				Fleet f2 = new Fleet(f, wm);
				f2.actives.retainAll(sel);
				f2.reserve.retainAll(sel);
				f.actives.removeAll(sel);
				f.reserve.removeAll(sel);
				e.getFleets().add(f2);
				f = f2;
			}
			if (f.canFly()) { f.intercept(target); }
		} });
		EXECS.put("research", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			Tech.Choice c = Empire.choice(msg.getString("choice"));
			if (e != null && !e.techs.contains(c) && c.tech.available(e)) {
				for (Tech.Choice other : c.tech.choices) {
					if (e.techs.contains(other)) { return; }
				}
				e.research = c;
			}
		} });
		EXECS.put("buildShip", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			City c = wm.getCity(msg.getInt("city"));
			Empire e = c == null ? null : wm.owner(c);
			if (e == null) { return; }
			Airship s = new Airship(new JSONObject(Compression.decompressFromString(msg.getString("ship"))));
			s.setBaseBonuses(e.bonuses);
			int cost = s.getCost();
			if (!c.canBuild(s.type) || cost > e.getMoney()) { return; }
			s.networkID = e.getNextShipID();
			s.repair();
			s.updateOriginalDesign();
			if (s.type == ShipType.BUILDING && msg.optBoolean("position", false) && !StrategicAI.positionDefense(s, c, e, wm)) { return; }
			e.setMoney(e.getMoney() - cost);
			c.constructing.add(new MapLocation.ConstructionEntry(s, cost, c.constructionEntryIDCounter++));
		} });
		EXECS.put("rebuild", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			City c = wm.getCity(msg.getInt("city"));
			Empire e = c == null ? null : wm.owner(c);
			Airship orig = e == null ? null : wm.getShipOfEmpire(e, msg.getString("original"));
			if (orig == null || !atCity(orig, c, wm)) { return; }
			Airship s = new Airship(new JSONObject(Compression.decompressFromString(msg.getString("ship"))));
			s.setBaseBonuses(e.bonuses);
			rebuild(e, c, orig, s, msg.optBoolean("repair", false), msg.optBoolean("position", false), wm);
		} });
		EXECS.put("repairShip", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			City c = wm.getCity(msg.getInt("city"));
			Empire e = c == null ? null : wm.owner(c);
			Airship orig = e == null ? null : wm.getShipOfEmpire(e, msg.getString("ship"));
			if (orig == null || orig.getOriginalDesign() == null || !atCity(orig, c, wm)) { return; }
			Airship s = orig.getOriginalDesign().clone();
			s.setFlipped(orig.flipped, null);
			s.setX(orig.getX());
			s.setY(orig.getY());
			s.setName(orig.getName());
			s.setBaseBonuses(e.bonuses);
			rebuild(e, c, orig, s, true, false, wm);
		} });
		EXECS.put("cancelShipConstruction", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			City c = wm.getCity(msg.getInt("city"));
			Empire e = c == null ? null : wm.owner(c);
			if (e == null) { return; }
			for (MapLocation.ConstructionEntry ce : c.constructing) {
				if (ce.id == msg.getInt("id")) {
					c.cancel(ce, e, wm);
					return;
				}
			}
		} });
		EXECS.put("scrapShip", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			Airship s = e == null ? null : wm.getShipOfEmpire(e, msg.getString("ship"));
			if (s == null) { return; }
			e.remove(s, wm);
			if (!msg.optBoolean("scuttle", false)) { e.setMoney(e.getMoney() + s.getCost() / 8); }
		} });
		EXECS.put("renameShip", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Airship s = wm.getShip(msg.getString("ship"));
			if (s != null) { s.setName(msg.getString("newName")); }
		} });
		EXECS.put("anchorShip", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Fleet f = wm.getFleet(msg.getInt("fleetID"));
			String id = msg.getString("ship");
			if (f == null) { return; }
			f.anchoredIDs.remove(id);
			if (msg.getBoolean("anchor")) { f.anchoredIDs.add(id); }
		} });
		EXECS.put("reserveDefencesShip", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			City c = wm.getCity(msg.getInt("city"));
			Fleet f = c == null ? null : wm.getGarrison(c);
			Airship s = wm.getShip(msg.getString("ship"));
			if (f == null || s == null) { return; }
			if (f.actives.remove(s)) {
				f.reserve.add(s);
			} else if (f.reserve.remove(s)) {
				f.actives.add(s);
			}
			c.layoutGarrison(f);
		} });
		EXECS.put("citySpyAction", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			City c = wm.getCity(msg.getInt("city"));
			if (e == null || c == null || e.getSpyFor(c) == null) { return; }
			e.spyActionsDone++;
			wm.doCitySpyAction(Spy.CitySpyAction.valueOf(msg.getString("action")), e, c);
		} });
		EXECS.put("shipSpyAction", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			City c = wm.getCity(msg.getInt("city"));
			Airship s = wm.getShip(msg.getString("ship"));
			Spy.ShipSpyAction a = Spy.ShipSpyAction.valueOf(msg.getString("action"));
			if (e == null || c == null || s == null || !a.available(s, e.getSpyFor(c), c, wm)) { return; }
			wm.doShipSpyAction2(a, e, c, s);
		} });
		EXECS.put("placeSpy", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			City c = wm.getCity(msg.getInt("city"));
			if (e == null || c == null || e.cities.contains(c)) { return; }
			Spy s = e.getSpyFor(c);
			if (msg.optBoolean("recall", false)) {
				e.spies.remove(s);
			} else if (s == null) {
				e.spies.add(new Spy(c));
			}
		} });
		EXECS.put("setTakeoverMethod", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			City c = wm.getCity(msg.getInt("city"));
			if (e == null || c == null || !e.cities.contains(c) || !c.takeoverNeeded) { return; }
			c.takeoverMethod = TakeoverMethod.valueOf(msg.getString("method"));
			c.takeoverNeeded = false;
			c.takeoverAmount = 0;
		} });
		EXECS.put("setPoliceLevel", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			Empire e = wm.getEmpire(msg.getInt("empire"));
			if (e != null) { e.policeLevel = SecretPoliceLevel.valueOf(msg.getString("level")); }
		} });
		// Multiplayer: a player's chat line, and their vote for the speed of time.
		EXECS.put("chat", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			StrategicPlayerInfo spi = cw.channelPlayers == null ? null : cw.channelPlayers.get(msg.optInt("id"));
			PlayerInfo pi = new PlayerInfo(msg.optInt("id"), spi == null ? "?" : spi.name);
			pi.armsJSON = spi == null ? null : spi.armsJSON;
			cw.chatMessages.add(new ChatMsg(pi, msg.getString("text"), new org.joda.time.DateTime()));
		} });
		EXECS.put("speedVote", new Exec() { public void run(JSONObject msg, WorldMap wm, CampaignWorld cw) {
			cw.speedVoters.put(msg.getInt("id"), Speed.valueOf(msg.getString("speed")));
			cw.updateSpeedVote();
		} });
	}

	/** In a multiplayer game, the frame of the server covering 64 ms of real time; the state hash is compared every HASH_FRAMES. */
	public static final int HASH_FRAMES = 469;
	// Multiplayer: the server's frames not yet taken, the saved state as a chain of hashed parts (parts that did not
	// change are not written again), and this machine's and the others' hashes of it by frame number.
	private final LinkedList<JSONObject> frames = new LinkedList<>();
	private SavedStateOutPipe storedState;
	private final TreeMap<Long, Integer> myHashes = new TreeMap<>(), theirHashes = new TreeMap<>();

	/** The ships of f the message names under "ships" (all of them if it names none). */
	static ArrayList<Airship> ships(Fleet f, JSONObject msg) {
		JSONArray a = msg.optJSONArray("ships");
		if (a == null) { return f.getAllShips(); }
		ArrayList<Airship> l = new ArrayList<Airship>();
		for (Airship s : f.getAllShips()) {
			for (int i = 0; i < a.length(); i++) {
				if (a.getString(i).equals(s.networkID)) { l.add(s); }
			}
		}
		return l;
	}

	/** Whether s is a defence of c or in the fleet stationed there. */
	static boolean atCity(Airship s, City c, WorldMap wm) {
		Fleet g = wm.getGarrison(c);
		return c.getDefences().contains(s) || (g != null && g.getAllShips().contains(s));
	}

	/**
	 * Starts the refit (or repair) of orig into s at c: what s costs beyond orig is paid, orig leaves
	 * its fleet or the defences until s is done. A building takes orig's place, or with position the
	 * first place it fits.
	 */
	static void rebuild(Empire e, City c, Airship orig, Airship s, boolean repair, boolean position, WorldMap wm) {
		int cost = s.getRefitCostFrom(orig);
		if (cost > e.getMoney() || !c.canBuild(s.type) || s.type.mobile != orig.type.mobile) { return; }
		e.remove(orig, wm);
		if (s.type == ShipType.BUILDING && position && !StrategicAI.positionDefense(s, c, e, wm)) {
			c.addDefence(orig);
			return;
		}
		e.setMoney(e.getMoney() - cost);
		s.networkID = orig.networkID;
		s.version = orig.version + 1;
		s.repair();
		s.updateOriginalDesign();
		c.constructing.add(new MapLocation.ConstructionEntry(s, orig, cost, repair ? MapLocation.ConstructionEntry.Type.REPAIR : MapLocation.ConstructionEntry.Type.REFIT, c.constructionEntryIDCounter++));
	}

	public int accumulatedMs;
	/** The players of a multiplayer game by id; null in single player. */
	public HashMap<Integer,StrategicPlayerInfo> channelPlayers;
	public ArrayList<GenericChatMsg> chatMessages = new ArrayList<>();
	public CombatInfo combatInfo;
	public int frameAccumulatedMs;
	public AirshipGame g;
	public String gameName;
	public WorldMap map;
	public Client mpClient;
	public Server mpServer;
	public MultiplayerCampaignCombatIntent multiplayerCampaignCombatIntent;
	public UniScreen.Intent multiplayerCampaignCombatSetupIntent;
	public boolean needResync;
	public boolean needResyncSentOrReceived;
	public Empire player;
	public int playerIndex;
	public boolean showCompressedFleet;
	/** The strategic hints the player has dismissed (kept with the game, so a loaded game does not repeat them). */
	public final EnumSet<StrategicHelp.Type> helpSeen = EnumSet.noneOf(StrategicHelp.Type.class);
	public CampaignWorld.Speed speed = Speed.STOP;
	public HashMap<Integer,CampaignWorld.Speed> speedVoters = new HashMap<>();
	public boolean waitingForCombatSetup;
	public final ArrayList<News> news = new ArrayList<News>();

	/** A world around a map read or made elsewhere. */
	public CampaignWorld(WorldMap wm, Empire player, AirshipGame g) {
		this.map = wm;
		this.player = player;
		this.g = g;
		playerIndex = player == null ? -1 : wm.empires.indexOf(player);
	}

	/** Reads a saved game. In multiplayer the players are set up by the caller. */
	public CampaignWorld(JSONObject o, AirshipGame g, boolean multiplayer, InPipe ip) throws java.io.IOException {
		this.g = g;
		map = new WorldMap(o.getJSONObject("map"), g, ip);
		gameName = o.optString("gameName", null);
		showCompressedFleet = o.optBoolean("showCompressedFleet", false);
		JSONArray hs = o.optJSONArray("helpSeen");
		for (int i = 0; hs != null && i < hs.length(); i++) {
			try { helpSeen.add(StrategicHelp.Type.valueOf(hs.getString(i))); } catch (IllegalArgumentException ex) { /* a hint no longer given */ }
		}
		playerIndex = o.optInt("playerIndex", -1);
		player = map.getEmpire(o.optInt("player", -1));
		if (multiplayer) { channelPlayers = new HashMap<Integer, StrategicPlayerInfo>(); }
	}

	/** A new world for a multiplayer game, with its id. */
	public CampaignWorld(String worldID, long seed, MapSize size, DifficultyLevel difficulty, AirshipGame g, List<StrategicSetupInfo> setupInfos, int playerIndex, Locale lang, SeaLevelSetting seaLevelSetting, MonsterSetting monsterity, TechSpeedSetting techSpeed, int techTier, boolean strategicRapidCommands) {
		this.g = g;
		this.playerIndex = playerIndex;
		map = new WorldMap(worldID, seed, size, difficulty, g, setupInfos, lang, seaLevelSetting, monsterity, techSpeed, techTier, strategicRapidCommands);
	}

	/** A new single player world; setupInfos holds the player's choices at playerIndex. */
	public CampaignWorld(long seed, MapSize size, DifficultyLevel difficulty, AirshipGame g, List<StrategicSetupInfo> setupInfos, int playerIndex, Locale lang, SeaLevelSetting seaLevelSetting, MonsterSetting monsterity, TechSpeedSetting techSpeed, int techTier, boolean strategicRapidCommands) {
		this(Long.toString(seed, 36) + "-" + Long.toString(new Random(seed).nextLong() & Long.MAX_VALUE, 36), seed, size, difficulty, g, setupInfos, playerIndex, lang, seaLevelSetting, monsterity, techSpeed, techTier, strategicRapidCommands);
	}

	/** The server's frames received and not yet taken. */
	public int frameQueueSize() {
		JSONObject m;
		while (mpClient != null && (m = mpClient.poll()) != null) {
			if (m.optString("type").equals("frame")) { frames.add(m); }
		}
		return frames.size();
	}

	public CharSequence getPlayerSummary() {
		StringBuilder sb = new StringBuilder();
		for (Empire e : map.empires) {
			sb.append(e.id).append(' ').append(e.name).append(e.playerControlled ? " player " + e.playerName : " AI").append(e == player ? " (me)" : "").append('\n');
		}
		return sb;
	}

	/** Carries out (in multiplayer: sends) a command. */
	public void giveCommand(JSONObject o) {
		if (isMultiplayer()) {
			g.sendMessage(o);
		} else {
			execute(o);
		}
	}

	/** Gives the command if it is small enough to be sent; false if not. */
	public boolean giveCommandWithSizeCheck(JSONObject o) {
		if (o.toString().length() > Server.maxNetworkReceiveBytes / 2) { return false; }
		giveCommand(o);
		return true;
	}

	/** Runs a command through its exec; unknown types are reported. */
	public void execute(JSONObject o) {
		Exec e = EXECS.get(o.getString("type"));
		if (e == null) {
			AirshipGame.report("Unknown campaign command " + o.getString("type"));
			return;
		}
		e.run(o, map, this);
	}

	/**
	 * Applies the result of the battle in combatInfo to the map, once: only the ships still on their
	 * side stay in their fleets and the defences; if the attacker won a city it conquers it (a raider
	 * takes its loot and goes home), a nest it clears; if it lost, its fleet has to flee.
	 */
	public void immediatePostCombat() {
		if (combatInfo == null || combatInfo.immediatePostCombatDone) { return; }
		combatInfo.immediatePostCombatDone = true;
		CombatInfo ci = combatInfo;
		Combat c = ci.combat;
		Combat.Side att = c.sides.get(0), def = c.sides.get(1);
		FleetOwner attacker = ci.attacker(map), defender = ci.defender(map);
		boolean attackerWon = c.won(att);
		keepSurvivors(ci.attackingFleet, att, attacker);
		if (ci.defendingFleet != null) { keepSurvivors(ci.defendingFleet, def, map.owner(ci.defendingFleet)); }
		MapLocation loc = ci.defendingLoc;
		takeCaptured(att, ci.attackingFleet, attacker);
		if (defender != null && !captured(def, ci.defendingFleet).isEmpty()) {
			Fleet df = ci.defendingFleet != null ? ci.defendingFleet : loc == null ? null : map.getGarrison(loc);
			if (df == null && loc != null) {
				df = new Fleet(loc, map);
				defender.getFleets().add(df);
			}
			if (df != null) { takeCaptured(def, df, defender); }
		}
		if (loc != null) {
			ArrayList<Airship> left = def.getAllShips();
			for (Airship s : new ArrayList<Airship>(loc.getDefences())) {
				if (left.contains(s) && s.uselessReasonPostRepair() == null) {
					afterBattle(s);
				} else {
					loc.removeDefence(s);
					if (defender instanceof Empire) { ((Empire) defender).deaths += s.crew.size(); }
				}
			}
			loc.landscapeVersion++;
		}
		if (c.isRaid && attacker instanceof MonsterNest && loc instanceof City) {
			MonsterNest n = (MonsterNest) attacker;
			City city = (City) loc;
			n.money += c.lootAmount * 650;
			city.economicDamage += c.lootAmount;
			city.addMessage(null, c.lootAmount > 0 ? MapLocation.MessageType.RAID : MapLocation.MessageType.REPEL,
				Lang._t(c.lootAmount > 0 ? "x_raided_by_y" : "x_repels_y", city.getDisplayName(), n.getName()));
			if (ci.attackingFleet.size() > 0) { ci.attackingFleet.travelTo(n, map); }
		} else if (attackerWon && attacker instanceof Empire && loc instanceof City && defender instanceof Empire) {
			Empire e = (Empire) attacker;
			City city = (City) loc;
			((Empire) defender).cities.remove(city);
			map.clearPathCaches();
			city.takeoverNeeded = city.originalEmpire != e;
			city.takeoverMethod = null;
			city.takeoverAmount = 0;
			city.setConstructionTarget(null);
			e.cities.add(city);
			city.addMessage(null, MapLocation.MessageType.CONQUEST, Lang._t("x_conquers_y", e.name, city.name));
			if (ci.defendingFleet != null && ci.defendingFleet.size() > 0) { ci.defendingFleet.fleeDestinationNeeded = true; }
			ci.attackingFleet.location = city;
			city.layoutGarrison(ci.attackingFleet);
		} else if (attackerWon && attacker instanceof Empire && loc instanceof MonsterNest) {
			MonsterNest n = (MonsterNest) loc;
			if (n.type != null) {
				n.type.giveRewardTo((Empire) attacker, map);
				loc.addMessage(null, MapLocation.MessageType.CLEAR_NEST, Lang._t("x_defeats_" + n.type.name, attacker.getName()));
			}
			n.clear(map);
		} else if (!attackerWon && ci.attackingFleet.size() > 0) {
			ci.attackingFleet.stopAndAskForHelp(map);
			ci.attackingFleet.fleeDestinationNeeded = true;
			if (loc != null) { loc.addMessage(null, MapLocation.MessageType.REPEL, Lang._t("x_repels_y", loc.getDisplayName(), attacker.getName())); }
			if (attacker instanceof Empire && !((Empire) attacker).playerControlled) {
				StrategicAI.attackFailed((Empire) attacker, loc, ci.attackerAIValue, ci.defenderAIValue);
			}
		}
		if (loc == null && ci.attackingFleet.size() > 0) { ci.attackingFleet.stopAndAskForHelp(map); }
		removeIfEmpty(ci.attackingFleet);
		if (ci.defendingFleet != null) { removeIfEmpty(ci.defendingFleet); }
		for (Empire e : new ArrayList<Empire>(map.empires)) {
			if (e.cities.isEmpty()) { map.removeEmpire(e); }
		}
		map.cleanupMissingInterceptFleets("after battle");
		map.updateShipBonuses();
		collectNews();
	}

	/** Keeps in the fleet only the ships still on the side and of use (wrecks are lost), and counts the crews of the others as dead. */
	private void keepSurvivors(Fleet f, Combat.Side side, FleetOwner owner) {
		ArrayList<Airship> left = side.getAllShips();
		for (Airship s : f.getAllShips()) {
			if (!left.contains(s) || s.uselessReasonPostRepair() != null) {
				f.actives.remove(s);
				f.reserve.remove(s);
				if (owner instanceof Empire) { ((Empire) owner).deaths += s.crew.size(); }
			} else {
				afterBattle(s);
				s.captured = false;
				// Moving between reserve and fight is once a battle (CombatReserveButton); the next battle starts afresh.
				s.switchedReserve = false;
			}
		}
	}

	/**
	 * A ship that comes out of a battle keeps its damage but none of the battle: its destroyed modules are lost (so
	 * its module count differs from its design, which is when a city offers to repair it), its crew and boarders are
	 * gone (the next battle mans it afresh from its quarters), its orders dropped.
	 */
	static void afterBattle(Airship s) {
		s.crew.clear();
		s.boarders.clear();
		s.board = null;
		s.fireAt = null;
		s.tetherAt = null;
		for (Module m : new ArrayList<Module>(s.modules)) {
			if (m.hp <= 0) { s.removeModule(m); } else { m.repairPartially(); }
		}
		s.commandPoints = s.commandPointsRequired();
	}

	/** The ships a side has taken in the battle join its fleet, under its command from now on, unless they are wrecks. */
	private void takeCaptured(Combat.Side side, Fleet f, FleetOwner owner) {
		for (Airship s : captured(side, f)) {
			if (s.uselessReasonPostRepair() != null) { continue; }
			afterBattle(s);
			s.captured = false;
			s.networkID = owner.getNextShipID();
			s.setBaseBonuses(owner.bonuses());
			f.actives.add(s);
		}
	}

	/** The ships the side has taken that are not yet in f. */
	private static ArrayList<Airship> captured(Combat.Side side, Fleet f) {
		ArrayList<Airship> l = new ArrayList<Airship>();
		for (Airship s : side.getAllShips()) {
			if (s.captured && s.type.mobile && (f == null || !f.getAllShips().contains(s))) { l.add(s); }
		}
		return l;
	}

	private void removeIfEmpty(Fleet f) {
		FleetOwner o = map.owner(f);
		if (o != null && f.size() == 0) {
			o.getFleets().remove(f);
			f.broadcastDestroyed(map);
		}
	}

	/** Starts the chain of the saved state whose hashes the machines compare (from the end of world generation). */
	public void initStoredStateChain() {
		storedState = new SavedStateOutPipe();
		stateHash();
	}

	private int stateHash() {
		final JSONObject o = map.toJSON(storedState);
		storedState.registerWithoutVersion(new OutPipe.Writer() { public JSONObject write(String id) { return o; } }, "map");
		return storedState.compileAndGetHash();
	}

	public boolean isMultiplayer() {
		return channelPlayers != null;
	}

	/** The players missing from a frame's members have left: their empires go on under the AI, their speed votes are dropped. */
	public void membershipUpdate(JSONObject o) {
		JSONArray members = o.getJSONArray("members");
		for (int id : new TreeSet<Integer>(channelPlayers.keySet())) {
			boolean present = false;
			for (int i = 0; i < members.length(); i++) { present |= members.getInt(i) == id; }
			if (!present) {
				StrategicPlayerInfo spi = channelPlayers.remove(id);
				if (spi.empire != null) { spi.empire.playerControlled = false; }
				speedVoters.remove(id);
				updateSpeedVote();
			}
		}
	}

	/** Finds the player's empire once the world is made: the chosen slot, or in multiplayer this machine's player's. */
	public void setupPlayer() {
		if (channelPlayers == null) {
			player = playerIndex >= 0 && playerIndex < map.empires.size() ? map.empires.get(playerIndex) : null;
		} else {
			StrategicPlayerInfo spi = channelPlayers.get(g.playerID());
			player = spi == null ? null : spi.empire;
		}
	}

	/** A command about a ship, which it names by network id. */
	public JSONObject shipMsg(String type, Airship ship) {
		return Client.msg(type).put("ship", ship.networkID);
	}

	/** Lets the time that passed run, as fast as the speed says, until a battle comes. */
	public void tick(int ms, StrategicScreen ss) {
		for (Iterator<News> it = news.iterator(); it.hasNext();) {
			News n = it.next();
			n.age += ms * speed.mult / speed.div;
			if (n.age > NEWS_MS) { it.remove(); }
		}
		if (isMultiplayer()) {
			tickMultiplayer(ms, ss);
			return;
		}
		if (combatInfo != null || speed == Speed.STOP) { return; }
		accumulatedMs += ms * speed.mult;
		while (accumulatedMs >= TICK_MS * speed.div && combatInfo == null) {
			accumulatedMs -= TICK_MS * speed.div;
			step(TICK_MS);
		}
	}

	/**
	 * Multiplayer: every machine takes the server's frames in order, one per 64 ms (faster while behind): the commands
	 * in it, then the world's steps for 64 ms at the voted speed, or the battle's setup or 64 ms of the battle. A lost
	 * connection or a difference in the state goes to ResumeScreen.
	 */
	private void tickMultiplayer(int ms, StrategicScreen ss) {
		if (!g.isConnected()) {
			int oldID = g.playerID();
			if (g.completelyReconnectClient()) {
				g.s = new ResumeScreen(g, this, ss, g.s, oldID, true, 1, gameName);
			} else {
				g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
				g.showError(Lang._t("Connection_lost"));
			}
			return;
		}
		if (needResync) {
			needResync = false;
			g.s = new ResumeScreen(g, this, ss, g.s, g.playerID(), false, 0, gameName);
			return;
		}
		if (multiplayerCampaignCombatIntent != null && multiplayerCampaignCombatIntent.runInitProcess()) { return; }
		frameAccumulatedMs += ms * (frameQueueSize() > 2 ? 2 : 1);
		while (frameAccumulatedMs >= Combat.FRAME_MS && !frames.isEmpty() && !needResync) {
			// A battle that has just come waits for its setup (which StrategicScreen makes) before the next frame.
			if (combatInfo != null && multiplayerCampaignCombatSetupIntent == null && multiplayerCampaignCombatIntent == null) { return; }
			frameAccumulatedMs -= Combat.FRAME_MS;
			frame(frames.removeFirst(), ss);
		}
		frameAccumulatedMs = StrictMath.min(frameAccumulatedMs, Combat.FRAME_MS * 2);
	}

	private void frame(JSONObject f, StrategicScreen ss) {
		membershipUpdate(f);
		long frameNumber = f.getLong("frameNumber");
		JSONArray ms = f.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			String type = m.optString("type");
			if (type.equals("stateHash")) {
				if (m.getInt("pid") != g.playerID()) { theirHashes.put(m.getLong("frame"), m.getInt("hash")); }
			} else if (type.equals("needResync")) {
				needResyncSentOrReceived = true;
				needResync = true;
			} else if (EXECS.containsKey(type)) {
				execute(m);
			} else if (multiplayerCampaignCombatSetupIntent != null) {
				((MultiplayerCampaignCombatSetupIntent) multiplayerCampaignCombatSetupIntent).execCommand(m, frameNumber);
			} else if (multiplayerCampaignCombatIntent != null) {
				combatInfo.combat.receiveCommand(m);
			}
		}
		if (multiplayerCampaignCombatSetupIntent != null) {
			((MultiplayerCampaignCombatSetupIntent) multiplayerCampaignCombatSetupIntent).update(Combat.FRAME_MS);
		} else if (multiplayerCampaignCombatIntent != null) {
			Combat c = combatInfo.combat;
			UniScreen us = ss.combatUniScreen;
			for (int t = 0; t < Combat.FRAME_MS / CombatIntent.TICK_LENGTH * c.speed.mult; t++) {
				c.tick(CombatIntent.TICK_LENGTH, us == null ? null : us.mySide, c.timeOfDay.effect.lightning, c.speed.mult);
			}
			multiplayerCampaignCombatIntent.update();
		} else if (combatInfo == null) {
			accumulatedMs += Combat.FRAME_MS * speed.mult;
			while (accumulatedMs >= TICK_MS * speed.div && combatInfo == null) {
				accumulatedMs -= TICK_MS * speed.div;
				step(TICK_MS);
			}
		}
		if (storedState != null && combatInfo == null && frameNumber % HASH_FRAMES == 0) {
			int h = stateHash();
			myHashes.put(frameNumber, h);
			g.sendMessage(Client.msg("stateHash").put("pid", g.playerID()).put("frame", frameNumber).put("hash", h));
		}
		for (long fn : new ArrayList<Long>(theirHashes.keySet())) {
			if (myHashes.containsKey(fn) && !myHashes.get(fn).equals(theirHashes.get(fn))) { needResync = true; }
			if (myHashes.containsKey(fn) || fn < frameNumber - HASH_FRAMES * 2) { theirHashes.remove(fn); }
		}
		while (myHashes.size() > 4) { myHashes.pollFirstEntry(); }
	}

	/** One step of world time. */
	public void step(int ms) {
		collectNews();
		if (!map.empires.isEmpty()) {
			map.smartEmpireIndex = (map.smartEmpireIndex + 1) % map.empires.size();
		}
		for (Empire e : new ArrayList<Empire>(map.empires)) {
			if (!e.playerControlled && map.empires.contains(e) && !e.cities.isEmpty()) {
				StrategicAI.tick(this, map, e, map.empires.indexOf(e) == map.smartEmpireIndex ? ms * map.empires.size() : 0);
			}
		}
		map.tick(ms, isMultiplayer());
		for (Empire e : new ArrayList<Empire>(map.empires)) {
			map.resolveUncontestedSeaIntercepts(e);
		}
		map.quickResolveCombats(map.r);
		collectNews();
		combatInfo = map.getNextCombat(g, this);
	}

	/** Passes on to news what happened to the player this step, and forgets the empires' results. */
	void collectNews() {
		for (City c : map.cities()) { addNews(c.messages, c); }
		for (MonsterNest n : map.nests) {
			addNews(n.messages, n);
			if (n.showUpgradeStartDialog || n.showUpgradeNearingCompletionDialog || n.showUpgradeCompleteDialog) {
				n.showUpgradeStartDialog = n.showUpgradeNearingCompletionDialog = n.showUpgradeCompleteDialog = false;
			}
		}
		for (Empire e : map.empires) {
			if (e == player) {
				for (Empire.Message m : e.messages) { news.add(new News(m.text, m.loc)); }
				for (SpyActionResult sar : e.spyActionResults) { news.add(new News(sar.textFor(e), sar.city)); }
				e.messages.clear();
			}
			e.spyActionResults.clear();
		}
		if (map.merger != null) {
			news.add(new News(Lang._t("x_and_y_merge_into_z", map.merger.nameA, map.merger.nameB, map.merger.nameM), null));
			map.merger = null;
		}
	}

	private void addNews(ArrayList<MapLocation.Message> ms, MapLocation loc) {
		for (MapLocation.Message m : ms) {
			String t = m.textFor(player);
			if (t != null) { news.add(new News(t, loc)); }
		}
		ms.clear();
	}

	/** The save of the world in one JSON object (packed JSON). */
	public JSONObject toJSON() {
		return SavedStateOutPipe.toJSON(this);
	}

	public JSONObject toJSON(OutPipe op) {
		final JSONObject o = new JSONObject();
		o.put("version", VERSION);
		JSONArray mods = new JSONArray();
		for (Mod m : Mod.getEnabledMods()) { mods.put(new JSONObject().put("id", m.id)); }
		o.put("mods", mods);
		o.put("player", player == null ? -1 : player.id);
		o.put("playerIndex", playerIndex);
		if (gameName != null) { o.put("gameName", gameName); }
		o.put("showCompressedFleet", showCompressedFleet);
		JSONArray hs = new JSONArray();
		for (StrategicHelp.Type t : helpSeen) { hs.put(t.name()); }
		o.put("helpSeen", hs);
		o.put("map", map.toJSON(op));
		final CampaignWorld cw = this;
		op.register(new OutPipe.Writer() { public JSONObject write(String key) { return SavePreviewInfo.toJSONFixed(cw); } }, "previewFixed", 1);
		final JSONObject variable = SavePreviewInfo.toJSONVariable(this);
		op.registerWithoutVersion(new OutPipe.Writer() { public JSONObject write(String key) { return variable; } }, "previewVariable");
		return o;
	}

	/** In multiplayer time runs as fast as the slowest vote (one player stopping it stops it). */
	public void updateSpeedVote() {
		for (Speed s : Speed.values()) {
			if (speedVoters.containsValue(s)) {
				speed = s;
				return;
			}
		}
	}

	/** Runs one kind of campaign command. */
	public strictfp interface Exec {
		void run(JSONObject msg, WorldMap wm, CampaignWorld cw);
	}

	/** Something that happened to the player, for the map's news list; loc may be null. */
	public static strictfp class News {
		public final String text;
		public final MapLocation loc;
		public int age;

		public News(String text, MapLocation loc) {
			this.text = text;
			this.loc = loc;
		}
	}

	/** How fast campaign time runs: world ms per real ms is mult / div. */
	public strictfp enum Speed {
		STOP(0, 1, new Img("ui", 96, 512, 16, 16, false)),
		SLOW(1, 2, new Img("ui", 240, 512, 16, 16, false)),
		NORMAL(1, 1, new Img("ui", 112, 512, 16, 16, false)),
		FAST(2, 1, new Img("ui", 128, 512, 16, 16, false)),
		VERY_FAST(4, 1, new Img("ui", 144, 512, 16, 16, false));

		public final int mult;
		public final int div;
		public final Img icon;

		Speed(int mult, int div, Img icon) {
			this.mult = mult;
			this.div = div;
			this.icon = icon;
		}
	}
}

package com.braveno.airships;

import java.util.*;
import java.io.*;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.Utils;
import org.apache.commons.io.FileUtils;
import org.json.*;

/**
 * A running combat: two sides with their ships, reserves and troops, the ground (landFormations.get(0)) and floating
 * land formations, shots, and the visual particles, fragments, trails and blasts. tick steps it: it takes the commands
 * of the tick (queued by giveCommand, from the AIs, or from the recording being played), applies them, steers the
 * ships, runs crews and modules, physics, troops and shots, and ends the combat once a side has lost or nothing has
 * happened for a minute. The fight is deterministic: r is its only random source (its state goes into toJSON), and
 * the same start and commands give the same result. A recording keeps the state at its first tick and the commands
 * of every tick.
 * <p>
 * JSON: {version, time, timeOfDay, rState, nextShipID, landFormations: [..], landBlockTypes: [..], shots: [..],
 * sides: [{name, nameIsKey, arms, bonuses, usingAI, surrendered, fledInSetup, stats, moduleStats,
 * originalComposition: [ship IDs], ships: [ship + {combatShipID, combatState, crew, boarders}], reserve: [..],
 * troops: [..]}], msSinceInterestingCombatEvent, combatFinished, winner, ...}.
 */
public strictfp class Combat implements ShipList {
	public static final int DRAW_MS = 65000;
	/** Command points a ship regains per ms, per point of command of its running command modules. */
	public static final double COMMAND_REGEN = 1 / 3.0;
	public static final int WRECK_MS = 3000;
	public static final double INACCURACY_SCALE = 0.0003;
	/** Ms of combat (at normal speed) that one frame of the multiplayer server covers: Server.SERVER_TICK. */
	public static final int FRAME_MS = Server.SERVER_TICK;

	public CombatBackgroundFlavor backgroundFlavor;
	public ArrayList<Blast> blasts = new ArrayList<>();
	public BodyPathing bodyPathing = new BodyPathing();
	public CampaignWorld campaignWorld;
	public ArrayList<GenericChatMsg> chatMessages = new ArrayList<>();
	public boolean combatFinished;
	public String combatID;
	public String combatName;
	public int conquestID;
	public boolean desyncConfirmed;
	public ArrayList<ExceptionalCombatEvent> exceptionalCombatEvents = new ArrayList<>();
	public ArrayList<Fragment> fragments = new ArrayList<>();
	public boolean hasInaccuracyMult = true;
	public HashMap<Integer,PlayerInfo> idToPlayer = new HashMap<>();
	public boolean instantCommandRegeneration;
	public boolean isRaid;
	public ArrayList<LandFormation> landFormations = new ArrayList<>();
	public int lootAmount;
	public int maxLootAmount;
	public Client mpClient;
	public Server mpServer;
	public int msSinceInterestingCombatEvent;
	public int msSinceShotFired;
	public ArrayList<Particle> particles = new ArrayList<>();
	public Physics physics;
	public Recording playback;
	public int playbackIndex;
	public HashMap<Integer,Combat.Side> playerToSide = new HashMap<>();
	public int pointsLimit;
	public Random r = new CombatRandom(0);
	public Recording recording = new Recording();
	public boolean resetMoveTos = true;
	public ArrayList<Shot> shots = new ArrayList<>();
	public HashMap<Combat.Side,Integer> sideToPlayer = new HashMap<>();
	public ArrayList<Combat.Side> sides = new ArrayList<>();
	public boolean slowMotion;
	public ArrayList<SoundEffect.Sound> sounds = new ArrayList<>();
	public CombatSpeed speed = CombatSpeed.NORMAL;
	public HashMap<Integer,CombatSpeed> speedVoters;
	public int startCountdown;
	public long startFrameNumber;
	public int time;
	public TimeOfDay timeOfDay;
	public ArrayList<Trail> trails = new ArrayList<>();
	public boolean usedCheatCommand;

	public final AirshipGame g;
	/** The side that won (-1: a draw) once the combat is finished. */
	private int winner = -1;
	private long nextShipID = 1;
	private final ArrayList<JSONObject> pendingCommands = new ArrayList<>();
	// Multiplayer lockstep: the frames of the server not yet applied, the combat time at which the next is due, ticks
	// spent waiting for it, whether the AIs are giving their commands (those are taken locally: every machine's AIs
	// give the same), and the hashes of the state each second of this machine and the others.
	private final LinkedList<JSONObject> frames = new LinkedList<>();
	private int nextFrameTime;
	private int stalledTicks;
	private boolean aiTicking;
	private final TreeMap<Integer, Integer> myHashes = new TreeMap<>(), theirHashes = new TreeMap<>();
	/** What the combat keeps about each ship besides the ship itself; looked up, never iterated. */
	private final HashMap<Airship, ShipState> states = new HashMap<>();
	private final HashMap<String, Integer> loopsPlayed = new HashMap<>();

	/** A new combat at time of day tod, with two empty sides and no land yet. */
	public Combat(AirshipGame g, TimeOfDay tod) {
		this(g, tod, new Random(), null);
	}

	/** A new combat whose random source is seeded from r, for a campaign world (or null). */
	public Combat(AirshipGame g, TimeOfDay tod, Random r, CampaignWorld cw) {
		this.g = g;
		this.timeOfDay = tod;
		this.campaignWorld = cw;
		setRandomSeed(r.nextLong());
		Side a = new Side(), b = new Side();
		a.combat = b.combat = this;
		a.setName("Side_1", true);
		b.setName("Side_2", true);
		a.arms = g != null ? g.getBestCOA() : CoatOfArms.getConsistentAndSafe();
		b.arms = CoatOfArms.getRandom(new Random(r.nextLong()), Loadable.ofName(HeraldicStyle.class, "player"));
		sides.add(a);
		sides.add(b);
	}

	/** Reads what toJSON writes; the ships keep their orders (a caller that wants them stopped sets resetMoveTos). */
	public Combat(AirshipGame g, JSONObject o) {
		this.g = g;
		resetMoveTos = false;
		timeOfDay = TimeOfDay.ofName(o.optString("timeOfDay", "DAY"));
		time = o.optInt("time", 0);
		((CombatRandom) r).state = o.optLong("rState", 0);
		nextShipID = o.optLong("nextShipID", 1);
		msSinceInterestingCombatEvent = o.optInt("msSinceInterestingCombatEvent", 0);
		combatFinished = o.optBoolean("combatFinished", false);
		winner = o.optInt("winner", -1);
		instantCommandRegeneration = o.optBoolean("instantCommandRegeneration", false);
		hasInaccuracyMult = o.optBoolean("hasInaccuracyMult", true);
		usedCheatCommand = o.optBoolean("usedCheatCommand", false);
		isRaid = o.optBoolean("isRaid", false);
		lootAmount = o.optInt("lootAmount", 0);
		maxLootAmount = o.optInt("maxLootAmount", 0);
		pointsLimit = o.optInt("pointsLimit", 0);
		conquestID = o.optInt("conquestID", 0);
		combatID = o.optString("combatID", null);
		combatName = o.optString("combatName", null);
		if (o.has("backgroundFlavor")) { backgroundFlavor = Loadable.ofName(CombatBackgroundFlavor.class, o.getString("backgroundFlavor")); }
		@SuppressWarnings("unchecked")
		HashMap<Integer, LandBlockType>[] mapping = new HashMap[] { LandBlockType.getMapping(o) };
		JSONArray la = o.optJSONArray("landFormations");
		for (int i = 0; la != null && i < la.length(); i++) {
			landFormations.add(new LandFormation(la.getJSONObject(i), mapping));
		}
		JSONArray sa = o.getJSONArray("sides");
		for (int i = 0; i < sa.length(); i++) {
			sides.add(new Side(sa.getJSONObject(i), this));
		}
		for (int i = 0; i < sa.length(); i++) {
			sides.get(i).finish(sa.getJSONObject(i), this);
		}
		JSONArray sh = o.optJSONArray("shots");
		for (int i = 0; sh != null && i < sh.length(); i++) {
			shots.add(new Shot(sh.getJSONObject(i), this));
		}
	}

	public JSONObject toJSON() {
		JSONObject o = new JSONObject()
			.put("version", 1)
			.put("time", time)
			.put("timeOfDay", timeOfDay.name)
			.put("rState", ((CombatRandom) r).state)
			.put("msSinceInterestingCombatEvent", msSinceInterestingCombatEvent)
			.put("combatFinished", combatFinished)
			.put("winner", winner)
			.put("instantCommandRegeneration", instantCommandRegeneration)
			.put("hasInaccuracyMult", hasInaccuracyMult)
			.put("usedCheatCommand", usedCheatCommand)
			.put("isRaid", isRaid)
			.put("lootAmount", lootAmount)
			.put("maxLootAmount", maxLootAmount)
			.put("pointsLimit", pointsLimit)
			.put("conquestID", conquestID);
		if (combatID != null) { o.put("combatID", combatID); }
		if (combatName != null) { o.put("combatName", combatName); }
		if (backgroundFlavor != null) { o.put("backgroundFlavor", backgroundFlavor.name); }
		for (Airship s : allShips()) { getShipID(s); }
		o.put("nextShipID", nextShipID);
		LandBlockType.writeMapping(o);
		JSONArray la = new JSONArray();
		for (LandFormation lf : landFormations) { la.put(lf.toJSON()); }
		o.put("landFormations", la);
		JSONArray sa = new JSONArray();
		for (Side s : sides) { sa.put(s.toJSON(this)); }
		o.put("sides", sa);
		JSONArray sh = new JSONArray();
		for (Shot s : shots) { sh.put(s.toJSON(this)); }
		o.put("shots", sh);
		return o;
	}

	/** An independent copy, through its JSON. */
	public Combat clone(AirshipGame g) {
		Combat c = new Combat(g, new JSONObject(toJSON().toString()));
		c.backgroundFlavor = backgroundFlavor;
		c.campaignWorld = campaignWorld;
		return c;
	}

	public void setRandomSeed(long l) {
		r.setSeed(l);
	}

	// ---------------------------------------------------------------------------------------------
	// Ships and sides
	// ---------------------------------------------------------------------------------------------

	/** Every ship of the sides and their reserves, side by side. */
	public ArrayList<Airship> allShips() {
		ArrayList<Airship> l = new ArrayList<>();
		for (Side s : sides) { l.addAll(s.getAllShips()); }
		return l;
	}

	@Override
	public int size() {
		int n = 0;
		for (Side s : sides) { n += s.ships.size(); }
		return n;
	}

	@Override
	public Airship get(int i) {
		for (Side s : sides) {
			if (i < s.ships.size()) { return s.ships.get(i); }
			i -= s.ships.size();
		}
		throw new IndexOutOfBoundsException();
	}

	public Combat.Side sideOf(Airship ship) {
		for (Side s : sides) {
			if (s.ships.contains(ship) || s.reserve.contains(ship)) { return s; }
		}
		return null;
	}

	public Combat.Side otherSide(Combat.Side side) {
		return sides.get(sides.indexOf(side) == 0 ? 1 : 0);
	}

	/** The ID by which commands and saved states name a ship; given to a ship the first time it is asked for. */
	public long getShipID(Airship ship) {
		ShipState st = state(ship);
		if (st.id == 0) { st.id = nextShipID++; }
		return st.id;
	}

	Airship shipByID(long id) {
		for (Airship s : allShips()) {
			if (state(s).id == id) { return s; }
		}
		return null;
	}

	/** The ship with the given network ID. */
	public Airship getShip(String networkID) {
		for (Side s : sides) {
			Airship a = s.getShip(networkID);
			if (a != null) { return a; }
		}
		return null;
	}

	private ShipState state(Airship s) {
		ShipState st = states.get(s);
		if (st == null) {
			st = new ShipState();
			states.put(s, st);
		}
		return st;
	}

	/** A body in saved states: a ship by ID or a land formation by index. */
	JSONArray bodyRef(Body b) {
		return b instanceof Airship ? new JSONArray().put("ship").put(getShipID((Airship) b)) : new JSONArray().put("lf").put(landFormations.indexOf(b));
	}

	Body bodyOfRef(JSONArray a) {
		return a.getString(0).equals("ship") ? shipByID(a.getLong(1)) : landFormations.get(a.getInt(1));
	}

	/** Restores every ship to its design, fully supplied. */
	public void repairAllShips() {
		for (Airship s : allShips()) { s.repair(); }
	}

	/** Readies every ship for a fight, keeping its damage; ships of side 0 (repair0) or side 1 (repair1) are repaired fully. */
	public void partiallyRepairAllShips(boolean repair0, boolean repair1) {
		for (int i = 0; i < sides.size(); i++) {
			for (Airship s : sides.get(i).getAllShips()) {
				if (i == 0 ? repair0 : repair1) {
					s.repair();
				} else {
					for (Module m : s.modules) { m.repairPartially(); }
					s.fireAt = null;
					s.board = null;
					s.tetherAt = null;
					s.commandPoints = s.commandPointsRequired();
				}
			}
		}
	}

	/** Puts wheels, feet, tentacles and gun barrels where the ships now stand. */
	public void initWheelsLegsTentaclesAndBarrels() {
		for (Airship s : allShips()) { initWheelsLegsTentaclesAndBarrels(s); }
	}

	/** Puts s's wheels, feet, tentacles and gun barrels where it now stands. */
	private void initWheelsLegsTentaclesAndBarrels(Airship s) {
		LandFormation ground = landFormations.isEmpty() ? null : landFormations.get(0);
		ArrayList<LandFormation> floaters = landFormations.isEmpty() ? new ArrayList<LandFormation>() : new ArrayList<>(landFormations.subList(1, landFormations.size()));
		s.initWheelsLegsAndTentacles(ground, floaters, this);
		s.resetWeaponBarrels();
	}

	/** Whether some crew of the ship could leave it for another body of its side or the land. */
	public boolean canAbandonShip(Airship ship) {
		if (ship.captured || physics == null) { return false; }
		for (Crewman cm : ship.crew) {
			if (cm.active() && abandonTarget(ship, cm) != null) { return true; }
		}
		return false;
	}

	/** The nearest body a crew member can reach from its ship: a ship of its side, else land. */
	private GridBody abandonTarget(Airship ship, Crewman cm) {
		Side side = sideOf(ship);
		for (Body b : physics.bodies) {
			if (b != ship && b instanceof Airship && side != null && side.ships.contains(b) && cm.nextBody(ship, (GridBody) b, this) != null) { return (GridBody) b; }
		}
		for (LandFormation lf : landFormations) {
			if (cm.nextBody(ship, lf, this) != null) { return lf; }
		}
		return null;
	}

	public boolean connectionLost() {
		return mpClient != null && mpClient.isDisconnected();
	}

	/** The combat has waited a quarter of a second or more for the next frame of the server. */
	public boolean waitingForNetworkMessages() {
		return stalledTicks > 15;
	}

	/** Frames of the server received and not yet applied (a combat that falls behind runs faster to catch up). */
	public int framesWaiting() {
		JSONObject m;
		while (mpClient != null && (m = mpClient.poll()) != null) {
			if (m.optString("type").equals("frame")) { frames.add(m); }
		}
		return frames.size();
	}

	/**
	 * In multiplayer, the frame of the server due at this time: its commands join this tick's, its chat goes to
	 * chatMessages, and the others' hashes of the state are compared with this machine's (a difference is a desync).
	 * False while it has not come.
	 */
	private boolean takeFrame() {
		if (time < nextFrameTime) { return true; }
		if (framesWaiting() == 0) { return false; }
		JSONObject f = frames.removeFirst();
		JSONArray ms = f.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			String type = m.optString("type");
			if (type.equals("chat")) {
				PlayerInfo pi = idToPlayer.get(m.optInt("id"));
				chatMessages.add(new ChatMsg(pi != null ? pi : new PlayerInfo(m.optInt("id"), "?"), m.optString("text"), new org.joda.time.DateTime()));
			} else if (type.equals("syncHash")) {
				if (m.getInt("pid") != mpClient.id) { theirHashes.put(m.getInt("time"), m.getInt("hash")); }
			} else if (!type.equals("ping")) {
				pendingCommands.add(m);
			}
		}
		for (Integer t : new ArrayList<>(theirHashes.keySet())) {
			if (myHashes.containsKey(t)) {
				desyncConfirmed |= !myHashes.get(t).equals(theirHashes.get(t));
			}
			if (myHashes.containsKey(t) || !myHashes.isEmpty() && t < myHashes.firstKey()) { theirHashes.remove(t); }
		}
		nextFrameTime = -1;
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// Stats
	// ---------------------------------------------------------------------------------------------

	public void incStat(Airship ship, String s) {
		changeStat(ship, s, 1);
	}

	public void changeStat(Airship ship, String s, int i) {
		Side side = sideOf(ship);
		if (side != null) { side.changeStat(s, i); }
	}

	public void incModuleStat(Airship ship, ModuleType mt, String s) {
		changeModuleStat(ship, mt, s, 1);
	}

	public void changeModuleStat(Airship ship, ModuleType mt, String s, int i) {
		Side side = sideOf(ship);
		if (side == null) { return; }
		TreeMap<String, Integer> m = side.moduleStats.get(mt.name);
		if (m == null) {
			m = new TreeMap<>();
			side.moduleStats.put(mt.name, m);
		}
		Integer v = m.get(s);
		m.put(s, (v == null ? 0 : v) + i);
	}

	/** Counts a hit of a shot from shooter's weapon mt that did dmg, moduleDmg of it to a module. */
	void countHit(Airship shooter, ModuleType mt, int dmg, int moduleDmg) {
		msSinceInterestingCombatEvent = 0;
		shooter.incStat("hits");
		shooter.changeStat("dmg", dmg);
		shooter.changeStat("moduleDmg", moduleDmg);
		incStat(shooter, "hits");
		changeStat(shooter, "dmg", dmg);
		changeStat(shooter, "moduleDmg", moduleDmg);
		incModuleStat(shooter, mt, "hits");
		changeModuleStat(shooter, mt, "dmg", dmg);
		changeModuleStat(shooter, mt, "moduleDmg", moduleDmg);
	}

	/**
	 * Scales the weapons' inaccuracy (a number per weapon type) to the spread of their shots, in pixels per pixel
	 * of distance and tile: shots scatter by distance * inaccuracy * 16 * this. A combat without it (the tutorials)
	 * shoots true.
	 */
	public double getInaccuracyMultiplier() {
		return hasInaccuracyMult ? INACCURACY_SCALE : 0;
	}

	// ---------------------------------------------------------------------------------------------
	// Damage, sound
	// ---------------------------------------------------------------------------------------------

	/**
	 * Blast dmg around x, y within radius: every ship not of side exclude takes it (falling off with distance), and
	 * so do the troops and boarders there; source (a ship that exploded, or the shooter) counts what it dealt.
	 */
	public void doSplashDmg(double x, double y, int dmg, int radius, Shot shot, Airship source, Combat.Side sourceSide, Combat.Side exclude) {
		if (dmg <= 0) { return; }
		msSinceInterestingCombatEvent = 0;
		for (Side s : sides) {
			if (s == exclude) { continue; }
			for (int i = 0; i < s.ships.size(); i++) {
				Airship a = s.ships.get(i);
				if (!Rect2D.intersects(x - radius - 16, y - radius - 16, radius * 2 + 32, radius * 2 + 32, a.getX(), a.getY(), a.getBBWidth(), a.getBBHeight())) { continue; }
				a.splashHit(shot, x, y, dmg, radius, false, this, false);
				for (Crewman cm : a.crew) { splashCrew(cm, x, y, dmg, radius); }
				for (Crewman cm : a.boarders) { splashCrew(cm, x, y, dmg, radius); }
			}
			for (Crewman cm : s.troops) { splashCrew(cm, x, y, dmg, radius); }
		}
	}

	private void splashCrew(Crewman cm, double x, double y, int dmg, int radius) {
		double cx = cm.getX() + Crewman.W / 2.0 - x, cy = cm.getY() + Crewman.H / 2.0 - y;
		double d = StrictMath.sqrt(cx * cx + cy * cy);
		if (d <= radius + 8) { cm.hurt((int) (dmg * (1 - d / (radius + 16))), "crewKilledByShot", this, false); }
	}

	/** Queues a sound effect at x, y for the screen to play. */
	public void play(SoundEffect soundEffect, double x, double y, double xSpeed, double ySpeed, boolean onViewingSide) {
		if (soundEffect != null) { soundEffect.emit(sounds, x, y, 1, 0, xSpeed, ySpeed, onViewingSide, 1); }
	}

	/** Keeps a looping sound going under key: played again every two seconds while called each tick. */
	public void loop(String key, SoundEffect soundEffect, double x, double y, double xSpeed, double ySpeed, boolean onViewingSide) {
		Integer last = loopsPlayed.get(key);
		if (last == null || time - last >= 2000 || time < last) {
			loopsPlayed.put(key, time);
			play(soundEffect, x, y, xSpeed, ySpeed, onViewingSide);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Commands
	// ---------------------------------------------------------------------------------------------

	/**
	 * Queues a command (Client.msg(type) with its arguments) for the next tick; in multiplayer a player's command
	 * goes to the server, and every machine applies it with the frame that brings it back.
	 */
	public void giveCommand(JSONObject o) {
		if (mpClient != null && playback == null && !aiTicking) {
			mpClient.sendMessageRaw(o);
		} else if (campaignWorld != null && campaignWorld.isMultiplayer() && playback == null && !aiTicking) {
			// A battle of a multiplayer campaign: its world takes the frames and hands the commands on (receiveCommand).
			campaignWorld.giveCommand(o);
		} else if (!o.optBoolean("isReserveSwitch", true)) {
			// A ship put into or out of reserve in a battle's setup (CombatReserveButton), where nothing ticks: at once.
			applyCommand(o);
		} else {
			pendingCommands.add(o);
		}
	}

	/** A command of a frame of the multiplayer campaign's server, for the next tick. */
	public void receiveCommand(JSONObject o) {
		pendingCommands.add(o);
	}

	/** Carries out a command; commands to a ship need it ready for command and use up its command points. */
	void applyCommand(JSONObject o) {
		String type = o.optString("type", "");
		switch (type) {
			case "surrender": sides.get(o.getInt("side")).surrendered = true; return;
			case "setCombatSpeed":
				if (speedVoters == null) { speedVoters = new HashMap<>(); }
				speedVoters.put(o.getInt("voterID"), CombatSpeed.valueOf(o.getString("speed")));
				CombatSpeed slowest = null;
				for (CombatSpeed cs : CombatSpeed.values()) {
					if (slowest == null && speedVoters.containsValue(cs)) { slowest = cs; }
				}
				speed = slowest;
				return;
			case "reserveShip": {
				Side side = sides.get(o.getInt("side"));
				Airship a = side.getShip(o.getString("ship"));
				if (a == null) { return; }
				if (side.ships.remove(a)) {
					side.reserve.add(a);
				} else if (side.reserve.remove(a)) {
					side.ships.add(a);
				}
				a.switchedReserve |= o.optBoolean("isReserveSwitch", true);
				return;
			}
			case "placeShip": {
				// A reserve ship brought into the fight where its player placed it (ReservePanel, PlaceShipTool).
				Side side = sides.get(o.getInt("side"));
				Airship a = side.getShip(o.getString("ship"));
				if (a == null || a.switchedReserve || !side.reserve.remove(a)) { return; }
				side.ships.add(a);
				a.setX(o.getDouble("x"));
				a.setY(o.getDouble("y"));
				a.setFlipped(o.getBoolean("flipped"), this);
				a.flipTo = a.flipped;
				a.moveTo = new Pt(a.getX(), a.getY());
				a.switchedReserve = true;
				initWheelsLegsTentaclesAndBarrels(a);
				return;
			}
			case "moveTroops": {
				Side side = sides.get(o.getInt("side"));
				Body from = o.has("sourceLF") ? landFormations.get(o.getInt("sourceLF")) : shipByID(o.getLong("sourceShip"));
				GridBody to = o.has("targetShip") ? shipByID(o.getLong("targetShip")) : landFormations.get(o.getInt("targetLF"));
				for (Crewman t : side.troops) {
					if (t.attachedTo == from && t.alive()) { t.target = to; }
				}
				return;
			}
			case "destroy": {
				Airship a = shipByID(o.getLong("id"));
				if (a == null) { return; }
				usedCheatCommand = true;
				for (Module m : a.modules) { m.hp = StrictMath.min(m.hp, 0); }
				return;
			}
			default: break;
		}
		if (!o.has("id")) { return; }
		Airship s = shipByID(o.getLong("id"));
		if (s == null || sideOf(s) == null || !s.readyForCommand()) { return; }
		ShipState st = state(s);
		switch (type) {
			case "moveTo":
			case "ram":
				s.moveTo = new Pt(o.getDouble("x"), o.getDouble("y"));
				s.flipTo = o.optBoolean("flipTo", s.flipped);
				st.moveMode = Airship.MoveMode.valueOf(o.optString("moveMode", "DEFAULT"));
				st.ramming = type.equals("ram");
				s.grounding = false;
				s.sitting = false;
				break;
			case "fireAt": s.fireAt = shipByID(o.getLong("target")); break;
			case "tetherAt": s.tetherAt = shipByID(o.getLong("target")); break;
			case "cutOwnTethers": for (Module m : s.modules) { m.tether = null; } break;
			case "focusOnShooting":
			case "focusOnRepair":
			case "focusOnFirefighting":
			case "focusOnMoving":
				s.focusOnShooting = type.equals("focusOnShooting");
				s.focusOnRepair = type.equals("focusOnRepair");
				s.focusOnFirefighting = type.equals("focusOnFirefighting");
				s.focusOnMoving = type.equals("focusOnMoving");
				break;
			case "fireMode": s.fireMode = FireMode.valueOf(o.getString("value")); break;
			case "aircraftMode": s.aircraftMode = AircraftBehaviourMode.valueOf(o.getString("value")); break;
			case "releaseOneUse":
				String what = o.getString("what");
				if (what.equals("weapons")) { s.releaseOneUseWeapons = true; }
				if (what.equals("lift")) { s.releaseOneUseLift = true; }
				if (what.equals("propulsion")) { s.releaseOneUsePropulsion = true; }
				break;
			case "ground": if (!s.type.onGround) { s.grounding = true; } break;
			case "abandon":
				for (Crewman cm : new ArrayList<>(s.crew)) {
					GridBody t = cm.active() ? abandonTarget(s, cm) : null;
					if (t != null) { cm.leaveShip(t, this); }
				}
				break;
			case "board": {
				Airship t = shipByID(o.getLong("target"));
				if (t == null || sideOf(t) == null) { return; }
				boolean transfer = sideOf(t) == sideOf(s);
				s.board = transfer ? null : t;
				for (Crewman cm : new ArrayList<>(s.crew)) {
					if (cm.active() && (transfer || cm.type.canBoard)) { cm.leaveShip(t, this); }
				}
				break;
			}
			default: return;
		}
		s.commandPoints = instantCommandRegeneration ? s.commandPointsRequired() : 0;
	}

	// ---------------------------------------------------------------------------------------------
	// The tick
	// ---------------------------------------------------------------------------------------------

	/**
	 * Steps the combat by ms. viewingSide is the side of the player watching (sounds of its side may be louder),
	 * lightning makes the sky flash now and then, speedMult is how many ticks the screen runs per frame.
	 */
	public void tick(int ms, Combat.Side viewingSide, boolean lightning, int speedMult) {
		step(ms, viewingSide, lightning, speedMult);
		// Lockstep: a combat that has fallen behind the server's frames runs at double pace until it has caught up.
		if (mpClient != null && playback == null && framesWaiting() > 2) { step(ms, viewingSide, lightning, speedMult); }
	}

	private void step(int ms, Combat.Side viewingSide, boolean lightning, int speedMult) {
		if (mpClient != null && playback == null && !takeFrame()) {
			stalledTicks++;
			return;
		}
		stalledTicks = 0;
		exceptionalCombatEvents.clear();
		for (Airship s : allShips()) { getShipID(s); }
		boolean startRecording = recording != null && playback == null && recording.initialCombat == null;
		if (resetMoveTos) {
			for (Airship s : allShips()) {
				s.moveTo = new Pt(s.getX(), s.getY());
				s.flipTo = s.flipped;
			}
			resetMoveTos = false;
		}
		spawnCrews();
		if (startRecording) {
			for (Side s : sides) {
				if (s.originalComposition.isEmpty()) { s.originalComposition.addAll(s.getAllShips()); }
				for (String k : new String[] { "ammo", "coal", "water", "repair" }) {
					int n = 0;
					for (Airship a : s.getAllShips()) { n += a.getStat(k); }
					s.stats.put(k, n);
				}
			}
			recording.initialCombat = toJSON();
			recording.header.extractSideInfo(this);
		}
		JSONArray cmds;
		if (playback != null) {
			cmds = new JSONArray();
			if (playbackIndex < playback.tickCommands.size()) {
				Utils.Pair<Long, JSONArray> p = playback.tickCommands.get(playbackIndex);
				cmds = p.b;
				if (p.a != null && p.a > 0) { ms = (int) (long) p.a; }
			}
			playbackIndex++;
		} else {
			aiTicking = true;
			for (Airship s : allShips()) {
				if (s.ai != null && sideOf(s).ships.contains(s)) { s.ai.tick(ms); }
			}
			aiTicking = false;
			cmds = new JSONArray(pendingCommands);
			pendingCommands.clear();
			if (recording != null) {
				recording.tickCommands.add(new Utils.Pair<Long, JSONArray>((long) ms, cmds));
				recording.header.numTicks++;
				recording.usedFractionalSpeed |= ms != 16;
			}
		}
		for (int i = 0; i < cmds.length(); i++) { applyCommand(cmds.getJSONObject(i)); }
		if (nextFrameTime < 0) { nextFrameTime = time + FRAME_MS * StrictMath.max(1, speed.mult); }
		simulate(ms, viewingSide);
		visuals(ms, lightning, speedMult);
		if (recording != null && playback == null && time / 1000 != (time - ms) / 1000) {
			recording.tickHashes.put(time, cheapHash());
		}
		if (mpClient != null && playback == null && time / 1000 != (time - ms) / 1000) {
			int h = cheapHash();
			myHashes.put(time, h);
			if (myHashes.size() > 60) { myHashes.pollFirstEntry(); }
			mpClient.sendMessageRaw(Client.msg("syncHash").put("pid", mpClient.id).put("time", time).put("hash", h));
		}
	}

	/** Ships that have no crew yet get the crew their quarters hold; each takes its post at once. */
	private void spawnCrews() {
		CrewType plain = Loadable.all(CrewType.class).get(0);
		for (Side side : sides) {
			for (Airship s : side.ships) {
				ShipState st = state(s);
				if (st.crewSpawned) { continue; }
				st.crewSpawned = true;
				for (Module m : s.modules) {
					CrewType ct = m.type.getQuartersType(s.currentBonuses);
					ArrayList<Tile> ts = new ArrayList<>();
					for (Tile t : s.tiles) {
						if (t.module == m && t.canOccupy) { ts.add(t); }
					}
					for (int i = 0; i < m.type.getQuarters(s.currentBonuses) && !ts.isEmpty() && m.hp > 0; i++) {
						Crewman cm = new Crewman(ct == null ? plain : ct, side);
						cm.enter(s, ts.get(i % ts.size()));
						s.crew.add(cm);
					}
				}
				Crewman.assignJobs(s);
				for (Crewman cm : s.crew) {
					if (cm.job != null) {
						for (Tile t : s.tiles) {
							if (t.module == cm.job.module() && t.canOccupy) {
								cm.currentTile = t;
								break;
							}
						}
					}
				}
			}
		}
	}

	/** The physics bodies: land, ships, then the wheels and feet of the ships. */
	private void rebuildBodies() {
		if (physics == null) {
			physics = new Physics();
			physics.gravity = 0.001;
		}
		physics.bodies.clear();
		physics.bodies.addAll(landFormations);
		ArrayList<Airship> ships = new ArrayList<>();
		for (Side s : sides) { ships.addAll(s.ships); }
		physics.bodies.addAll(ships);
		for (Airship s : ships) {
			for (Module m : s.modules) {
				for (Wheel w : m.wheels) { physics.bodies.add(w.body); }
			}
		}
		for (Airship s : ships) {
			for (Module m : s.modules) {
				for (Leg l : m.legs) { physics.bodies.add(l.foot); }
			}
		}
	}

	private void simulate(int ms, Combat.Side viewingSide) {
		time += ms;
		if (!combatFinished) { msSinceInterestingCombatEvent += ms; }
		rebuildBodies();
		for (Side side : sides) {
			boolean onViewingSide = side == viewingSide;
			for (Airship s : new ArrayList<>(side.ships)) {
				shipTick(s, ms, onViewingSide);
			}
		}
		for (int i = landFormations.size() - 1; i >= 0; i--) {
			LandFormation lf = landFormations.get(i);
			if (lf.tick(ms, this) && i > 0) {
				landFormations.remove(i);
				continue;
			}
			ArrayList<LandFormation> parts = lf.splitIntoChunksIfNeeded();
			if (parts != null) { landFormations.addAll(parts); }
		}
		physics.tick(ms, this);
		TroopPhysics.tick(ms, this, viewingSide);
		for (Side side : sides) {
			for (int i = 0; i < side.troops.size(); i++) {
				if (side.troops.get(i).troopTick(ms, this)) { i--; }
			}
		}
		for (int i = 0; i < shots.size(); i++) {
			Shot s = shots.get(i);
			if (s.tick(ms, this, sideOf(s.shooter) == viewingSide)) {
				shots.remove(i);
				i--;
			}
		}
		captureAndWrecks(ms);
		if (!combatFinished) {
			boolean lost0 = sides.get(0).lost(), lost1 = sides.get(1).lost();
			if (lost0 || lost1 || msSinceInterestingCombatEvent >= DRAW_MS) {
				combatFinished = true;
				winner = lost0 == lost1 ? -1 : lost0 ? 1 : 0;
				msSinceInterestingCombatEvent = 0;
			}
		}
	}

	/** One tick of a ship: commands, steering, its crews and boarders, its modules. */
	private void shipTick(Airship s, int ms, boolean onViewingSide) {
		ShipState st = state(s);
		s.msSinceOnGround += ms;
		s.hasHadSpringFriction = false;
		if (s.generatesCommandPoints()) {
			int cmd = 0;
			for (Module m : s.modules) {
				if (m.running()) { cmd += m.type.getCommand(s.currentBonuses); }
			}
			s.commandPoints = instantCommandRegeneration ? s.commandPointsRequired()
				: StrictMath.min(s.commandPointsRequired(), s.commandPoints + (int) StrictMath.ceil(ms * cmd * COMMAND_REGEN));
		}
		s.precalcAIValues(this);
		steer(s, st, ms);
		if ((st.assignMs += ms) >= 500) {
			st.assignMs -= 500;
			Crewman.assignJobs(s);
		}
		for (Module m : s.modules) {
			if (m.hp <= 0 && m.lowestHP > 0) {
				for (Crewman cm : s.crew) {
					if (cm.currentTile.module == m) { cm.hurt(cm.hp, "crewKilledByModuleDestruction", this, onViewingSide); }
				}
				for (Crewman cm : s.boarders) {
					if (cm.currentTile.module == m) { cm.hurt(cm.hp, "crewKilledByModuleDestruction", this, onViewingSide); }
				}
			}
		}
		for (int i = 0; i < s.crew.size(); i++) { s.crew.get(i).shipTick(ms, this, onViewingSide); }
		for (int i = 0; i < s.boarders.size(); i++) { s.boarders.get(i).shipTick(ms, this, onViewingSide); }
		for (int i = 0; i < s.modules.size(); i++) { s.modules.get(i).tick(ms, this, onViewingSide); }
		s.updateWeight();
	}

	/**
	 * Moves the ship towards moveTo: the lift of its running suspendium holds it at the height wanted (never above
	 * what the lift can carry), its running engines push it along, and it turns round as its move mode says. A ship
	 * out of command holds its height and drifts; a grounding ship sinks until it rests on something.
	 */
	/** Linear damping (per ms) of airships' horizontal speed, see steer. */
	public static final double DRIFT_DAMPING = 0.0005;

	private void steer(Airship s, ShipState st, int ms) {
		if (s.isImmobile()) { return; }
		boolean commanded = !s.captured && !s.isPermanentlyNotUnderCommand();
		double mass = s.getMass(), g = physics.gravity;
		if (!s.type.onGround) {
			int lift = 0;
			for (Module m : s.modules) {
				if (m.type.getLift(s.currentBonuses) > 0 && m.running()) { lift += m.type.getLift(s.currentBonuses); }
			}
			double available = lift * 800.0 / StrictMath.max(1, 400 + 512 - s.getY()) * 0.001;
			double targetY = StrictMath.max(commanded ? s.moveTo.y : s.getY(), 512 - (lift * 800.0 / mass - 400) + 2);
			double vyWant = StrictMath.max(-0.06, StrictMath.min(0.06, (targetY - s.getY()) * 0.002));
			if (s.grounding || s.sitting) { vyWant = 0.03; }
			double up = s.sitting ? 0 : mass * (g - (vyWant - s.getySpeed()) / 300.0);
			s.setyForce(s.getyForce() - StrictMath.max(0, StrictMath.min(available, up)));
			if (s.grounding && s.grounded()) {
				s.grounding = false;
				s.sitting = true;
			}
		}
		if (!s.type.onGround) {
			// Still air holds a drifting airship: without it, recoil alone would carry a ship that lost its propellers
			// out of every weapon's reach (the quadratic air friction barely slows slow ships).
			s.setxForce(s.getxForce() - s.getxSpeed() * mass * DRIFT_DAMPING);
		}
		if (!s.type.mobile || !commanded) { return; }
		double prop = 0;
		for (Module m : s.modules) {
			if (m.type.getPropulsion(s.currentBonuses) > 0 && m.running()) { prop += m.type.getPropulsion(s.currentBonuses); }
		}
		prop *= Airship.PROPULSION_FORCE;
		double dx = s.moveTo.x - s.getX(), vx = s.getxSpeed();
		boolean arrived = StrictMath.abs(dx) < 16;
		if (st.ramming && arrived) { st.ramming = false; }
		if (s.flipTo != s.flipped && (st.moveMode != Airship.MoveMode.MOVE_THEN_FLIP || arrived)) {
			s.setFlipped(s.flipTo, this);
		}
		double f = s.horizontalAirFriction(vx > 0);
		double vmax = prop <= 0 ? 0 : StrictMath.sqrt(prop / mass / f);
		double vxWant = st.ramming ? StrictMath.signum(dx) * vmax : StrictMath.max(-vmax, StrictMath.min(vmax, dx * 0.002));
		double force = mass * (vxWant - vx) / 300.0 + StrictMath.signum(vx) * vx * vx * f * mass + (s.type.onGround ? 0 : vx * mass * DRIFT_DAMPING);
		s.setxForce(s.getxForce() + StrictMath.max(-prop, StrictMath.min(prop, force)));
		int dir = vx > 0.005 ? 1 : vx < -0.005 ? -1 : 0;
		s.timeMovingInSameXDirection = dir != 0 && dir == st.lastXDir ? s.timeMovingInSameXDirection + ms : 0;
		st.lastXDir = dir;
	}

	/**
	 * A ship whose boarders have killed or disabled all its crew goes to their side, captured, with them as its crew. A ship with
	 * no intact module left is a wreck; after a while it leaves the fight, and the crew still in it die.
	 */
	private void captureAndWrecks(int ms) {
		for (Side side : sides) {
			for (int i = 0; i < side.ships.size(); i++) {
				Airship s = side.ships.get(i);
				boolean crewLeft = false, boardersLeft = false;
				// Crew too hurt to fight are taken prisoner with the ship (as Side.lost counts only active crew).
				for (Crewman cm : s.crew) { crewLeft |= cm.active(); }
				for (Crewman cm : s.boarders) { boardersLeft |= cm.active(); }
				if (!crewLeft && boardersLeft && !s.captured) {
					Side taker = null;
					for (Crewman cm : s.boarders) {
						if (cm.active()) { taker = cm.side; }
					}
					side.ships.remove(i--);
					taker.ships.add(s);
					s.captured = true;
					s.ai = null;
					s.fireAt = null;
					s.board = null;
					s.crew.clear();
					for (Crewman cm : s.boarders) {
						if (cm.side == taker) { s.crew.add(cm); }
					}
					s.boarders.clear();
					taker.incStat("shipsCaptured");
					msSinceInterestingCombatEvent = 0;
					continue;
				}
				boolean intact = false;
				for (Module m : s.modules) { intact |= m.hp > 0; }
				ShipState st = state(s);
				if (intact) {
					st.wreckMs = 0;
				} else if ((st.wreckMs += ms) >= WRECK_MS) {
					for (Crewman cm : s.crew) { cm.hurt(cm.hp, "crewKilledByModuleDestruction", this, false); }
					for (Crewman cm : s.boarders) { cm.hurt(cm.hp, "crewKilledByModuleDestruction", this, false); }
					side.ships.remove(i--);
				}
			}
		}
	}

	/** What is only seen and heard: particles, fragments, trails, blasts, the lightning and the modules' emitters. */
	private void visuals(int ms, boolean lightning, int speedMult) {
		for (int i = particles.size() - 1; i >= 0; i--) {
			Particle p = particles.get(i);
			if (p.tick(ms)) {
				particles.remove(i);
			} else if (p.type.gravity > 0 && p.dy > 0) {
				for (Body b : physics.bodies) {
					if (b instanceof GridBody && b.canParticleStick(p.x, p.y)) {
						p.x -= b.getX();
						p.y -= b.getY();
						p.lifespan = p.life + 20000;
						b.stuckParticles.add(p);
						particles.remove(i);
						break;
					}
				}
			}
		}
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (!landFormations.isEmpty() && fragments.get(i).tick(ms, this)) { fragments.remove(i); }
		}
		for (int i = trails.size() - 1; i >= 0; i--) {
			if (trails.get(i).tick(ms)) { trails.remove(i); }
		}
		for (int i = blasts.size() - 1; i >= 0; i--) {
			if (blasts.get(i).tick(ms)) { blasts.remove(i); }
		}
		if (lightning && AGame.ANIM_R.nextDouble() < ms * 0.0001 / StrictMath.max(1, speedMult)) {
			blasts.add(new Blast(-3200 + AGame.ANIM_R.nextDouble() * 6400, -600, 0, 150));
			play(MiscCombatSound.LIGHTNING, 0, 0, 0, 0, false);
		}
		for (Airship s : allShips()) {
			for (Module m : s.modules) {
				emit(m, m.running() ? m.getEmitters() : null, ms);
				emit(m, m.getDamagedOrDestroyedEmitters(), ms);
			}
		}
	}

	private void emit(Module m, ArrayList<ModuleType.ModuleParticleEmitter> es, int ms) {
		if (es == null) { return; }
		double mx = m.ship.getX() + m.ship.gridXToWorldX(m.x, m.type.getW()) * 16;
		for (ModuleType.ModuleParticleEmitter e : es) {
			if (AGame.ANIM_R.nextDouble() >= e.emitProbability * ms) { continue; }
			for (int i = 0; i < e.numParticles; i++) {
				particles.add(new Particle(e.type, m.ship.flipped ? mx + m.type.getW() * 16 - e.x : mx + e.x, m.ship.getY() + m.y * 16 + e.y));
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The end, the hash, the recording
	// ---------------------------------------------------------------------------------------------

	public boolean isFinished() {
		return combatFinished;
	}

	/** Whether side has won: once the combat is over, the side that did not lose; before, only if the other has lost. */
	public boolean won(Combat.Side side) {
		if (combatFinished) { return winner == sides.indexOf(side); }
		return !side.lost() && otherSide(side).lost();
	}

	/** A hash of the state that matters for the fight, to tell whether two runs have gone apart. */
	public int cheapHash() {
		int h = 17;
		h = 31 * h + time;
		h = 31 * h + (int) (((CombatRandom) r).state ^ (((CombatRandom) r).state >>> 32));
		for (Side s : sides) {
			h = 31 * h + s.ships.size();
			for (Airship a : s.ships) {
				long xb = Double.doubleToLongBits(a.getX()), yb = Double.doubleToLongBits(a.getY());
				h = 31 * h + (int) (xb ^ (xb >>> 32));
				h = 31 * h + (int) (yb ^ (yb >>> 32));
				for (Module m : a.modules) { h = 31 * h + m.cheapHash(); }
				for (Crewman cm : a.crew) { h = 31 * h + cm.hp * 7 + a.tiles.indexOf(cm.currentTile); }
				for (Crewman cm : a.boarders) { h = 31 * h + cm.hp * 7 + a.tiles.indexOf(cm.currentTile); }
			}
			for (Crewman cm : s.troops) { h = 31 * h + cm.hp + (int) cm.getX() * 3 + (int) cm.getY(); }
		}
		return 31 * h + shots.size();
	}

	/**
	 * Writes the recording into <gameDir>/recordings as a file of two lines, the header's JSON and then the
	 * recording's JSON (Recording.toJSON), named after the header with a number added if the name is taken.
	 */
	public void saveRecording() throws IOException {
		if (recording == null || recording.initialCombat == null || recording.tickCommands.isEmpty()) { return; }
		File dir = new File(AGame.getGameDirectory(), "recordings");
		dir.mkdirs();
		String name = AGame.makeFileSafe(recording.header.getName());
		File f = new File(dir, name + ".json");
		for (int n = 2; f.exists(); n++) { f = new File(dir, name + " " + n + ".json"); }
		FileUtils.writeStringToFile(f, recording.header.toJSON().toString() + "\n" + recording.toJSON().toString(), "UTF-8");
	}

	// ---------------------------------------------------------------------------------------------
	// Parts
	// ---------------------------------------------------------------------------------------------

	/** What the combat keeps about a ship besides the ship itself. */
	private static strictfp class ShipState {
		long id;
		Airship.MoveMode moveMode = Airship.MoveMode.DEFAULT;
		boolean ramming, crewSpawned;
		int lastXDir, assignMs, wreckMs;

		JSONObject toJSON() {
			return new JSONObject().put("moveMode", moveMode.name()).put("ramming", ramming).put("crewSpawned", crewSpawned)
				.put("lastXDir", lastXDir).put("assignMs", assignMs).put("wreckMs", wreckMs);
		}

		void read(JSONObject o) {
			moveMode = Airship.MoveMode.valueOf(o.optString("moveMode", "DEFAULT"));
			ramming = o.optBoolean("ramming", false);
			crewSpawned = o.optBoolean("crewSpawned", false);
			lastXDir = o.optInt("lastXDir", 0);
			assignMs = o.optInt("assignMs", 0);
			wreckMs = o.optInt("wreckMs", 0);
		}
	}

	/** The random source of a combat: the generator of java.util.Random, with its state open to be saved and read. */
	private static strictfp class CombatRandom extends Random {
		long state;

		CombatRandom(long seed) {
			super(seed);
		}

		@Override public synchronized void setSeed(long seed) {
			state = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
		}

		@Override protected int next(int bits) {
			state = (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
			return (int) (state >>> (48 - bits));
		}

		/** Drawn afresh each time (no value kept for the next call), so that the state says everything. */
		@Override public double nextGaussian() {
			double v1, v2, s;
			do {
				v1 = 2 * nextDouble() - 1;
				v2 = 2 * nextDouble() - 1;
				s = v1 * v1 + v2 * v2;
			} while (s >= 1 || s == 0);
			return v1 * StrictMath.sqrt(-2 * StrictMath.log(s) / s);
		}
	}

	/** One side of a combat: its ships, reserve, troops, arms, bonuses and statistics. */
	public static strictfp class Side {
		public CoatOfArms arms = new CoatOfArms();
		public BonusSet bonuses = new BonusSet();
		public boolean fledInSetup;
		public ArrayList<Airship> originalComposition = new ArrayList<>();
		public Bonus repairStatus;
		public ArrayList<Airship> reserve = new ArrayList<>();
		public ArrayList<Airship> ships = new ArrayList<>();
		public boolean surrendered;
		public ArrayList<Crewman> troops = new ArrayList<>();
		public boolean usingAI;

		private Combat combat;
		private String name = "";
		private boolean nameIsKey;
		final TreeMap<String, Integer> stats = new TreeMap<>();
		final TreeMap<String, TreeMap<String, Integer>> moduleStats = new TreeMap<>();

		public Side() {}

		public ArrayList<Airship> getAllShips() {
			ArrayList<Airship> l = new ArrayList<>(ships);
			l.addAll(reserve);
			return l;
		}

		/** The cost of the side's ships. */
		public String getCost() {
			int c = 0;
			for (Airship a : ships) { c += a.getCost(); }
			return Integer.toString(c);
		}

		public int getModuleStat(ModuleType mt, String s) {
			TreeMap<String, Integer> m = moduleStats.get(mt.name);
			Integer v = m == null ? null : m.get(s);
			return v == null ? 0 : v;
		}

		public String getName() {
			return nameIsKey ? Lang._t(name) : name;
		}

		public void setName(String s, boolean isTranslationKey) {
			name = s;
			nameIsKey = isTranslationKey;
		}

		public Airship getShip(String networkID) {
			for (Airship a : getAllShips()) {
				if (networkID.equals(a.networkID)) { return a; }
			}
			return null;
		}

		/** A stat of the side; the damage its ships took (which the ships count) is summed over all ships it had. */
		public int getStat(String s) {
			Integer v = stats.get(s);
			int n = v == null ? 0 : v;
			if (s.equals("damageTaken") || s.equals("moduleDamageTaken") || s.equals("collisionDamage")) {
				ArrayList<Airship> all = new ArrayList<>(originalComposition);
				for (Airship a : getAllShips()) {
					if (!all.contains(a)) { all.add(a); }
				}
				for (Airship a : all) { n += a.getStat(s); }
			}
			return n;
		}

		public void incStat(String s) {
			changeStat(s, 1);
		}

		void changeStat(String s, int i) {
			stats.put(s, getStat(s) + i);
		}

		/** The module types the side has stats for. */
		public ArrayList<ModuleType> getStatModules() {
			ArrayList<ModuleType> l = new ArrayList<>();
			for (String n : moduleStats.keySet()) { l.add(ModuleType.ofName(n)); }
			return l;
		}

		public ArrayList<String> getStatsStartingWith(String s) {
			ArrayList<String> l = new ArrayList<>();
			for (String k : stats.keySet()) {
				if (k.startsWith(s)) { l.add(k); }
			}
			return l;
		}

		/**
		 * Puts the side's ships in a row from the side's edge of the field (side 0 on the left, facing right), airships
		 * a little below their ceiling, the others on the ground; with reserve, ships that do not fit go to the reserve.
		 */
		public void layoutShips(Combat combat, boolean reserveIfNoRoom) {
			boolean left = combat.sides.indexOf(this) == 0;
			double x = left ? -1600 : 1600;
			LandFormation ground = combat.landFormations.isEmpty() ? null : combat.landFormations.get(0);
			for (Airship a : new ArrayList<>(ships)) {
				if (reserveIfNoRoom && (x < -3100 || x > 3100)) {
					ships.remove(a);
					reserve.add(a);
					continue;
				}
				a.setFlipped(!left, combat);
				a.flipTo = !left;
				double ax = left ? x - a.getBBWidth() : x;
				a.setX(ax);
				if (a.type.onGround) {
					a.setY(ground == null ? 512 - a.getBBHeight() : PlaceShipTool.getPlacement(a, ax, a.getY(), a.flipped, ground, null, false, -1).y);
				} else {
					double y = 512 - a.serviceCeiling() * 0.9;
					// A ship whose damage took its lift rests on the ground rather than in it.
					a.setY(ground == null ? y : StrictMath.min(y, ground.getVerticalPosition(a, (int) ax, a.flipped, false) - a.groundOffset()));
				}
				a.moveTo = new Pt(a.getX(), a.getY());
				x += (left ? -1 : 1) * (a.getBBWidth() + 48);
			}
		}

		/**
		 * The side has lost when it has surrendered or fled, or when none of its ships can still hurt the enemy (each is
		 * unarmed, or has no crew able to act) and none of its crew fights on outside.
		 */
		public boolean lost() {
			if (surrendered || fledInSetup) { return true; }
			for (Airship a : ships) {
				if (a.harmlessReason() == null && (a.getActiveCrewCount() > 0 || !combat.state(a).crewSpawned)) { return false; }
			}
			for (Crewman cm : troops) {
				if (cm.active() && cm.type.canBoard) { return false; }
			}
			return true;
		}

		JSONObject toJSON(Combat c) {
			JSONObject o = new JSONObject().put("name", name).put("nameIsKey", nameIsKey).put("arms", arms.toJSON())
				.put("usingAI", usingAI).put("surrendered", surrendered).put("fledInSetup", fledInSetup).put("stats", new JSONObject(stats));
			JSONArray b = new JSONArray();
			for (Bonus bo : bonuses.list()) { b.put(bo.name); }
			o.put("bonuses", b);
			JSONObject ms = new JSONObject();
			for (String k : moduleStats.keySet()) { ms.put(k, new JSONObject(moduleStats.get(k))); }
			o.put("moduleStats", ms);
			JSONArray oc = new JSONArray();
			for (Airship a : originalComposition) { oc.put(c.getShipID(a)); }
			o.put("originalComposition", oc);
			o.put("ships", shipsJSON(ships, c));
			o.put("reserve", shipsJSON(reserve, c));
			JSONArray ta = new JSONArray();
			for (Crewman cm : troops) { ta.put(cm.toJSON(c)); }
			o.put("troops", ta);
			return o;
		}

		private static JSONArray shipsJSON(ArrayList<Airship> l, Combat c) {
			JSONArray a = new JSONArray();
			for (Airship s : l) {
				JSONObject so = s.toJSON(c).put("combatShipID", c.getShipID(s)).put("combatState", c.state(s).toJSON());
				if (s.lastGrounded != null) { so.put("lastGrounded", c.bodyRef(s.lastGrounded)); }
				JSONArray ca = new JSONArray();
				for (Crewman cm : s.crew) { ca.put(cm.toJSON(c)); }
				so.put("crew", ca);
				JSONArray ba = new JSONArray();
				for (Crewman cm : s.boarders) { ba.put(cm.toJSON(c)); }
				so.put("boarders", ba);
				a.put(so);
			}
			return a;
		}

		/** Reads a side's ships; crews, troops and what refers to other sides come in finish. */
		Side(JSONObject o, Combat c) {
			combat = c;
			name = o.optString("name", "");
			nameIsKey = o.optBoolean("nameIsKey", false);
			arms = o.has("arms") ? new CoatOfArms(o.getJSONObject("arms")) : new CoatOfArms();
			usingAI = o.optBoolean("usingAI", false);
			surrendered = o.optBoolean("surrendered", false);
			fledInSetup = o.optBoolean("fledInSetup", false);
			JSONArray b = o.optJSONArray("bonuses");
			for (int i = 0; b != null && i < b.length(); i++) { bonuses.contains[Bonus.ofName(b.getString(i)).ordinal()] = true; }
			JSONObject so = o.optJSONObject("stats");
			if (so != null) {
				for (String k : so.keySet()) { stats.put(k, so.getInt(k)); }
			}
			JSONObject ms = o.optJSONObject("moduleStats");
			if (ms != null) {
				for (String k : ms.keySet()) {
					TreeMap<String, Integer> m = new TreeMap<>();
					for (String k2 : ms.getJSONObject(k).keySet()) { m.put(k2, ms.getJSONObject(k).getInt(k2)); }
					moduleStats.put(k, m);
				}
			}
			readShips(o.getJSONArray("ships"), ships, c);
			readShips(o.optJSONArray("reserve"), reserve, c);
		}

		private static void readShips(JSONArray a, ArrayList<Airship> l, Combat c) {
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject so = a.getJSONObject(i);
				Airship s = new Airship(so);
				ShipState st = c.state(s);
				st.id = so.optLong("combatShipID", 0);
				if (so.has("combatState")) { st.read(so.getJSONObject("combatState")); }
				l.add(s);
			}
		}

		void finish(JSONObject o, Combat c) {
			JSONArray oc = o.optJSONArray("originalComposition");
			for (int i = 0; oc != null && i < oc.length(); i++) {
				Airship a = c.shipByID(oc.getLong(i));
				if (a != null) { originalComposition.add(a); }
			}
			ArrayList<Airship> all = getAllShips();
			JSONArray sa = o.getJSONArray("ships");
			JSONArray ra = o.optJSONArray("reserve");
			for (int i = 0; i < all.size(); i++) {
				JSONObject so = i < sa.length() ? sa.getJSONObject(i) : ra.getJSONObject(i - sa.length());
				Airship s = all.get(i);
				s.finishWithCombat(so, c);
				if (so.has("lastGrounded")) { s.lastGrounded = (GridBody) c.bodyOfRef(so.getJSONArray("lastGrounded")); }
				readCrew(so.optJSONArray("crew"), s.crew, s, c);
				readCrew(so.optJSONArray("boarders"), s.boarders, s, c);
			}
			JSONArray ta = o.optJSONArray("troops");
			ArrayList<JSONObject> tos = new ArrayList<>();
			for (int i = 0; ta != null && i < ta.length(); i++) {
				Crewman cm = new Crewman(ta.getJSONObject(i), c, null);
				troops.add(cm);
				tos.add(ta.getJSONObject(i));
			}
			for (int i = 0; i < troops.size(); i++) { troops.get(i).finish(tos.get(i), c); }
		}

		private static void readCrew(JSONArray a, ArrayList<Crewman> l, Airship s, Combat c) {
			for (int i = 0; a != null && i < a.length(); i++) { l.add(new Crewman(a.getJSONObject(i), c, s)); }
			for (int i = 0; a != null && i < a.length(); i++) { l.get(i).finish(a.getJSONObject(i), c); }
		}
	}
}

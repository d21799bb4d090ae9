package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;
import com.braveno.catengine.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Setting up a multiplayer combat in its channel of the server (made and joined in MetaLobbyScreen): the channel's
 * mods are loaded (the player who made it, the initiator, hands over those the other lacks), the ground comes from
 * the channel's seed, and each player buys ships within the budget of the allowed types and tech tier and places
 * them on their side, landscaping for buildings. Ready sends the fleet and the landscaping, kept as the channel's
 * history so that a player who joins later gets it too. In the frame of the server in which both players of the
 * channel are ready, every machine builds the same combat from those and the seed, and MultiplayerCombatIntent
 * fights it in lockstep.
 */
public strictfp class MultiplayerSetupIntent implements UniScreen.Intent, RestrictsShipPlacement {
	/** The size of the pieces a fleet or a handed-over mod is sent in (the server takes messages up to 50000 bytes). */
	public static final int PART_SIZE = 30000;

	public int channelID;
	public String channelName;
	public HashMap<Integer,PlayerInfo> channelPlayers = new HashMap<>();
	public ArrayList<ChatMsg> chat = new ArrayList<>();
	public String combatID;
	public int costLimit;
	public boolean flipped;
	public boolean fromMetaLobby;
	public AirshipGame g;
	public boolean instantCommandRegeneration;
	public int landscapingCost;
	public boolean leaveToMetaLobby;
	public boolean loadModsFromHandshake;
	public ArrayList<ModInfo> modInfos = new ArrayList<>();
	public boolean modsLoaded;
	public ModReloadProgressDialog mrpd;
	public boolean oneShipOnly;
	public boolean readySent;
	public long seed;
	public EnumSet<ShipType> shipTypes;
	public int techTier;
	public boolean unableToLoadCorrectMods;
	public boolean welcomeReceived;
	/** The server run by this game for a LAN game, or null. */
	public final Server server;

	/** The ground as the seed makes it, before any landscaping. */
	private LandFormation baseGround;
	private boolean first = true, helloSent;
	/** Per player of the channel: their ready message, and the pieces of their fleet so far. */
	private final TreeMap<Integer, JSONObject> readies = new TreeMap<>();
	private final HashMap<Integer, StringBuilder> fleetParts = new HashMap<>();
	/** The initiator's pieces of the mods asked for, and how many of each have gone out. */
	private final TreeMap<String, ArrayList<String>> modParts = new TreeMap<>();
	private final HashMap<String, Integer> modChunksSent = new HashMap<>();

	public MultiplayerSetupIntent(boolean flipped, AirshipGame g, Server server, int costLimit, boolean oneShipOnly, EnumSet<ShipType> shipTypes, int techTier, boolean instantCommandRegeneration, boolean fromMetaLobby, String combatID) {
		this.flipped = flipped;
		this.g = g;
		this.server = server;
		this.costLimit = costLimit;
		this.oneShipOnly = oneShipOnly;
		this.shipTypes = shipTypes;
		this.techTier = techTier;
		this.instantCommandRegeneration = instantCommandRegeneration;
		this.fromMetaLobby = fromMetaLobby;
		this.combatID = combatID;
	}

	/** Whether this player made the channel (the first one in it, unflipped). */
	public boolean isInitiating() {
		return !flipped;
	}

	public boolean allModsReceived() {
		for (ModInfo mi : modInfos) {
			if (!mi.isAvailable) { return false; }
		}
		return true;
	}

	/**
	 * Takes the channel's mods from its welcome. The initiator has them loaded already (the lobby did so before
	 * making the channel); the other player loads them in tick, once those it lacks are handed over.
	 */
	public void doLoadModsFromHandshake(JSONObject o, UniScreen us) {
		modInfos = new ArrayList<>();
		JSONArray mods = o.getJSONObject("info").optJSONArray("mods");
		for (int i = 0; mods != null && i < mods.length(); i++) {
			ModInfo mi = new ModInfo(mods.getJSONObject(i).getString("id"), mods.getJSONObject(i).getLong("checksum"));
			mi.isAvailable = Mod.isAvailable(mi.id, mi.checksum) || Mod.isCached(mi.id, mi.checksum);
			modInfos.add(mi);
		}
		if (isInitiating()) {
			modsLoaded = true;
			genGround(us);
		}
	}

	/** Loads exactly the channel's mods (unless they are the ones loaded), then makes the ground. */
	private void loadMods(final UniScreen us) {
		ArrayList<String> ids = new ArrayList<>();
		HashMap<String, Long> checksums = new HashMap<>();
		boolean same = Mod.getEnabledMods().size() == modInfos.size();
		for (ModInfo mi : modInfos) {
			ids.add(mi.id);
			checksums.put(mi.id, mi.checksum);
			Mod m = Mod.getById(mi.id);
			same &= m != null && m.isCurrentlyEnabled() && m.getCachedChecksum() == mi.checksum;
		}
		if (same) {
			modsLoaded = true;
			genGround(us);
			return;
		}
		Mod.overrideModsToLoad(ids, checksums);
		mrpd = new ModReloadProgressDialog(true, new Runnable() { @Override public void run() {
			g.s = us;
			for (ModInfo mi : modInfos) {
				Mod m = Mod.getById(mi.id);
				if (m == null || !m.isCurrentlyEnabled() || m.getCachedChecksum() != mi.checksum) {
					unableToLoadCorrectMods = true;
					return;
				}
			}
			modsLoaded = true;
			genGround(us);
		} }, new Runnable() { @Override public void run() {
			g.s = us;
			unableToLoadCorrectMods = true;
		} });
		// While the game data is reloaded the setup's world (which draws it) is not shown, only the reload's progress.
		g.s = new Screen() {
			@Override public void input(Input in, MyDraw.State state, Pt cursor, Pt click, int ms) {
				if (mrpd != null && mrpd.tick(in)) { mrpd = null; }
			}
			@Override public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
				d.drawBG(MyDraw.SCREEN_BG, sm);
				if (mrpd != null) { mrpd.render(d, sm, hs, cursor); }
			}
			@Override public ArrayList<String> music() { return null; }
			@Override public String appearancePostfix() { return "DAY"; }
			@Override public boolean alwaysUseAppearancePostfix() { return false; }
		};
	}

	/** The ground of the channel's seed, on which the fleets are placed. */
	public void genGround(UniScreen us) {
		baseGround = generate().a;
		us.setupGround = baseGround.faithfulClone();
	}

	private Utils.Pair<LandFormation, List<LandFormation>> generate() {
		return LandFormation.generate(new Random(seed), true, LandscapeType.ofName("GRASSLAND"));
	}

	/** Leaves the channel, for the lobby it was joined from (else the multiplayer menu); lost: the connection broke. */
	public void leave(UniScreen us, boolean lost) {
		if (lost) {
			g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
			g.showError(Lang._t("Connection_lost"));
		} else if (leaveToMetaLobby) {
			g.s = new MetaLobbyScreen(g, server);
			g.sendMessage(Client.msg("changeChannel").put("id", 0));
			g.helloSent = false;
		} else {
			g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER);
		}
	}

	public int remainingBudget(UniScreen us) {
		return costLimit - FleetCostPanel.fleetCost(us);
	}

	/** Makes the initiator send the mods asked for from the start again, and the other player ask again for those not complete. */
	public void resetAllModChunksSent() {
		modChunksSent.clear();
		for (ModInfo mi : modInfos) {
			if (!mi.isAvailable) {
				mi.isRequested = false;
				mi.chunks = null;
			}
		}
	}

	/** Whether this player can say ready: mods and ground there, a fleet within the budget. */
	public boolean canSendReady(UniScreen us) {
		return !readySent && modsLoaded && !us.setupFleet.isEmpty() && remainingBudget(us) >= 0;
	}

	/** Sends the fleet and the landscaping of its buildings, in pieces, then ready; all kept as the channel's history. */
	public void sendReady(UniScreen us) {
		readySent = true;
		JSONArray fleet = new JSONArray();
		for (Airship a : us.setupFleet) { fleet.put(a.toJSON(null)); }
		JSONArray delta = new JSONArray();
		for (LandFormation.BlockDelta d : baseGround.getDeltaTo(us.setupGround)) { delta.put(d.toJSON()); }
		String payload = Compression.compressToString(new JSONObject().put("fleet", fleet).put("groundDelta", delta).toString());
		int parts = 0;
		for (int i = 0; i < payload.length(); i += PART_SIZE) {
			g.sendMessage(Client.msg("fleetPart").put("id", g.playerID()).put("data", payload.substring(i, StrictMath.min(payload.length(), i + PART_SIZE))).put("storeAsHistory", true));
			parts++;
		}
		g.sendMessage(Client.msg("ready").put("id", g.playerID()).put("name", g.playerName()).put("arms", g.getBestCOA().toJSON())
				.put("flipped", flipped).put("parts", parts).put("storeAsHistory", true));
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {
		if (first) {
			ZoomToFitButton.zoomOut(in, us);
			first = false;
		}
		if (mrpd != null) {
			ModReloadProgressDialog d = mrpd;
			if (d.tick(in) && mrpd == d) { mrpd = null; }
		}
		if (!g.isConnected()) {
			int oldID = g.playerID();
			if (g.completelyReconnectClient()) {
				g.s = new ResumeScreen(g, us, oldID, true, 1, channelName);
			} else {
				leave(us, true);
			}
			return;
		}
		if (!welcomeReceived) {
			JSONObject m;
			while (!welcomeReceived && (m = g.pollMessage()) != null) {
				if (m.optString("type").equals("welcome")) {
					welcomeReceived = true;
					channelID = m.getInt("channelID");
				}
			}
			return;
		}
		if (!helloSent) {
			// Whatever this player said ready with before (in the channel's history) no longer counts.
			g.sendMessage(Client.msg("setupHello").put("id", g.playerID()).put("storeAsHistory", true));
			helloSent = true;
			if (readySent) { sendReady(us); }
		}
		if (loadModsFromHandshake && !modsLoaded && mrpd == null && !unableToLoadCorrectMods) {
			if (allModsReceived()) {
				loadMods(us);
			} else {
				for (ModInfo mi : modInfos) {
					if (!mi.isAvailable && !mi.isRequested) {
						g.sendMessage(Client.msg("requestMod").put("mod", mi.id).put("checksum", mi.checksum));
						mi.isRequested = true;
					}
				}
			}
		}
		for (String id : modParts.keySet()) {
			int sent = modChunksSent.containsKey(id) ? modChunksSent.get(id) : 0;
			if (sent < modParts.get(id).size() && g.outQueueSize() < 8) {
				ModInfo mi = modInfo(id);
				g.sendMessage(Client.msg("modChunk").put("mod", id).put("checksum", mi == null ? 0 : mi.checksum).put("index", sent)
						.put("total", modParts.get(id).size()).put("data", modParts.get(id).get(sent)));
				modChunksSent.put(id, sent + 1);
			}
		}
		landscapingCost = 0;
		if (baseGround != null && us.setupGround != null) {
			for (LandFormation.BlockDelta d : baseGround.getDeltaTo(us.setupGround)) {
				landscapingCost += baseGround.grid[d.gy][d.gx].removeCost + (d.t.solid ? d.t.addCost : 0);
			}
		}
		JSONObject m;
		while ((m = g.pollMessage()) != null) {
			if (m.optString("type").equals("frame") && frame(m, us)) { return; }
		}
	}

	private ModInfo modInfo(String id) {
		for (ModInfo mi : modInfos) {
			if (mi.id.equals(id)) { return mi; }
		}
		return null;
	}

	/** Takes in a frame of the server; true if the combat started with it (the frames after are the combat's). */
	private boolean frame(JSONObject f, UniScreen us) {
		TreeSet<Integer> members = new TreeSet<>();
		JSONArray ma = f.getJSONArray("members");
		for (int i = 0; i < ma.length(); i++) { members.add(ma.getInt(i)); }
		for (int id : new ArrayList<>(channelPlayers.keySet())) {
			if (!members.contains(id)) {
				channelPlayers.remove(id);
				readies.remove(id);
				fleetParts.remove(id);
			}
		}
		for (int id : members) {
			if (!channelPlayers.containsKey(id)) {
				PlayerInfo known = g.players.get(id);
				PlayerInfo pi = new PlayerInfo(id, known == null ? "?" : known.name);
				pi.armsJSON = known == null ? null : known.armsJSON;
				channelPlayers.put(id, pi);
			}
		}
		JSONArray ms = f.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			String type = m.optString("type");
			int id = m.optInt("id", -1);
			if (type.equals("chat")) {
				PlayerInfo pi = channelPlayers.get(id);
				chat.add(new ChatMsg(pi != null ? pi : new PlayerInfo(id, "?"), m.getString("text"), new DateTime()));
			} else if (type.equals("setupHello")) {
				readies.remove(id);
				fleetParts.remove(id);
			} else if (type.equals("fleetPart")) {
				if (!fleetParts.containsKey(id)) { fleetParts.put(id, new StringBuilder()); }
				fleetParts.get(id).append(m.getString("data"));
			} else if (type.equals("ready") && members.contains(id)) {
				readies.put(id, m.put("payload", fleetParts.containsKey(id) ? fleetParts.remove(id).toString() : ""));
				PlayerInfo pi = channelPlayers.get(id);
				pi.name = m.getString("name");
				pi.armsJSON = m.getJSONObject("arms");
			} else if (type.equals("requestMod") && isInitiating() && !modParts.containsKey(m.getString("mod"))) {
				offerMod(m.getString("mod"), m.getLong("checksum"));
			} else if (type.equals("modChunk") && !isInitiating()) {
				receiveModChunk(m);
			}
		}
		boolean[] sides = new boolean[2];
		for (JSONObject r : readies.values()) { sides[r.getBoolean("flipped") ? 1 : 0] = true; }
		if (members.size() == 2 && readies.keySet().containsAll(members) && sides[0] && sides[1]) {
			startCombat(us, f.getLong("frameNumber"));
			return true;
		}
		return false;
	}

	/** Packs the initiator's mod for the player who asked for it. */
	private void offerMod(String id, long checksum) {
		Mod mod = Mod.getById(id);
		if (mod == null || mod.getCachedChecksum() != checksum) { return; }
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipUtils.enzip(mod.dir, bos);
			String data = Base64.getEncoder().encodeToString(bos.toByteArray());
			ArrayList<String> parts = new ArrayList<>();
			for (int i = 0; i < data.length(); i += PART_SIZE) { parts.add(data.substring(i, StrictMath.min(data.length(), i + PART_SIZE))); }
			modParts.put(id, parts);
		} catch (Exception e) {
			g.reportError("Unable to pack mod " + id, e, null, false, true);
		}
	}

	/** Collects a handed-over mod; once complete it goes into the mod cache. */
	private void receiveModChunk(JSONObject m) {
		ModInfo mi = modInfo(m.getString("mod"));
		if (mi == null || mi.isAvailable || mi.checksum != m.getLong("checksum")) { return; }
		if (mi.chunks == null) { mi.chunks = new ArrayList<>(); }
		mi.numChunks = m.getInt("total");
		if (m.getInt("index") == mi.chunks.size()) { mi.chunks.add(m.getString("data")); }
		if (mi.chunks.size() < mi.numChunks) { return; }
		try {
			File tmp = new File(Mod.cacheDir(), mi.id + "_" + mi.checksum + ".part");
			FileUtils.deleteDirectory(tmp);
			ZipUtils.unzip(new ByteArrayInputStream(Base64.getDecoder().decode(String.join("", mi.chunks))), tmp);
			File[] inner = tmp.listFiles();
			FileUtils.moveDirectory(inner[0], new File(Mod.cacheDir(), mi.id + "_" + mi.checksum));
			FileUtils.deleteDirectory(tmp);
			mi.isAvailable = Mod.isCached(mi.id, mi.checksum);
		} catch (Exception e) {
			g.reportError("Unable to take over mod " + mi.id, e, null, false, true);
			unableToLoadCorrectMods = true;
		}
	}

	/**
	 * Builds the combat the same way on every machine: the seed's ground and floating rocks with both players'
	 * landscaping, side 0 the unflipped player's fleet, side 1 the other's; then it is fought, from the next frame on.
	 */
	private void startCombat(UniScreen us, long frameNumber) {
		Combat c = new Combat(g, TimeOfDay.ofName("DAY"), new Random(seed), null);
		Utils.Pair<LandFormation, List<LandFormation>> lfs = generate();
		ArrayList<ArrayList<LandFormation.BlockDelta>> deltas = new ArrayList<>();
		c.speedVoters = new HashMap<>();
		for (int id : readies.keySet()) {
			JSONObject r = readies.get(id);
			JSONObject payload = new JSONObject(Compression.decompressFromString(r.getString("payload")));
			Combat.Side side = c.sides.get(r.getBoolean("flipped") ? 1 : 0);
			side.setName(r.getString("name"), false);
			try {
				side.arms = new CoatOfArms(r.getJSONObject("arms"));
			} catch (Exception e) {
				side.arms = CoatOfArms.getConsistentAndSafe();
			}
			JSONArray fleet = payload.getJSONArray("fleet");
			PlayerInfo pi = channelPlayers.get(id);
			pi.fleet = new ArrayList<>();
			for (int i = 0; i < fleet.length(); i++) {
				Airship a = new Airship(fleet.getJSONObject(i));
				a.networkID = "p" + c.sides.indexOf(side) + "." + (i + 1);
				side.ships.add(a);
				pi.fleet.add(a);
			}
			JSONArray da = payload.getJSONArray("groundDelta");
			pi.groundDelta = new ArrayList<>();
			for (int i = 0; i < da.length(); i++) { pi.groundDelta.add(new LandFormation.BlockDelta(da.getJSONObject(i))); }
			deltas.add(pi.groundDelta);
			c.idToPlayer.put(id, pi);
			c.sideToPlayer.put(side, id);
			c.playerToSide.put(id, side);
			c.speedVoters.put(id, CombatSpeed.NORMAL);
		}
		lfs.a.applyDeltas(deltas);
		c.landFormations.add(lfs.a);
		c.landFormations.addAll(lfs.b);
		c.mpClient = g.lanClient != null ? g.lanClient : g.client;
		c.mpServer = server;
		c.combatID = combatID;
		c.combatName = channelName;
		c.pointsLimit = costLimit;
		c.instantCommandRegeneration = instantCommandRegeneration;
		c.startFrameNumber = frameNumber;
		c.chatMessages.addAll(chat);
		c.recording.header.type = Recording.Header.Type.MULTIPLAYER;
		c.recording.header.placeName = channelName;
		MultiplayerCombatIntent mci = new MultiplayerCombatIntent(leaveToMetaLobby);
		us.intent = mci;
		us.combat = c;
		us.mySide = c.sides.get(flipped ? 1 : 0);
		us.setupGround = null;
		us.tool = UniScreen.NAVIGATE;
		c.partiallyRepairAllShips(false, false);
		c.initWheelsLegsTentaclesAndBarrels();
		c.physics = null;
		mci.initCombatProcess = new InitCombatProcess(c);
	}

	@Override
	public Rect2D placementLimits(int sideIndex, UniScreen us) {
		return sideIndex == 0 ? SingleCombatSetupIntent.LEFT_RECT : sideIndex == 1 ? SingleCombatSetupIntent.RIGHT_RECT : null;
	}

	public boolean allowMultiSelect() {
		return false;
	}

	public boolean drawAsBlueprint() {
		return false;
	}
}

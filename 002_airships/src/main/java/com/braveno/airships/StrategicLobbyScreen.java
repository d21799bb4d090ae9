/*
 * Runs a conquest lobby on each machine in a fixed order: input calls update first, which polls
 * every network message, hands it to the hoster on the initiator's machine, and reads the "frame"
 * messages itself. Frames carry the hoster's broadcasts (player list and settings), chat,
 * saved-game chunks and the start signal. Local actions never change the shown state directly:
 * they send a message and wait for the hoster's next update to come back. Render reads the last
 * received state, and start turns it into a CampaignWorld once startConquest arrives.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.braveno.airships.Lang._t;
import static com.braveno.airships.MyDraw.*;

/**
 * The lobby of a multiplayer conquest game (a channel made in MetaLobbyScreen): the players claim empire slots (or a
 * saved game's empires) with their empire's name and arms, or watch; the player who made the game (the initiator)
 * runs a StrategicSetupHoster, which keeps the players, their claims and the settings, sends them to all
 * ("hosterUpdate"), hands a saved game's data over in pieces and, once everyone is ready, starts the game. Then every
 * machine makes the same world: generated from the channel's seed (WorldGenScreen), or read from the saved game.
 */
public strictfp class StrategicLobbyScreen implements Screen {
	/** The size of the pieces a saved game is handed over in. */
	public static final int PART_SIZE = 30000;

	/**
	 * This player's arms as JSON, taken from g.getBestCOA() at first; sent with the greeting,
	 * readiness, name updates and when yielding a slot.
	 */
	public JSONObject armsJSON;
	/**
	 * Player id to lobby info; each hosterUpdate replaces the whole map, and canStart, start, chat
	 * names and the Ready button all read it.
	 */
	public HashMap<Integer,StrategicPlayerInfo> channelPlayers = new HashMap<>();
	public ArrayList<ChatMsg> chat = new ArrayList<>();
	public ScrollBar chatScrollBar = new ScrollBar();
	public TextField empireNameField = new TextField(30);
	public ScrollBar empiresScrollBar = new ScrollBar();
	public AirshipGame g;
	public String gameName;
	/**
	 * Only set on the initiator's machine, in processWelcome; it sees every polled message before
	 * this screen handles frames.
	 */
	public StrategicSetupHoster hoster;
	/**
	 * From the welcome; isHost compares it with this player's id.
	 */
	public int initiatorID;
	/**
	 * True when the channel resumes a saved game; until loadedGame exists, the others show
	 * receiving progress and Ready stays off.
	 */
	public boolean isResumeFromLoaded;
	public String lang;
	/** The saved game (packed JSON) of a resumed game; the initiator has it from the start, the others once handed over. */
	public JSONObject loadGameData;
	public CampaignWorld loadedGame;
	public ArrayList<ModInfo> modInfos = new ArrayList<>();
	public ScrollBar playerScrollBar = new ScrollBar();
	/**
	 * Once true, the name field takes no input and the arms editor and settings are disabled.
	 */
	public boolean readySent;
	/**
	 * The channel's seed from the welcome; passing it to CampaignWorld is what makes every machine
	 * generate the same world.
	 */
	public long seed;
	public boolean showSettingsTab;
	public boolean welcomeReceived;
	public String worldID;

	/**
	 * Handed on to the CampaignWorld in start; the server also goes back to MetaLobbyScreen on
	 * leave.
	 */
	private final Client client;
	private final Server server;
	private final TextField chatField = new TextField(500);
	// The settings as the hoster last sent them.
	private String difficulty = "NORMAL", size = "SMALL", seaLevel = "MIXED", monsterity = "DEFAULT", techSpeed = "NORMAL";
	/**
	 * Like the fields above, overwritten by each hosterUpdate.
	 */
	private int startingTechTier;
	private boolean rapidCommands;
	/**
	 * Non-null while the game data reloads for the channel's mods; update and render do nothing
	 * else until its tick reports done.
	 */
	private ModReloadProgressDialog mrpd;
	/**
	 * Set by the reload's failure callback; render then shows only a dialog whose button leaves
	 * the channel.
	 */
	private String error;
	/**
	 * Keeps the initiator from sending sealChannel and startConquest again on later hosterUpdates.
	 */
	private boolean started;
	/** The pieces of the saved game so far (others than the initiator), and the initiator's pieces to send. */
	private final ArrayList<String> gameDataParts = new ArrayList<>();
	/**
	 * Built once on the first host update: the compressed save cut into PART_SIZE pieces, e.g.
	 * 75000 characters give pieces of 30000, 30000 and 15000.
	 */
	private ArrayList<String> gameDataToSend;

	public StrategicLobbyScreen(AirshipGame g, Client client, Server server, JSONObject loadGameData) throws IOException {
		this.g = g;
		this.client = client;
		this.server = server;
		this.loadGameData = loadGameData;
		// The initiator reads its save at once, so only the other players need the chunks.
		if (loadGameData != null) { loadedGame = load(loadGameData, g); }
		armsJSON = g.getBestCOA().toJSON();
		empireNameField.help = _t("Empire_name");
		empireNameField.setText(AirshipGame.PREFS.get("empireName", g.playerName()));
		// The chat has the keyboard until the empire name is clicked (a click on either field gives it that one).
		empireNameField.focus = false;
		chatScrollBar.stickToBottom = true;
		chatScrollBar.offset = 100000;
	}

	/** A saved game as OpenMPGameMission hands it on: its parts (packed JSON or a save folder's) with its world, or the world alone. */
	public static CampaignWorld load(JSONObject data, AirshipGame g) throws IOException {
		// A "world" key marks packed data whose other parts are read through a PackedJSONInPipe;
		// otherwise the object is the world itself.
		boolean packed = data.has("world");
		return new CampaignWorld(packed ? data.getJSONObject("world") : data, g, true, packed ? new PackedJSONInPipe(data) : null);
	}

	private boolean isHost() {
		return initiatorID == g.playerID();
	}

	/** Takes the channel's welcome: the game's ids, its initiator (who hosts) and mods; greets the hoster. */
	public boolean processWelcome(JSONObject msg) {
		// Returns false, after showing an error, as soon as a listed mod is neither available nor
		// cached; modInfos then holds only the mods before it.
		JSONObject info = msg.getJSONObject("info");
		worldID = info.optString("worldID", info.optString("joinID", "mp"));
		initiatorID = info.getInt("initiatorID");
		lang = info.optString("lang", "en");
		isResumeFromLoaded = info.optBoolean("isResumeFromLoaded", false);
		gameName = info.optString("name", "");
		seed = msg.getLong("seed");
		welcomeReceived = true;
		modInfos = new ArrayList<>();
		JSONArray mods = info.optJSONArray("mods");
		ArrayList<String> ids = new ArrayList<>();
		// Mods match only if the counts are equal and every listed mod is enabled here; e.g. two
		// enabled mods and a channel listing two, one of them disabled, gives false and a reload.
		boolean same = Mod.getEnabledMods().size() == (mods == null ? 0 : mods.length());
		for (int i = 0; mods != null && i < mods.length(); i++) {
			ModInfo mi = new ModInfo(mods.getJSONObject(i).getString("id"), mods.getJSONObject(i).getLong("checksum"));
			mi.isAvailable = Mod.isAvailable(mi.id, mi.checksum) || Mod.isCached(mi.id, mi.checksum);
			if (!mi.isAvailable) {
				g.showError(_t("unable_to_load_mp_mods") + "\n" + mi.id);
				return false;
			}
			Mod m = Mod.getById(mi.id);
			same &= m != null && m.isCurrentlyEnabled();
			modInfos.add(mi);
			ids.add(mi.id);
		}
		// The reload loads exactly the channel's mod ids; its failure callback sets error.
		if (!same) {
			Mod.overrideModsToLoad(ids, null);
			mrpd = new ModReloadProgressDialog(true, null, new Runnable() { @Override public void run() { error = _t("unable_to_load_mp_mods"); } });
		}
		// The hoster is also given the welcome message itself.
		if (isHost()) {
			hoster = new StrategicSetupHoster(g, loadedGame);
			hoster.processMessage(msg);
		}
		hello();
		return true;
	}

	/**
	 * Every player message carries the sender's id and name, so the hoster can tell whose claim or
	 * readiness it is.
	 */
	private JSONObject me(String type) {
		return Client.msg(type).put("id", g.playerID()).put("name", g.playerName());
	}

	private void hello() {
		g.sendMessage(me("helloStrategic").put("empireName", empireNameField.getText()).put("arms", armsJSON));
	}

	public void claimEmpire(int index, JSONObject arms, String empireName) {
		g.sendMessage(me("claimEmpire").put("empireIndex", index).put("empireName", empireName).put("arms", arms));
	}

	/**
	 * Claims by index into the saved game's empire list, keeping that empire's own arms and name.
	 */
	public void claimLoadedEmpire(Empire e) {
		claimEmpire(loadedGame.map.empires.indexOf(e), e.arms.toJSON(), e.name);
	}

	/**
	 * Index -1 means no empire: canStart and start treat -1 as unclaimed.
	 */
	public void yieldEmpire() {
		claimEmpire(-1, armsJSON, empireNameField.getText());
	}

	/**
	 * The name is kept in the preferences, where the constructor reads it the next time.
	 */
	public void sendEmpireNameAndArmsUpdate() {
		AirshipGame.PREFS.put("empireName", empireNameField.getText());
		g.sendMessage(me("strategicEmpireAndArms").put("empireName", empireNameField.getText()).put("arms", armsJSON));
	}

	/**
	 * A resumed game sends no name or arms, since its empires come from the save.
	 */
	private void sendReady() {
		readySent = true;
		if (loadedGame != null) {
			g.sendMessage(me("strategicResumeReady"));
		} else {
			g.sendMessage(me("strategicReady").put("empireName", empireNameField.getText()).put("arms", armsJSON));
		}
	}

	/**
	 * Only sends the settings; the local fields and the toggles change when the hoster's update
	 * echoes them back.
	 */
	private void sendSettings(String difficulty, String size, String seaLevel, String monsterity, String techSpeed, int tier, boolean rapid) {
		g.sendMessage(Client.msg("strategicSizeAndDifficulty").put("difficulty", difficulty).put("size", size).put("seaLevelSetting", seaLevel)
				.put("monsterity", monsterity).put("techSpeed", techSpeed).put("startingTechTier", tier).put("strategicRapidCommands", rapid));
	}

	/**
	 * Channel 0 is the meta lobby; helloSent is cleared so the greeting is sent again there.
	 */
	private void leave() {
		g.sendMessage(Client.msg("changeChannel").put("id", 0));
		g.helloSent = false;
		g.s = new MetaLobbyScreen(g, server);
	}

	/** The network side of the lobby, also while the arms are edited (CoatEditor calls it); true if the screen changed. */
	public boolean update(Input in, int ms) {
		// On a lost connection, a successful reconnect resumes under the old player id; otherwise
		// the player is sent back to the main menu with an error.
		if (!g.isConnected()) {
			int oldID = g.playerID();
			if (g.completelyReconnectClient()) {
				g.s = new ResumeScreen(g, this, oldID, 1, gameName);
			} else {
				g.s = new MainMenu(g, MainMenu.Submenu.MAIN);
				g.showError(_t("Connection_lost"));
			}
			return true;
		}
		// The messages wait while the game data is reloaded for the channel's mods (they may need it: a saved game).
		if (mrpd != null) {
			if (mrpd.tick(in)) { mrpd = null; }
			return false;
		}
		// The host sends at most one chunk per update, and only while fewer than 8 messages wait
		// to go out, so a large save does not flood the connection; the index is counted in the
		// hoster.
		if (hoster != null && loadGameData != null) {
			if (gameDataToSend == null) {
				gameDataToSend = new ArrayList<>();
				String d = Compression.compressToString(loadGameData.toString());
				for (int i = 0; i < d.length(); i += PART_SIZE) { gameDataToSend.add(d.substring(i, StrictMath.min(d.length(), i + PART_SIZE))); }
			}
			if (hoster.gameDataChunksSent < gameDataToSend.size() && g.outQueueSize() < 8) {
				g.sendMessage(Client.msg("gameDataChunk").put("index", hoster.gameDataChunksSent).put("total", gameDataToSend.size()).put("data", gameDataToSend.get(hoster.gameDataChunksSent)));
				hoster.gameDataChunksSent++;
			}
		}
		JSONObject m;
		// Returns as soon as a frame starts the game, leaving any later messages unpolled.
		while ((m = g.pollMessage()) != null) {
			if (hoster != null) { hoster.processMessage(m); }
			if (m.optString("type").equals("frame") && frame(m)) { return true; }
		}
		return false;
	}

	/**
	 * Handles a frame's messages in order and returns true only on startConquest, after start has
	 * replaced the screen.
	 */
	private boolean frame(JSONObject f) {
		JSONArray ms = f.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			String type = m.optString("type");
			if (type.equals("hosterUpdate")) {
				HashMap<Integer, StrategicPlayerInfo> ps = new HashMap<>();
				JSONArray pa = m.getJSONArray("players");
				for (int j = 0; j < pa.length(); j++) {
					JSONObject p = pa.getJSONObject(j);
					StrategicPlayerInfo spi = new StrategicPlayerInfo(p.getInt("id"), p.getString("name"), p.optString("empireName", null), p.optJSONObject("arms"));
					spi.ready = p.getBoolean("ready");
					spi.claimedEmpireIndex = p.getInt("claimedEmpireIndex");
					ps.put(spi.id, spi);
				}
				channelPlayers = ps;
				difficulty = m.getString("difficulty");
				size = m.getString("size");
				seaLevel = m.getString("seaLevelSetting");
				monsterity = m.getString("monsterity");
				techSpeed = m.getString("techSpeed");
				startingTechTier = m.getInt("startingTechTier");
				rapidCommands = m.getBoolean("strategicRapidCommands");
				// Checked on every hosterUpdate on the initiator's machine; started is set before
				// sending, so the start goes out once.
				if (hoster != null && !started && canStart()) {
					started = true;
					g.sendMessage(Client.msg("sealChannel"));
					g.sendMessage(Client.msg("startConquest"));
				}
			} else if (type.equals("chat")) {
				// A sender missing from the player list is shown as "?" with no arms.
				StrategicPlayerInfo spi = channelPlayers.get(m.optInt("id"));
				PlayerInfo pi = new PlayerInfo(m.optInt("id"), spi == null ? "?" : spi.name);
				pi.armsJSON = spi == null ? null : spi.armsJSON;
				chat.add(new ChatMsg(pi, m.getString("text"), new DateTime()));
			} else if (type.equals("gameDataChunk") && loadGameData == null) {
				// A chunk is kept only if its index is the next one expected, so repeats and
				// out-of-order chunks are dropped; with total 3, indexes 0, 1 and 2 complete the
				// save.
				if (m.getInt("index") == gameDataParts.size()) { gameDataParts.add(m.getString("data")); }
				if (gameDataParts.size() == m.getInt("total")) {
					try {
						loadGameData = new JSONObject(Compression.decompressFromString(String.join("", gameDataParts)));
						loadedGame = load(loadGameData, g);
					} catch (Exception e) {
						g.reportError(_t("Unable_to_load_game"), e, null, false);
						loadGameData = null;
						gameDataParts.clear();
					}
				}
			} else if (type.equals("startConquest")) {
				start();
				return true;
			}
		}
		return false;
	}

	/** Everyone ready, some empire claimed, and each saved game's player empire claimed. */
	private boolean canStart() {
		boolean claimed = false;
		for (StrategicPlayerInfo spi : channelPlayers.values()) {
			if (!spi.ready) { return false; }
			claimed |= spi.claimedEmpireIndex != -1;
		}
		if (loadedGame != null) {
			for (int i = 0; i < loadedGame.map.empires.size(); i++) {
				if (!loadedGame.map.empires.get(i).playerControlled) { continue; }
				boolean taken = false;
				for (StrategicPlayerInfo spi : channelPlayers.values()) { taken |= spi.claimedEmpireIndex == i; }
				if (!taken) { return false; }
			}
		}
		return claimed;
	}

	/** Makes the world on this machine as on every other: generated from the seed, or the saved game's. */
	private void start() {
		// Sorted by slot; if two players claim the same slot, the one met later in the map
		// replaces the earlier.
		TreeMap<Integer, StrategicPlayerInfo> bySlot = new TreeMap<>();
		for (StrategicPlayerInfo spi : channelPlayers.values()) {
			if (spi.claimedEmpireIndex != -1) { bySlot.put(spi.claimedEmpireIndex, spi); }
		}
		CampaignWorld w;
		if (loadedGame != null) {
			w = loadedGame;
			// All empires are cleared first, so only claimed ones end up player-controlled.
			for (Empire e : w.map.empires) { e.playerControlled = false; }
			for (StrategicPlayerInfo spi : bySlot.values()) {
				spi.empire = w.map.empires.get(spi.claimedEmpireIndex);
				spi.empire.playerControlled = true;
				spi.empire.playerName = spi.name;
			}
		} else {
			List<StrategicSetupInfo> infos = new ArrayList<>();
			// This machine's position among the setup infos; stays -1 when this player claimed no
			// empire.
			int playerIndex = -1;
			for (StrategicPlayerInfo spi : bySlot.values()) {
				if (spi.id == g.playerID()) { playerIndex = infos.size(); }
				infos.add(new StrategicSetupInfo(spi.empireName, spi.getArms(), spi.name, spi));
			}
			// The language tag takes hyphens, so e.g. "pt_BR" becomes "pt-BR".
			w = new CampaignWorld(worldID, seed, MapSize.ofName(size), DifficultyLevel.ofName(difficulty), g, infos, playerIndex, Locale.forLanguageTag(lang.replace('_', '-')),
					SeaLevelSetting.ofName(seaLevel), MonsterSetting.ofName(monsterity), TechSpeedSetting.ofName(techSpeed), startingTechTier, rapidCommands);
		}
		w.channelPlayers = channelPlayers;
		w.gameName = gameName;
		w.mpClient = client;
		w.mpServer = server;
		// Each channel player's speed vote starts at STOP before the votes are tallied.
		for (int id : channelPlayers.keySet()) { w.speedVoters.put(id, CampaignWorld.Speed.STOP); }
		w.updateSpeedVote();
		// A saved world is set up and shown at once; a new one goes through WorldGenScreen to be
		// generated.
		if (loadedGame != null) {
			w.setupPlayer();
			w.initStoredStateChain();
			g.s = new StrategicScreen(g, w);
		} else {
			g.s = new WorldGenScreen(w, g);
		}
	}

	@Override public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// update runs first; when it changed the screen, or a reload or error dialog is up, no
		// input is taken.
		if (update(in, ms) || mrpd != null || error != null) { return; }
		chatField.input(in, cursor, click, ms);
		if (!readySent) { empireNameField.input(in, cursor, click, ms); }
		if (in.keyPressed("ENTER") && drawState.canClick()) {
			drawState.hasClicked();
			// Enter sends the empire name if that field has focus and is not empty, else any chat
			// text.
			if (empireNameField.focus && !empireNameField.getText().isEmpty()) {
				sendEmpireNameAndArmsUpdate();
			} else if (!chatField.getText().isEmpty()) {
				g.sendMessage(Client.msg("chat").put("id", g.playerID()).put("text", chatField.getText()));
				chatField.setText("");
			}
		}
		if (in.keyPressed("ESCAPE") && drawState.canClick()) {
			drawState.hasClicked();
			leave();
		}
	}

	@Override public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.rect(AGame.SKY, 0, 0, sm.width, sm.height);
		d.drawBG(SCREEN_BG, sm);
		if (mrpd != null) {
			// The game data is being reloaded (the channel's mods): nothing that reads it is drawn meanwhile.
			mrpd.render(d, sm, hs, cursor);
			return;
		}
		d.drawTopBar(sm);
		d.text(_t("Conquest_game_x", gameName == null ? "" : gameName), AGame.BIG_FOUNT, SIDE_CLEARANCE, TOP_BAR_INSET);
		int x2 = sm.width - SIDE_CLEARANCE;
		x2 -= d.bw(_t("Leave"));
		d.button(x2, TOP_BAR_INSET, d.bw(_t("Leave")), _t("Leave"), new Runnable() { @Override public void run() { leave(); } });
		x2 -= d.bw(_t("Ready")) + BUTTON_SPACING;
		// A resumed game can be readied only once its save is here.
		boolean haveGame = !isResumeFromLoaded || loadedGame != null;
		// Ready also needs this player to be in the hoster's list already.
		d.goldbutton(x2, TOP_BAR_INSET, d.bw(_t("Ready")), _t("Ready"), null, new InputRunnable() { @Override public void run(Input in) { sendReady(); } },
				!readySent && haveGame && mrpd == null && channelPlayers.containsKey(g.playerID()));
		// Arms and settings only matter for a new world, so a saved game shows neither button.
		if (loadedGame == null) {
			x2 -= d.bw(_t("Edit_Arms")) + BUTTON_SPACING;
			d.button(x2, TOP_BAR_INSET, d.bw(_t("Edit_Arms")), _t("Edit_Arms"), null, new Runnable() { @Override public void run() {
				g.s = new CoatEditor(g, StrategicLobbyScreen.this);
			} }, !readySent);
			x2 -= d.bw(_t("Settings")) + BUTTON_SPACING;
			d.toggle(x2, TOP_BAR_INSET, d.bw(_t("Settings")), _t("Settings"), null, new InputRunnable() { @Override public void run(Input in) {
				showSettingsTab = !showSettingsTab;
			} }, showSettingsTab, true);
		}

		int top = TOP_BAR_H + UI_SPACING, h = sm.height - top - SIDE_CLEARANCE;
		// Three columns: the left takes at least 400 or 35% of the width, the right at least 200
		// or 20%, the middle the rest; at width 1920 that is 672 and 384.
		int w1 = (int) StrictMath.max(400, sm.width * 0.35), w3 = (int) StrictMath.max(200, sm.width * 0.2);
		int x1 = SIDE_CLEARANCE, x3 = sm.width - SIDE_CLEARANCE - w3, xm = x1 + w1 + UI_SPACING, wm = x3 - UI_SPACING - xm;
		if (showSettingsTab && loadedGame == null) {
			renderSettings(d, x1, top, w1);
		} else if (loadedGame != null) {
			ArrayList<Empire> es = new ArrayList<>(loadedGame.map.empires);
			// A null entry follows the empires, as -1 follows the slots below.
			es.add(null);
			empiresScrollBar.draw(d, x1, top, w1, h, es, new EmpiresAdapter(this));
		} else if (isResumeFromLoaded) {
			// The total is not known here, so it shows as "?".
			d.text(_t("Receiving_the_game_x_of_y", gameDataParts.size(), "?"), AGame.FOUNT, x1, top);
		} else {
			ArrayList<Integer> slots = new ArrayList<>();
			// One slot per empire of the chosen map size, then -1, the unclaimed choice that
			// yieldEmpire sends.
			for (int i = 0; i < MapSize.ofName(size).empires; i++) { slots.add(i); }
			slots.add(-1);
			empiresScrollBar.draw(d, x1, top, w1, h, slots, new EmpireSlotsAdapter(this));
		}

		int y = top;
		if (loadedGame == null) {
			empireNameField.render(xm, y, wm, d, sm, hs, cursor);
			// A click on the name field gives it the keyboard and takes it from the chat.
			d.hook(xm, y, wm, textFieldH(), new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Hook.Type t) {
				empireNameField.focus = true;
				chatField.focus = false;
			} });
			y += textFieldH() + UI_SPACING;
		}
		// The chat list fills the space between the name field and the send row.
		chatScrollBar.draw(d, xm, y, wm, sm.height - SIDE_CLEARANCE - BUTTON_H - BUTTON_SPACING - y, chat, new ChatAdapter<ChatMsg>());
		int bw = d.bw(_t("Send"));
		chatField.render(xm, sm.height - SIDE_CLEARANCE - BUTTON_H, wm - bw - BUTTON_SPACING, d, sm, hs, cursor);
		d.hook(xm, sm.height - SIDE_CLEARANCE - BUTTON_H, wm - bw - BUTTON_SPACING, textFieldH(), new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Hook.Type t) {
			empireNameField.focus = false;
			chatField.focus = true;
		} });
		d.button(xm + wm - bw, sm.height - SIDE_CLEARANCE - BUTTON_H, bw, _t("Send"), null, new Runnable() { @Override public void run() {
			g.sendMessage(Client.msg("chat").put("id", g.playerID()).put("text", chatField.getText()));
			chatField.setText("");
		} }, !chatField.getText().isEmpty());

		ArrayList<StrategicPlayerInfo> ps = new ArrayList<>(channelPlayers.values());
		// Sorted by id, since the map's order is not fixed.
		Collections.sort(ps, (a, b) -> Integer.compare(a.id, b.id));
		playerScrollBar.draw(d, x3, top, w3, h, ps, new PlayerAdapter<StrategicPlayerInfo>() {
			@Override public void draw(StrategicPlayerInfo pi, MyDraw d, int x, int y, int width) {
				super.draw(pi, d, x, y, width);
				if (pi.ready) { d.text(TITLE_C + _t("Ready"), AGame.FOUNT, x + 32 + BUTTON_SPACING, y + AGame.FOUNT.lineHeight); }
			}
		});

		if (error != null) {
			// The hooks are cleared so only the error dialog can be clicked.
			d.getHooks().list.clear();
			d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, error, new Runnable() { @Override public void run() { leave(); } });
		}
	}

	/** The host's settings (the others see them, but only the host changes them, until ready). */
	private void renderSettings(MyDraw d, int x, int y, int w) {
		// Everyone sees the settings, but only the host can change them, and only before readying.
		final boolean on = isHost() && !readySent;
		// Two columns: size, difficulty and rapid commands on the left; sea level, monsters, tech
		// speed and tier on the right.
		int cw = (w - UI_SPACING) / 2, x0 = x, y0 = y;
		for (final MapSize s : Loadable.all(MapSize.class)) {
			d.toggle(x, y, cw, s.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				// Each toggle sends the full set of settings with one value changed.
				sendSettings(difficulty, s.name, seaLevel, monsterity, techSpeed, startingTechTier, rapidCommands);
			} }, s.name.equals(size), on);
			y += BUTTON_H + BUTTON_SPACING;
		}
		y += UI_SPACING;
		for (final DifficultyLevel dl : Loadable.all(DifficultyLevel.class)) {
			d.toggle(x, y, cw, dl.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				sendSettings(dl.name, size, seaLevel, monsterity, techSpeed, startingTechTier, rapidCommands);
			} }, dl.name.equals(difficulty), on);
			y += BUTTON_H + BUTTON_SPACING;
		}
		y += UI_SPACING;
		d.toggle(x, y, cw, _t("Rapid_Commands"), null, new InputRunnable() { @Override public void run(Input in) {
			sendSettings(difficulty, size, seaLevel, monsterity, techSpeed, startingTechTier, !rapidCommands);
		} }, rapidCommands, on);
		x = x0 + cw + UI_SPACING;
		y = y0;
		for (final SeaLevelSetting s : Loadable.all(SeaLevelSetting.class)) {
			d.toggle(x, y, cw, s.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				sendSettings(difficulty, size, s.name, monsterity, techSpeed, startingTechTier, rapidCommands);
			} }, s.name.equals(seaLevel), on);
			y += BUTTON_H + BUTTON_SPACING;
		}
		y += UI_SPACING;
		for (final MonsterSetting s : Loadable.all(MonsterSetting.class)) {
			d.toggle(x, y, cw, s.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				sendSettings(difficulty, size, seaLevel, s.name, techSpeed, startingTechTier, rapidCommands);
			} }, s.name.equals(monsterity), on);
			y += BUTTON_H + BUTTON_SPACING;
		}
		y += UI_SPACING;
		for (final TechSpeedSetting s : Loadable.all(TechSpeedSetting.class)) {
			d.toggle(x, y, cw, s.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				sendSettings(difficulty, size, seaLevel, monsterity, s.name, startingTechTier, rapidCommands);
			} }, s.name.equals(techSpeed), on);
			y += BUTTON_H + BUTTON_SPACING;
		}
		y += UI_SPACING;
		// Tiers run from one below the minimum to the maximum and are labelled one higher; with
		// tiers 1 to 4 that gives 0 to 4, labelled 1 to 5.
		for (int t = Tech.getMinTier() - 1; t <= Tech.getMaxTier(); t++) {
			final int tier = t;
			d.toggle(x, y, cw, _t("tier_x", "" + (tier + 1)), null, new InputRunnable() { @Override public void run(Input in) {
				sendSettings(difficulty, size, seaLevel, monsterity, techSpeed, tier, rapidCommands);
			} }, tier == startingTechTier, on);
			y += BUTTON_H + BUTTON_SPACING;
		}
	}

	@Override public ArrayList<String> music() { return AGame.NO_MUSIC; }

	@Override public String appearancePostfix() { return "DAY"; }

	@Override public boolean alwaysUseAppearancePostfix() { return false; }
}

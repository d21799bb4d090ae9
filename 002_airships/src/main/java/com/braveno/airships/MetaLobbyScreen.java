/*
 * Runs the online multiplayer lobby screen, showing the channel list, global chat and player list,
 * and letting the user join a channel or host a combat or conquest game. Each frame, input()
 * reconnects if needed, refreshes the channel list on a timer, drains server messages and routes
 * keys to whichever dialog is open, while render() draws the same layout and registers the button
 * callbacks that change that state. Hosting a combat game or resuming a conquest save first
 * reloads mods through a progress dialog and only then sends the create requests. A "welcome"
 * message for a nonzero channel replaces this screen with the game's own screen.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.braveno.airships.AGame.BIG_FOUNT;
import static com.braveno.airships.AGame.FOUNT;
import static com.braveno.airships.AGame.NO_MUSIC;
import static com.braveno.airships.Client.gmsg;
import static com.braveno.airships.Client.msg;
import static com.braveno.airships.Lang._t;
import static com.braveno.airships.MyDraw.*;

public class MetaLobbyScreen implements Screen {
	public static final Clr ALT = new Clr(44, 44, 44);
	private final AirshipGame g;
	private final Server server;
	/**
	 * Countdown in milliseconds while a join or create request is pending; input() lowers it by
	 * the frame time, and while it is above zero the lobby buttons are disabled.
	 */
	private int joining = 0;
	/**
	 * Saved conquest data waiting for the server's welcome; only a resume sets it, and
	 * pollMessageAndProcess hands it to the strategic lobby.
	 */
	private JSONObject joiningData;
	private final TextField chatField = new TextField(500);
	private String error;
	/**
	 * Set when the connection is lost, so that dismissing the error dialog also leaves the lobby.
	 */
	private boolean leaveAfterErrorDismiss;
	
	public MetaLobbyScreen(AirshipGame ag, Server server) {
		this.g = ag;
		this.server = server;
		resetMods();
		// Starts the chat view scrolled far down, at the newest messages.
		chatScrollBar.offset = 100000;
		availableMods = Mod.getAvailableMods();
		// enabledMods is static and survives between visits, so any mod that is no longer
		// installed is removed from it here.
		Iterator<Mod> modI = enabledMods.iterator();
		while (modI.hasNext()) {
			if (!availableMods.contains(modI.next())) {
				modI.remove();
			}
		}
	}
	
	/**
	 * Only acts if an earlier create or resume replaced the mod set; it clears that override and
	 * reloads. If the reload's callback runs, it reports an error and leaves the lobby.
	 */
	private strictfp void resetMods() {
		if (Mod.areModsToLoadOverridden()) {
			Mod.overrideModsToLoad(null, null);
			mrpd = new ModReloadProgressDialog(false, null, new Runnable() {
				@Override public void run() {
					g.showError(Lang._t("Unable_to_reset_mods"));
					leave();
				}
			});
		}
	}
	
	private strictfp void refreshChannels() {
		g.sendMessage(msg("listChannels"));
	}
	
	/**
	 * Handles one queued server message. Returns true when a message was consumed and polling
	 * should go on. Returns false when the queue is empty, or when a welcome for a real channel
	 * arrived and this screen is being replaced, so the caller's loop stops draining messages
	 * meant for the next screen.
	 */
	private strictfp boolean pollMessageAndProcess(Input in) {
		JSONObject msg = g.pollMessage();
		if (msg != null) {
			// Channel ID 0 is not treated as joining a game, so such a welcome falls through and
			// is ignored.
			if (msg.get("type").equals("welcome") && msg.getInt("channelID") != 0) {
				String mode = msg.getJSONObject("info").optString("mode", "combat");
				if (mode.equals("combat")) {
					EnumSet<ShipType> shipTypes = EnumSet.allOf(ShipType.class);
					// With no "shipTypes" key every type is allowed. For example, ["AIRSHIP"]
					// allows airships only. A name that is not a ShipType constant makes valueOf
					// throw.
					if (msg.getJSONObject("info").has("shipTypes")) {
						JSONArray shipTypeNames = msg.getJSONObject("info").getJSONArray("shipTypes");
						shipTypes = EnumSet.noneOf(ShipType.class);
						for (int i = 0; i < shipTypeNames.length(); i++) {
							shipTypes.add(ShipType.valueOf(shipTypeNames.getString(i)));
						}
					}
					MultiplayerSetupIntent mpsi = new MultiplayerSetupIntent(
						msg.getBoolean("flipped"),
						g,
						server,
						msg.getJSONObject("info").getInt("costLimit"),
						msg.getJSONObject("info").optBoolean("oneShipOnly", false),
						shipTypes,
						msg.getJSONObject("info").getInt("techTier"),
						msg.getJSONObject("info").getBoolean("instantCommandRegeneration"),
						true,
						msg.getJSONObject("info").getString("combatID"));
					mpsi.channelName = msg.getJSONObject("info").getString("name");
					mpsi.seed = msg.getLong("seed");
					mpsi.channelID = msg.getInt("channelID");
					mpsi.leaveToMetaLobby = true;
					mpsi.welcomeReceived = true;
					// The combat screen loads the mods named in the handshake itself, so the
					// welcome is passed to doLoadModsFromHandshake before the screen is switched.
					mpsi.loadModsFromHandshake = true;
					UniScreen us = new UniScreen(g, mpsi);
					us.setupFleet = new ArrayList();
					mpsi.doLoadModsFromHandshake(msg, us);
					g.s = us;
				}
				if (mode.equals("conquest")) {
					try {
						StrategicLobbyScreen sls = new StrategicLobbyScreen(g, g.client, null, joiningData);
						// The resume data is used once; clearing it keeps a later conquest welcome
						// from reusing it.
						joiningData = null;
						// The screen is only switched if the welcome is accepted; otherwise the
						// lobby stays but still returns false below.
						if (sls.processWelcome(msg)) {
							g.s = sls;
						}
					} catch (IOException e) {
						g.reportError(Lang._t("Unable_to_load_game"), e, null, true);
						// Returns true so polling continues in the lobby after a failed conquest
						// load.
						return true;
					}
				}
				return false;
			}
			// A rejected join clears the countdown at once, so the buttons come back without
			// waiting the full 10 seconds.
			if (msg.get("type").equals("reject")) {
				error = Lang._t("Unable_to_join");
				joining = 0;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Host settings are static, so choices made in the combat setup dialog are kept the next time
	 * the lobby opens.
	 */
	private static int gameLimit = 2000;
	private static boolean oneShipOnly = false;
	private static boolean instantCommandRegeneration = false;
	private static final EnumSet<ShipType> allowedTypes = EnumSet.of(ShipType.AIRSHIP, ShipType.LANDSHIP);
	/**
	 * 100000 is the value the "all technology" toggle selects, as opposed to one specific tier.
	 */
	private static int techTier = 100000;
	private ArrayList<Mod> availableMods;
	private static final ArrayList<Mod> enabledMods = new ArrayList();
	private final ModsAdapter modsAdapter = new ModsAdapter(enabledMods);
	private final ScrollBar modsSB = new ScrollBar();
	/**
	 * Set by the dialog render methods so that input() can tick the mods scroll bar over the same
	 * area; it stays null until a dialog has been drawn.
	 */
	private Rect2D modsSBRect = null;
	
	private int gameRefreshTimer = 0;
	public static final int GAME_REFRESH_INTERVAL = 3000;

	@Override public strictfp void input(Input in, MyDraw.State drawState, Pt cursor,  Pt click, int ms) {
		// While the error dialog is open, input is ignored here; the dialog's own button callback
		// dismisses it.
		if (error != null) { return; }
		
		// Reconnection is tried only while disconnected and at most maxResumeAttempts times in
		// total. If a full reconnect succeeds, the rest of this frame is skipped.
		if (!g.isConnected() && resumeAttempts++ < LaunchSettings.maxResumeAttempts) {
			if (g.completelyReconnectClient()) { return; }
		}
		
		if (joining > 0) {
			joining = StrictMath.max(0, joining - ms);
		}
		ScreenMode sm = in.mode();
		// Must match the geometry in render(). For example, on a 1920-pixel-wide screen the
		// channel column is 768 pixels and the player column is 384; the player column appears
		// only on screens wider than 1000 pixels.
		int w = (int) StrictMath.max(500, sm.width * 0.4);
		int playersWidth = (int) StrictMath.max(200, sm.width * 0.2);
		boolean showPlayers = sm.width > 1000;
		
		chatScrollBar.stickToBottom = true;
		// The lobby scroll bars are not ticked while a setup dialog is open, so scrolling goes
		// only to the dialog's mods list.
		if (!setupDialog && !conquestSetupDialog) {
			channelScrollBar.tick(in,
				SIDE_CLEARANCE, TOP_BAR_H + UI_SPACING, w, sm.height - TOP_BAR_H - UI_SPACING - SIDE_CLEARANCE);
			chatScrollBar.tick(in,
				SIDE_CLEARANCE + w + UI_SPACING, TOP_BAR_H + UI_SPACING, sm.width - w - UI_SPACING - SIDE_CLEARANCE*2 - (showPlayers ? playersWidth + UI_SPACING : 0), sm.height - TOP_BAR_H - UI_SPACING - SIDE_CLEARANCE - BUTTON_H - BUTTON_SPACING);
			if (showPlayers) {
				playerScrollBar.tick(in,
						sm.width - playersWidth - SIDE_CLEARANCE, TOP_BAR_H + UI_SPACING, playersWidth, sm.height - TOP_BAR_H - UI_SPACING - SIDE_CLEARANCE - BUTTON_H - BUTTON_SPACING);
			}
		}
		
		if (g.client == null || g.client.isDisconnected()) {
			error = Lang._t("mp_server_conn_failed");
			leaveAfterErrorDismiss = true;
		}
		if (mrpd != null) {
			// The dialog's tick can run callbacks. The reference is only cleared if mrpd still
			// points to the same dialog, so a newer dialog created during the tick is not thrown
			// away.
			final ModReloadProgressDialog myMrpd = mrpd;
			if (mrpd.tick(in) && myMrpd == mrpd) {
				mrpd = null;
			}
		}
		if (g.isConnected()) {
			gameRefreshTimer += ms;
			// Asks for the list on the first connected frame and then every GAME_REFRESH_INTERVAL
			// ms. At about 16 ms per frame, that is roughly once every 188 frames.
			if (!g.channelsLoaded || gameRefreshTimer >= GAME_REFRESH_INTERVAL) {
				refreshChannels();
				g.channelsLoaded = true;
				gameRefreshTimer = 0;
			}
			// Drains every queued message this frame, stopping once one switches screens.
			while (pollMessageAndProcess(in)) {}
			// Text fields and Enter only work while no mod reload is running and no mod error is
			// shown.
			if (mrpd == null && !unableToLoadCorrectMods) {
				if (conquestSetupDialog) {
					gameNameField.input(in, cursor, click, ms);
					if (modsSBRect != null) {
						modsSB.tick(in, (int) modsSBRect.x, (int) modsSBRect.y, (int) modsSBRect.w, (int) modsSBRect.h);
					}
					if (in.keyPressed("ENTER") && drawState.canClick() && !gameNameField.getText().isEmpty()) {
						prepareForCreatingConquestGame(gameNameField.getText(), enabledMods);
						drawState.hasClicked();
						conquestSetupDialog = false;
					}
				} else if (setupDialog) {
					gameNameField.input(in, cursor, click, ms);
					if (modsSBRect != null) {
						modsSB.tick(in, (int) modsSBRect.x, (int) modsSBRect.y, (int) modsSBRect.w, (int) modsSBRect.h);
					}
					// Enter follows the same rules as the Create button: a name is required and at
					// least one ship type must be allowed.
					if (in.keyPressed("ENTER") && drawState.canClick() && !gameNameField.getText().isEmpty() && !allowedTypes.isEmpty()) {
						prepareForCreatingGame(gameNameField.getText(), gameLimit, oneShipOnly, enabledMods, allowedTypes, techTier, instantCommandRegeneration);
						drawState.hasClicked();
						setupDialog = false;
					}
				} else {
					chatField.input(in, cursor, click, ms);
					// keyDown fires on every frame the key is held, but sending clears the field,
					// so the empty-text check stops a second send.
					if (in.keyDown("ENTER") && drawState.canClick() && !chatField.getText().isEmpty()) {
						sendChat();
					}
				}
			}
		}
		// The mod-failure dialog takes all remaining input. Returning here keeps the same Escape
		// from also closing a dialog or leaving the lobby.
		if (unableToLoadCorrectMods) {
			if (in.keyPressed("ENTER") || in.keyPressed("ESCAPE")) {
				unableToLoadCorrectMods = false;
				resetMods();
			}
			return;
		}
		// Escape closes the topmost dialog first and only leaves the lobby when none is open. It
		// is ignored while mods are reloading.
		if (in.keyPressed("ESCAPE") && mrpd == null) {
			if (conquestSetupDialog) {
				conquestSetupDialog = false;
			} else if (setupDialog) {
				setupDialog = false;
			} else {
				leave();
			}
		}
	}
	
	private strictfp void leave() {
		// With the multiplayer chat overlay enabled, the client connection is kept open after
		// leaving.
		if (!AirshipGame.multiplayerChatOverlay) {
			g.disconnectClient();
		}
		// A non-null server means this lobby hosts a local server, which is closed and
		// unregistered from the game.
		if (server != null) {
			server.close();
			g.lanServer = null;
		}
		g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER);
	}
	
	private strictfp void sendChat() {
		g.sendMessage(gmsg("globalChat").put("id", g.myID).put("text", chatField.getText()));
		chatField.setText("");
	}
	
	private class ChannelAdapter implements ScrollBar.ScrollElementAdapter<ChannelInfo> {

		@Override
		public strictfp
		int getHeight(ChannelInfo ci, MyDraw d, int availableWidth) {
			// Text height, wrapped to the width left after the insets and the Join button, is used
			// with a minimum of one button height. SCROLL_EL_SPACING adds the gap to the next
			// entry; draw() uses the same formula without it, so the two must stay in step.
			return StrictMath.max((int) d.textSize(ci.name, FOUNT, 0, 0, availableWidth - PANEL_INSET * 3 - d.bw(_t("Join"))).height, BUTTON_H) + PANEL_INSET * 2 - FOUNT.lineHeight + FOUNT.height + SCROLL_EL_SPACING;
		}

		@Override
		public strictfp
		void draw(final ChannelInfo ci, MyDraw d, int x, int y, int width) {
			int bw = d.bw(_t("Join"));
			int height = StrictMath.max((int) d.textSize(ci.name, FOUNT, 0, 0, width - PANEL_INSET * 3 - bw).height, BUTTON_H) + PANEL_INSET * 2 - FOUNT.lineHeight + FOUNT.height;
			d.drawPanel(x, y, width, height);
			d.text(ci.name, FOUNT, x + PANEL_INSET, y + PANEL_INSET, width - PANEL_INSET * 3 - bw);
			// Join is disabled while another request is pending or when the channel reports that
			// it cannot be joined.
			d.button(x + width - PANEL_INSET - bw, y + PANEL_INSET, bw, _t("Join"), null, new Runnable() { @Override public strictfp void run() { doJoin(ci); }}, !isJoining() && ci.canJoin());
		}
		
	}
	
	private strictfp void doJoin(ChannelInfo ci) {
		// Blocks further joins and the lobby buttons for up to 10 seconds, or until a welcome or
		// reject arrives.
		joining = 10000;
		g.sendMessage(msg("changeChannel").put("id", ci.id));
	}
	
	private strictfp void showGameSetupDialog() {
		setupDialog = true;
		// Rescans installed mods each time the dialog opens, so the list is current.
		availableMods = Mod.getAvailableMods();
		gameNameField.focus = true;
		gameNameField.reset();
		// Prefills the name last used, which prepareForCreatingGame stores in the preferences.
		gameNameField.setText(AirshipGame.PREFS.get("multiplayerGameName", ""));
	}
	
	private strictfp void showGameConquestSetupDialog() {
		conquestSetupDialog = true;
		availableMods = Mod.getAvailableMods();
		gameNameField.focus = true;
		gameNameField.reset();
		gameNameField.setText(AirshipGame.PREFS.get("multiplayerGameName", ""));
	}
	
	private strictfp void resumeConquestGame() {
		FileScreen.Backend b = StrategicScreen.savesList();
		// Opens the save picker; the ResumeConquestMission receives this lobby so it can work with
		// it after a save is chosen.
		g.s = new FileScreen(b, new ResumeConquestMission(g, b, this), new SaveHelperWidget(b), new DateInfo(b), "saves", 1, true);
	}
	
	private final TextField gameNameField = new TextField(50);
	
	/**
	 * The parameters shadow the static settings of the same names. The values are copied into
	 * instance fields, allowedTypes included, so toggling the dialog later does not change the
	 * pending game. The actual create waits until the mod reload dialog runs its first callback.
	 */
	private strictfp void prepareForCreatingGame(String name, final int costLimit, final boolean oneShipOnly, final ArrayList<Mod> enabledMods, final EnumSet<ShipType> allowedTypes, final int techTier, final boolean instantCommandRegeneration) {
		AirshipGame.PREFS.put("multiplayerGameName", name);
		AirshipGame.PREFS.save();
		ArrayList<String> modL = new ArrayList();
		for (Mod m : enabledMods) {
			modL.add(m.id);
		}
		Mod.overrideModsToLoad(modL, null);
		this.gameName = name;
		this.gameCostLimit = costLimit;
		this.gameOneShipOnly = oneShipOnly;
		this.gameAllowedTypes = EnumSet.copyOf(allowedTypes);
		this.gameTechTier = techTier;
		this.gameInstantCommandRegeneration = instantCommandRegeneration;
		mrpd = new ModReloadProgressDialog(true, new Runnable() { @Override public strictfp void run() { doCreateGame(enabledMods); }}, new Runnable() { @Override public strictfp void run() { unableToLoadCorrectMods = true; }});
	}
	
	/**
	 * Unlike combat, no mod reload happens here; the selected mods are sent straight to the
	 * server.
	 */
	private strictfp void prepareForCreatingConquestGame(String name, final ArrayList<Mod> enabledMods) {
		AirshipGame.PREFS.put("multiplayerGameName", name);
		AirshipGame.PREFS.save();
		this.gameName = name;
		doCreateConquestGame(enabledMods);
	}
	
	/**
	 * Maps each locale's language tag to the mod's name in that language, for example "en-US" to
	 * the English name.
	 */
	public static strictfp JSONObject modNames(Mod m) {
		JSONObject o = new JSONObject();
		for (Locale l : m.name.keySet()) {
			o.put(l.toLanguageTag(), m.name.get(l));
		}
		return o;
	}
	
	private strictfp void doCreateGame(ArrayList<Mod> modsThatShouldBeEnabled) {
		// After the reload, every requested mod must actually be enabled; otherwise the mod error
		// dialog is shown and nothing is sent.
		for (Mod m : modsThatShouldBeEnabled) {
			if (!m.isCurrentlyEnabled()) {
				unableToLoadCorrectMods = true;
				return;
			}
		}
		
		JSONArray modsA = new JSONArray();
		// The list sent is the set of mods actually loaded, with checksums, rather than the
		// requested list.
		for (Mod m : Mod.getEnabledMods()) {
			modsA.put(new JSONObject().put("id", m.id).put("checksum", m.getCachedChecksum()).put("name", MetaLobbyScreen.modNames(m)));
		}
		JSONArray typesA = new JSONArray();
		for (ShipType t : gameAllowedTypes) {
			typesA.put(t.name());
		}
		joining = 10000;
		// A fresh game has no resume data, so any left over from an earlier attempt is discarded.
		joiningData = null;
		g.sendMessage(gmsg("createGame").put("id", g.myID).put("name", gameName));
		g.sendMessage(msg("createChannel").put("info", new JSONObject().
				put("name", gameName).
				put("combatID", "" + System.currentTimeMillis() + "_" + AGame.ANIM_R.nextInt()).
				put("mode", "combat").
				put("costLimit", gameCostLimit).
				put("oneShipOnly", gameOneShipOnly).
				put("instantCommandRegeneration", gameInstantCommandRegeneration).
				put("techTier", gameTechTier).
				put("mods", modsA).
				put("shipTypes", typesA).
				put("version", 102304)));
	}
	
	private strictfp void doCreateConquestGame(ArrayList<Mod> modsThatShouldBeEnabled) {
		JSONArray modsA = new JSONArray();
		// Sends the mods as selected in the dialog, not the set currently loaded, because no
		// reload was done for conquest.
		for (Mod m : modsThatShouldBeEnabled) {
			modsA.put(new JSONObject().put("id", m.id).put("checksum", m.getCachedChecksum()).put("name", MetaLobbyScreen.modNames(m)));
		}
		joining = 10000;
		joiningData = null;
		g.sendMessage(gmsg("createGame").put("id", g.myID).put("name", gameName));
		g.sendMessage(msg("createChannel").put("numPlayers", 0).put("info", new JSONObject().
				put("name", gameName).
				put("mode", "conquest").
				put("lang", Lang.currentLocale).
				put("worldID", "" + System.currentTimeMillis() + "_" + AGame.ANIM_R.nextInt()).
				put("initiatorID", g.myID).
				put("isResumeFromLoaded", false).
				put("mods", modsA).
				put("version", 102304)));
	}
	
	private strictfp void doResumeConquestGame(JSONObject data, ArrayList<Mod> modsThatShouldBeEnabled) {
		for (Mod m : modsThatShouldBeEnabled) {
			if (!m.isCurrentlyEnabled()) {
				unableToLoadCorrectMods = true;
				return;
			}
		}
		
		JSONArray modsA = new JSONArray();
		for (Mod m : Mod.getEnabledMods()) {
			modsA.put(new JSONObject().put("id", m.id).put("checksum", m.getCachedChecksum()).put("name", MetaLobbyScreen.modNames(m)));
		}		
		joining = 10000;
		// Kept until the welcome arrives, when the strategic lobby screen receives it.
		joiningData = data;
		g.sendMessage(gmsg("createGame").put("id", g.myID).put("name", gameName));
		// No worldID is sent for a resume, and isResumeFromLoaded marks the channel as coming from
		// a save.
		g.sendMessage(msg("createChannel").put("numPlayers", 0).put("info", new JSONObject().
				put("name", gameName).
				put("mode", "conquest").
				put("lang", Lang.currentLocale).
				put("initiatorID", g.myID).
				put("isResumeFromLoaded", true).
				put("mods", modsA).
				put("version", 102304)));
	}
	
	/**
	 * Resolves each mod ID stored in the save, stopping at the first one that is not installed. It
	 * then forces exactly those mods to load and resumes once the reload dialog's first callback
	 * runs.
	 */
	public strictfp void prepareForResumingConquestGame(final JSONObject world, final JSONObject data) {
		boolean modsFailed = false;
		final ArrayList<Mod> loadGameMods = new ArrayList();
		if (world.has("mods")) {
			JSONArray mods = world.getJSONArray("mods");
			for (int i = 0; i < mods.length(); i++) {
				Mod m = Mod.getById(mods.getJSONObject(i).getString("id"));
				if (m == null) {
					modsFailed = true;
					break;
				}
				loadGameMods.add(m);
			}
		}
		// Lists every ID in the save, including ones after a missing one, for the error text. For
		// example, IDs a and b give "a, b".
		StringBuilder modsList = new StringBuilder();
		JSONArray mods = world.has("mods") ? world.getJSONArray("mods") : new JSONArray();
		for (int i = 0; i < mods.length(); i++) {
			modsList.append(mods.getJSONObject(i).getString("id"));
			if (i != mods.length() - 1) {
				modsList.append(", ");
			}
		}
		// On failure the mod override is left untouched, so the current mods stay loaded.
		if (modsFailed) {
			g.showError(_t("unable_to_load_mp_mods") + "\n" + modsList.toString());
			return;
		}
		ArrayList<String> modL = new ArrayList();
		for (Mod m : loadGameMods) {
			modL.add(m.id);
		}
		Mod.overrideModsToLoad(modL, null);
		gameName = "Resumed game by " + g.playerName();
		mrpd = new ModReloadProgressDialog(true, new Runnable() { @Override public strictfp void run() { doResumeConquestGame(data, loadGameMods); }}, new Runnable() { @Override public strictfp void run() { unableToLoadCorrectMods = true; }});
	}
	/**
	 * Non-null while the mod reload dialog is showing; it blocks lobby text input and Escape.
	 */
	private ModReloadProgressDialog mrpd;
	private String gameName;
	/**
	 * Snapshot of the combat settings, taken by prepareForCreatingGame and read later by
	 * doCreateGame.
	 */
	private int gameCostLimit;
	private boolean gameOneShipOnly;
	private boolean unableToLoadCorrectMods;
	private EnumSet<ShipType> gameAllowedTypes;
	private int gameTechTier;
	private boolean gameInstantCommandRegeneration;
	
	private final ScrollBar channelScrollBar = new ScrollBar();
	private final ScrollBar chatScrollBar = new ScrollBar();
	private final ScrollBar playerScrollBar = new ScrollBar();
	
	/**
	 * Counts reconnect attempts made from input(); it is never reset here.
	 */
	public int resumeAttempts = 0;
	
	public strictfp void renderConquestSetupDialog(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		gameNameField.help = _t("Name");
		
		// The width is the widest of the button row, 40 characters, and each mod name next to its
		// "Enabled" label. Insets and the scroll bar are then added, and the result is clamped to
		// the screen.
		int w = d.bw(_t("Create_Game")) + BUTTON_SPACING + d.bw(_t("Cancel"));
		w = StrictMath.max(w, FOUNT.displayWidth * 40);
		for (Mod m : availableMods) {
			w = StrictMath.max(w, (int) d.textSize(m.getName(), FOUNT).x + UI_SPACING + d.tw(_t("Enabled")));
		}
		w += PANEL_INSET * 2 + ScrollBar.SCROLL_BAR_W;
		w = StrictMath.min(w, sm.width - SIDE_CLEARANCE * 2);
		
		int h = sm.height / 2;
		
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 2 - h / 2;
		
		d.drawShadowedWindow(x, y, w, h);
		
		x += WINDOW_INSET;
		y += WINDOW_INSET;
		w -= WINDOW_INSET * 2;
		h -= WINDOW_INSET * 2;
		d.text(_t("Create_Game"), BIG_FOUNT, x, y);
		y += BIG_FOUNT.lineHeight + UI_SPACING;
		h -= BIG_FOUNT.lineHeight + UI_SPACING;
		
		gameNameField.render(x, y, w, d, sm, hs, cursor);
		y += textFieldH() + UI_SPACING;
		h -= textFieldH() + UI_SPACING;
		
		// The mods list fills the height left after the title, the name field and the button row.
		int sbH = h - BUTTON_H - UI_SPACING;
		modsSB.draw(d, x, y, w, sbH, availableMods, modsAdapter);
		// Stored for input(), which ticks the scroll bar one frame later using this area.
		modsSBRect = new Rect2D(x, y, w, sbH);
		y += sbH + UI_SPACING;
		
		// Cancel and Create share the button row equally.
		int bw = (w - BUTTON_SPACING) / 2;
		d.button(x, y, bw, _t("Cancel"), null, new Runnable() { @Override public strictfp void run() { conquestSetupDialog = false; }});
		d.button(x + bw + BUTTON_SPACING, y, bw, _t("Create_Game"), null, new Runnable() { @Override public strictfp void run() {
			prepareForCreatingConquestGame(gameNameField.getText(), enabledMods);
			conquestSetupDialog = false;
		}}, !gameNameField.getText().isEmpty());
	}
	
	public strictfp void renderSetupDialog(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		gameNameField.help = _t("Name");
		
		int colsH = 0;
		
		int col1W = FOUNT.displayWidth * 12;
		col1W = StrictMath.max(col1W, d.tw(_t("One_Ship_Only")));
		col1W = StrictMath.max(col1W, d.tw(_t("Rapid_Commands")));
		for (ShipType t : ShipType.values()) {
			if (t == ShipType.BUILDING) { continue; }
			col1W = StrictMath.max(col1W, d.tw(_t(t.name() + "_plural")));
		}
		// Column one holds the name field, the two toggles and one toggle per ship type other than
		// BUILDING, which is 3 + (count - 1) rows. Each row is a button plus spacing, minus the
		// spacing after the last row.
		colsH = StrictMath.max(colsH, (BUTTON_H + BUTTON_SPACING) * (3 + ShipType.values().length - 1) - BUTTON_SPACING);

		int col2W = 40;
		for (int l : HostOrJoinGameScreen.COST_LIMITS) {
			col2W = StrictMath.max(col2W, d.tw("$" + l));
		}
		colsH = StrictMath.max(colsH, (BUTTON_H + BUTTON_SPACING) * (HostOrJoinGameScreen.COST_LIMITS.length) - BUTTON_SPACING);
		
		int col3W = 40;
		int maxTier = Tech.getMaxTier();
		// Offers one tier below the minimum, each labelled one higher than its value, so tier
		// min-1 is shown as the minimum.
		for (int tier = Tech.getMinTier() - 1; tier <= maxTier; tier++) {
			col3W = StrictMath.max(col3W, d.tw(_t("tier_x", "" + (tier + 1))));
		}
		col3W = StrictMath.max(col3W, d.tw(_t("all_technology")));
		// The tier rows run from min-1 to max, which is max - min + 2 rows, plus one for "all
		// technology". For example, min 1 and max 5 give 7 rows.
		colsH = StrictMath.max(colsH, (BUTTON_H + BUTTON_SPACING) * (Tech.getMaxTier() - Tech.getMinTier() + 3) - BUTTON_SPACING);

		int col4W = 100;
		for (Mod m : availableMods) {
			// Each mod name is measured at no more than 20 characters plus 40 pixels.
			int textW = StrictMath.min(FOUNT.displayWidth * 20 + 40, (int) d.textSize(m.getName(), FOUNT).x);
			col4W = StrictMath.max(col4W, textW + UI_SPACING + d.tw(_t("Enabled")));
		}
		// Narrow the mods column so the dialog fits on screen.
		col4W = StrictMath.min(col4W, sm.width - col1W - col2W - col3W - UI_SPACING*3 - WINDOW_INSET * 2 - PANEL_INSET * 2 - ScrollBar.SCROLL_BAR_W - SIDE_CLEARANCE * 2);
		col4W += PANEL_INSET * 2 + ScrollBar.SCROLL_BAR_W;
		
		
		int w = col1W + col2W + col3W + col4W + UI_SPACING * 3 + WINDOW_INSET * 2;
		
		// At cost limits of 20000 and above, a warning shares the bottom row with both buttons, so
		// the window is widened to fit all three.
		if (gameLimit >= 20000) {
			w = StrictMath.max(w, WINDOW_INSET * 2 + (int) d.textSize(_t("dangerous_cost_warning"), FOUNT).x + BUTTON_SPACING + d.bw(_t("Cancel")) + BUTTON_SPACING + d.bw(_t("Create_Combat")));
		}
		
		int h = WINDOW_INSET * 2 + BIG_FOUNT.lineHeight + UI_SPACING + colsH + UI_SPACING + BUTTON_H;
		
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 2 - h / 2;
		
		d.drawShadowedWindow(x, y, w, h);
		
		x += WINDOW_INSET;
		y += WINDOW_INSET;
		
		d.text(_t("Create_Combat"), BIG_FOUNT, x, y);
		y += BIG_FOUNT.lineHeight + UI_SPACING;
		
		h -= BIG_FOUNT.lineHeight + UI_SPACING + WINDOW_INSET * 2;
		w -= WINDOW_INSET * 2;
		
		int topY = y;
		int leftX = x;
		
		gameNameField.render(x, y, col1W, d, sm, hs, cursor);
		y += BUTTON_H + BUTTON_SPACING;
		d.toggle(x, y, col1W, _t("Rapid_Commands"), null, new InputRunnable() {
			@Override public strictfp void run(Input in) {
				instantCommandRegeneration = !instantCommandRegeneration;
			}
		}, instantCommandRegeneration, true);
		d.tooltip(x, y, col1W, BUTTON_H, _t("Rapid_Commands_tooltip"));
		y += BUTTON_H + BUTTON_SPACING;
		d.toggle(x, y, col1W, _t("One_Ship_Only"), null, new InputRunnable() {
			@Override public strictfp void run(Input in) {
				oneShipOnly =! oneShipOnly;
			}
		}, oneShipOnly, true);
		y += BUTTON_H + BUTTON_SPACING;
		// Toggles change the static settings directly, so the dialog reflects them on the next
		// frame.
		for (final ShipType t : ShipType.values()) {
			if (t == ShipType.BUILDING) { continue; }
			d.toggle(x, y, col1W, _t(t.name() + "_plural"), null, new InputRunnable() {
				@Override public strictfp void run(Input in) {
					if (allowedTypes.contains(t)) {
						allowedTypes.remove(t);
					} else {
						allowedTypes.add(t);
					}
				}
			}, allowedTypes.contains(t), true);
			y += BUTTON_H + BUTTON_SPACING;
		}
				
		y = topY;
		x = leftX + col1W + UI_SPACING;
		for (int i = 0; i < HostOrJoinGameScreen.COST_LIMITS.length; i++) {
			final int ii = i;
			// Selecting a limit makes it the only lit toggle, since each one lights only when it
			// equals gameLimit.
			d.toggle(x, y, col2W, "$" + HostOrJoinGameScreen.COST_LIMITS[i], null, new InputRunnable() {
				@Override public strictfp void run(Input in) {
					gameLimit = HostOrJoinGameScreen.COST_LIMITS[ii];
				}
			}, gameLimit == HostOrJoinGameScreen.COST_LIMITS[i], true);
			y += BUTTON_H + BUTTON_SPACING;
		}
		
		y = topY;
		x = leftX + col1W + col2W + UI_SPACING * 2;
		for (int tier = Tech.getMinTier() - 1; tier <= maxTier; tier++) {
			final int myTier = tier;
			d.toggle(x, y, col3W, _t("tier_x", "" + (myTier + 1)), null, new InputRunnable() {
				@Override public strictfp void run(Input in) {
					techTier = myTier;
				}
			}, techTier == myTier, true);
			y += BUTTON_H + BUTTON_SPACING;
		}
		d.toggle(x, y, col3W, _t("all_technology"), null, new InputRunnable() {
			@Override public strictfp void run(Input in) {
				techTier = 100000;
			}
		}, techTier == 100000, true);
		
		y = topY;
		x = leftX + col1W + col2W + col3W + UI_SPACING * 3;
		// The mods list is as tall as the tallest column.
		modsSB.draw(d, x, y, col4W, colsH, availableMods, modsAdapter);
		modsSBRect = new Rect2D(x, y, col4W, colsH);
		
		y = topY + colsH + UI_SPACING;
		x = leftX;
		
		if (gameLimit >= 20000) {
			d.text(_t("dangerous_cost_warning"), FOUNT, x, y);
		}
		// Create is right-aligned; Cancel sits to its left with BUTTON_SPACING between them.
		d.button(x + w - d.bw(_t("Create_Combat")), y, d.bw(_t("Create_Combat")), _t("Create_Combat"), null, new Runnable() { public strictfp void run() {
			prepareForCreatingGame(gameNameField.getText(), gameLimit, oneShipOnly, enabledMods, allowedTypes, techTier, instantCommandRegeneration);
			setupDialog = false;
		}}, !gameNameField.getText().isEmpty() && !allowedTypes.isEmpty());
		d.button(x + w - d.bw(_t("Create_Combat")) - BUTTON_SPACING - d.bw(_t("Cancel")), y, d.bw(_t("Cancel")), _t("Cancel"), null, new Runnable() { public strictfp void run() {
			setupDialog = false;
		}});
	}
	
	private boolean setupDialog;
	private boolean conquestSetupDialog;
	
	private final ChannelAdapter channelAdapter = new ChannelAdapter();
	private final ChatAdapter chatAdapter = new ChatAdapter();
	private final PlayerAdapter playerAdapter = new PlayerAdapter();
	
	@Override
	public strictfp
	void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		// Draws the lobby first, then any overlays in stacking order.
		d.rect(AGame.SKY, 0, 0, sm.width, sm.height);
		d.drawBG(SCREEN_BG, sm);
		
		d.drawTopBar(sm);
		
		int bw = d.bw(_t("Leave"));
		// The top-bar buttons are laid out from right to left, starting with Leave.
		int x2 = sm.width - bw - SIDE_CLEARANCE;
		d.button(x2, TOP_BAR_INSET, bw, _t("Leave"), null, new InputRunnable() { public strictfp void run(Input in) {
			leave();
		}}, !isJoining());
		
		bw = d.bw(_t("Create_Combat"));
		x2 -= bw + BUTTON_SPACING;
		d.button(x2, TOP_BAR_INSET, bw, _t("Create_Combat"), null, new InputRunnable() { public strictfp void run(Input in) {
			showGameSetupDialog();
		}}, g.isConnected() && !isJoining());
		
		bw = d.bw(_t("Create_Conquest_Game"));
		x2 -= bw + BUTTON_SPACING;
		d.button(x2, TOP_BAR_INSET, bw, _t("Create_Conquest_Game"), null, new InputRunnable() { public strictfp void run(Input in) {
			showGameConquestSetupDialog();
		}}, g.isConnected() && !isJoining());
		
		bw = d.bw(_t("Resume_Conquest_Game"));
		x2 -= bw + BUTTON_SPACING;
		d.button(x2, TOP_BAR_INSET, bw, _t("Resume_Conquest_Game"), null, new InputRunnable() { public strictfp void run(Input in) {
			resumeConquestGame();
		}}, g.isConnected() && !isJoining());
		
		bw = d.bw(_t("Refresh_List"));
		x2 -= bw + BUTTON_SPACING;
		d.button(x2, TOP_BAR_INSET, bw, _t("Refresh_List"), null, new InputRunnable() { public strictfp void run(Input in) {
			refreshChannels();
		}}, g.isConnected() && !isJoining());
		
		d.text(_t("Online_Multiplayer_Games") + " (" + (g.isReconnecting() ? _t("Reconnecting_") : g.ping() + " ping") + ")", AGame.BIG_FOUNT, SIDE_CLEARANCE, TOP_BAR_INSET);
		
		int x = SIDE_CLEARANCE;
		int y = TOP_BAR_H + UI_SPACING;
		// Uses the same widths as input(), so the scroll bars are ticked over the areas drawn
		// here.
		int w = (int) StrictMath.max(500, sm.width * 0.4);
		int h = sm.height - TOP_BAR_H - SIDE_CLEARANCE - UI_SPACING;
		
		channelScrollBar.draw(d, x, y, w, h, g.channels, channelAdapter);
		if (g.channels.isEmpty()) {
			d.text(g.channelsLoaded ? _t("No_games_available_Create_one_") : _t("Loading_games_"), AGame.FOUNT, x + PANEL_INSET, y + PANEL_INSET);
		}
		
		x = w + SIDE_CLEARANCE + UI_SPACING;
		w = sm.width - x - SIDE_CLEARANCE;
		h = h - BUTTON_H - BUTTON_SPACING;
		
		boolean showPlayers = sm.width > 1000;
		int playersWidth = (int) StrictMath.max(200, sm.width * 0.2);
		
		chatScrollBar.draw(d, x, y, w - (showPlayers ? playersWidth + UI_SPACING : 0), h, g.chat, chatAdapter);
		if (showPlayers) {
			playerScrollBar.draw(d, x + w - playersWidth, y, playersWidth, h, new ArrayList(g.players.values()), playerAdapter);
		}
		
		// Leaves room on the right for the 80-pixel Send button.
		chatField.render(x, sm.height - BUTTON_H - SIDE_CLEARANCE, w - 80 - BUTTON_SPACING, d, sm, hs, cursor);
		d.button(sm.width - 80 - SIDE_CLEARANCE, sm.height - BUTTON_H - SIDE_CLEARANCE, 80, _t("Send"), null, new InputRunnable() { public strictfp void run(Input in) {
			sendChat();
		}}, g.isConnected() && !isJoining());
		
		if (setupDialog) {
			// Clearing the hooks gathered from the lobby underneath means only the overlay drawn
			// next reacts to clicks. Each later overlay does the same, so the last one drawn is on
			// top.
			d.getHooks().list.clear();
			renderSetupDialog(d, sm, hs, cursor);
		}
		if (conquestSetupDialog) {
			d.getHooks().list.clear();
			renderConquestSetupDialog(d, sm, hs, cursor);
		}
		
		if (mrpd != null) {
			d.getHooks().list.clear();
			mrpd.render(d, sm, hs, cursor);
		}
		
		if (unableToLoadCorrectMods) {
			d.getHooks().list.clear();
			// Dismissing the mod error restores the default mod set.
			d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, _t("unable_to_load_mp_mods"), new Runnable() { public strictfp void run() { unableToLoadCorrectMods = false; resetMods(); }});
		}
		
		if (error != null) {
			d.getHooks().list.clear();
			d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, error, new Runnable() { public void run() {
				// If the connection was lost, dismissing the error also leaves the lobby.
				error = null;
				if (leaveAfterErrorDismiss) { leave(); }
			}});
		}
	}
	
	@Override public strictfp ArrayList<String> music() { return NO_MUSIC; }

	@Override public strictfp String appearancePostfix() { return "DAY"; }
	
	@Override public strictfp boolean alwaysUseAppearancePostfix() { return false; }
	
	private strictfp boolean isJoining() { return joining > 0; }
}

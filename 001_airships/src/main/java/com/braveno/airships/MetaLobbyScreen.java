/*
 * Runs the online multiplayer lobby. Each input tick counts down the join timer, scrolls the
 * channel, chat and player panels, polls server messages and sends keys to the chat field or to
 * whichever setup dialog is open, and render draws the same layout with any dialogs stacked on
 * top. Creating, resuming or joining a game takes two steps: a prepare method writes the wanted
 * mod ids into Mod.overriddenEnabledModIds and opens a ModReloadProgressDialog, whose first
 * Runnable sends the channel messages and whose second sets unableToLoadCorrectMods. A "welcome"
 * message with a non-zero channelID then replaces g.s with a combat or conquest screen, and a
 * "reject" message stops the join. The combat settings and the enabled mod list are static, so
 * they carry over between lobby instances.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaLobbyScreen implements Screen {
	public static final Clr ALT = new Clr(44, 44, 44);
	private final AirshipGame g;
	private final Server server;
	/**
	 * Countdown in milliseconds. A create or join sets it to 10000, and input lowers it by the
	 * frame time. While it is positive, isJoining() disables the lobby buttons. A reject or a
	 * failed mod check sets it back to 0.
	 */
	private int joining = 0;
	/**
	 * Save data for a resumed conquest game, handed to StrategicLobbyScreen when the welcome
	 * arrives and then cleared; null for new games.
	 */
	private JSONObject joiningData;

	private final TextField chatField = new TextField(50);
	/**
	 * While non-null, input returns at once and render shows this text in a message dialog.
	 */
	private String error;
	/**
	 * Makes dismissing the error dialog leave the lobby; set when the connection is lost.
	 */
	private boolean leaveAfterErrorDismiss;
	private boolean setupDialog;
	private boolean conquestSetupDialog;
	private final TextField gameNameField = new TextField(50);
	/**
	 * Static combat settings edited by the toggles in renderSetupDialog, so they persist for the
	 * next dialog and the next lobby.
	 */
	private static int gameLimit =  2000;
	private static boolean oneShipOnly = false;
	private static boolean instantCommandRegeneration = false;
	private static final EnumSet<ShipType> allowedTypes = EnumSet.of(ShipType.AIRSHIP, ShipType.LANDSHIP);
	/**
	 * 100000 is the value the "all_technology" toggle stores and tests for.
	 */
	private static int techTier = 100000;
	private ArrayList<Mod> availableMods;
	/**
	 * Static and shared with modsAdapter; the constructor drops entries that are no longer in the
	 * available list.
	 */
	private static final ArrayList<Mod> enabledMods = new ArrayList<>();
	private final ModsAdapter modsAdapter = new ModsAdapter(enabledMods);
	private final ScrollBar modsSB = new ScrollBar();
	/**
	 * Area where the open setup dialog last drew its mods list, so input can tick modsSB over the
	 * same area; null until a dialog has rendered once, and input skips the tick until then.
	 */
	private Rect2D modsSBRect = null;
	private int gameRefreshTimer = 0;
	public static final int GAME_REFRESH_INTERVAL = 3000;
	private final ScrollBar channelScrollBar = new ScrollBar();
	private final ScrollBar chatScrollBar = new ScrollBar();
	private final ScrollBar playerScrollBar = new ScrollBar();
	/**
	 * Active mod reload dialog, if any. While it is set, input ignores text fields and Escape, and
	 * render draws it over the lobby.
	 */
	private ModReloadProgressDialog mrpd;
	/**
	 * The game* fields hold the settings captured by the prepare methods, so the deferred create
	 * step sends the values from the moment of the click, not statics changed later.
	 */
	private String gameName;
	private int gameCostLimit;
	private boolean gameOneShipOnly;
	private boolean unableToLoadCorrectMods;
	private EnumSet<ShipType> gameAllowedTypes;
	private int gameTechTier;
	private boolean gameInstantCommandRegeneration;

	/**
	 * resetMods runs first, so a mod override left by an earlier create or join is dropped. A very
	 * large chat offset starts the chat view at its bottom.
	 */
	public MetaLobbyScreen(AirshipGame g, Server server) {
		this.g = g;
		this.server = server;
		resetMods();
		chatScrollBar.offset = 100000;
		availableMods = Mod.getAvailableMods();
		for (Iterator<Mod> it = enabledMods.iterator(); it.hasNext(); ) {
			if (!availableMods.contains(it.next())) {
				it.remove();
			}
		}
	}
	
	/**
	 * Acts only when an override is set: it clears the override and opens a reload dialog with no
	 * success action; if that reload fails, the error is shown and the lobby is left.
	 */
	private strictfp void resetMods() {
		if (Mod.overriddenEnabledModIds != null) {
			Mod.overriddenEnabledModIds = null;
			mrpd = new ModReloadProgressDialog(null, new Runnable() {
				@Override public void run() {
					g.showError(Lang._t("Unable_to_reset_mods"));
					leave();
				}
			});
		}
	}
	
	private strictfp void refreshChannels() {
		g.sendMessage(Client.msg("listChannels"));
	}
	
	/**
	 * Returns true when a message was consumed and more may follow, so the while loop in input
	 * drains the queue. Returns false when the queue is empty or after any game welcome, so no
	 * further messages are read here once the screen may have been replaced. Types other than
	 * welcome and reject are consumed with no action.
	 */
	private strictfp boolean pollMessageAndProcess(Input in) {
		JSONObject msg = g.pollMessage();
		if (msg != null) {
			// A welcome whose channelID is 0 is not treated as a game welcome and falls through to
			// return true.
			if (msg.get("type").equals("welcome") && msg.getInt("channelID") != 0) {
				String mode = msg.getJSONObject("info").optString("mode", "combat");
				if (mode.equals("combat")) {
					// With no "shipTypes" key, every ship type is allowed; a list such as
					// ["AIRSHIP"] narrows the set to that single type. Names go through valueOf,
					// so they must match the enum names that doCreateGame sends.
					EnumSet<ShipType> shipTypes = EnumSet.allOf(ShipType.class);
					if (msg.getJSONObject("info").has("shipTypes")) {
						JSONArray a = msg.getJSONObject("info").getJSONArray("shipTypes");
						shipTypes = EnumSet.noneOf(ShipType.class);
						for (int i = 0; i < a.length(); i++) {
							shipTypes.add(ShipType.valueOf(a.getString(i)));
						}
					}
					MultiplayerSetupIntent mpsi = new MultiplayerSetupIntent(
							msg.getBoolean("flipped"), g, server, 
							msg.getJSONObject("info").getInt("costLimit"), 
							msg.getJSONObject("info").optBoolean("oneShipOnly", false),
							shipTypes, msg.getJSONObject("info").getInt("techTier"),
							msg.getJSONObject("info").getBoolean("instantCommandRegeneration"), true
					);
					// The welcome's seed and channel are copied onto the intent before genGround
					// runs, and g.s is switched last.
					mpsi.seed = msg.getLong("seed");
					mpsi.channelID = msg.getInt("channelID");
					mpsi.leaveToMetaLobby = true;
					mpsi.welcomeReceived = true;
					UniScreen us = new UniScreen(g, mpsi);
					us.setupFleet = new ArrayList<>();
					mpsi.genGround(us);
					g.s = us;
				}
				// Takes joiningData (null for a new game) and clears it so it is not reused; the
				// screen changes only if processWelcome accepts the message. A mode other than
				// combat or conquest changes no screen but still ends the poll loop.
				if (mode.equals("conquest")) {
					StrategicLobbyScreen sls = new StrategicLobbyScreen(g, g.client, null, joiningData);
					joiningData = null;
					if (sls.processWelcome(msg)) {
						g.s = sls;
					}
				}
				return false;
			} else if (msg.get("type").equals("reject")) {
				error = Lang._t("Unable_to_join");
				joining = 0;
			}
			return true;
		}
		return false;
	}

	@Override public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// Once an error is showing, nothing below runs, including the message polling, until the
		// dialog is dismissed.
		if (error != null) { return; }

		if (joining > 0) {
			// Clamped at zero, e.g. joining 50 with a 100 ms frame gives 0 rather than -50.
			joining = StrictMath.max(0, joining - ms);
		}

		ScreenMode sm = in.mode();
		// Must match the widths in render. At 1600 px wide, w is 640 and playersWidth 320; at
		// exactly 1000 px the player column is hidden because the test is strictly greater.
		int w = (int) StrictMath.max(500, sm.width * 0.4);
		int playersWidth = (int) StrictMath.max(200, sm.width * 0.2);
		boolean showPlayers = sm.width > 1000;
		chatScrollBar.stickToBottom = true;
		
		// The lobby scroll bars tick only when no setup dialog is open, so scrolling then reaches
		// only the dialog's mods list.
		if (!setupDialog && !conquestSetupDialog) {
			channelScrollBar.tick(in,
				MyDraw.SIDE_CLEARANCE,
				MyDraw.TOP_BAR_H + MyDraw.UI_SPACING,
				w,
				sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE);

			chatScrollBar.tick(in,
				MyDraw.SIDE_CLEARANCE + w + MyDraw.UI_SPACING,
				MyDraw.TOP_BAR_H + MyDraw.UI_SPACING,
				sm.width - w - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE * 2 - (showPlayers ? (playersWidth + MyDraw.UI_SPACING) : 0),
				sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING);
			
			if (showPlayers) {
				playerScrollBar.tick(in,
					sm.width - playersWidth - MyDraw.SIDE_CLEARANCE,
					MyDraw.TOP_BAR_H + MyDraw.UI_SPACING,
					playersWidth,
					sm.height - MyDraw.TOP_BAR_H - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING);
			}
		}
		
		// Re-checked every tick. The next tick then returns early at the error test above.
		if (g.client == null || g.client.connectionFailed() || g.client.isDisconnected()) {
			error = Lang._t("mp_server_conn_failed");
			leaveAfterErrorDismiss = true;
		}
		
		if (mrpd != null) {
			// A callback run by tick can replace mrpd with a new dialog, for example through
			// resetMods. The field is cleared only if it still holds the dialog that finished, so
			// a replacement is kept.
			ModReloadProgressDialog myMrpd = mrpd;
			if (mrpd.tick(in) && myMrpd == mrpd) {
				mrpd = null;
			}
		}
		
		if (g.isConnected()) {
			gameRefreshTimer += ms;
			// The first connected tick requests the list at once because channelsLoaded starts
			// false; after that, a request goes out every GAME_REFRESH_INTERVAL ms. channelsLoaded
			// is set when the request is sent, not when the reply arrives.
			if (!g.channelsLoaded || gameRefreshTimer >= GAME_REFRESH_INTERVAL) {
				refreshChannels();
				g.channelsLoaded = true;
				gameRefreshTimer = 0;
			}
			while (pollMessageAndProcess(in)) {}

			// Text fields take input only when no reload dialog or mod error dialog is showing.
			if (mrpd == null && !unableToLoadCorrectMods) {
				if (conquestSetupDialog) {
					gameNameField.input(in, cursor, click, ms);
					if (modsSBRect != null) {
						modsSB.tick(in, (int) modsSBRect.x, (int) modsSBRect.y, (int) modsSBRect.w, (int) modsSBRect.h);
					}

					// Enter in a dialog acts like its Create button, and does nothing while the
					// name is empty.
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

					if (in.keyPressed("ENTER") && drawState.canClick() && !gameNameField.getText().isEmpty()) {
						// Passes the live static settings; prepareForCreatingGame takes its own
						// copy of them.
						prepareForCreatingGame(gameNameField.getText(), gameLimit, oneShipOnly, enabledMods, allowedTypes, techTier, instantCommandRegeneration);
						drawState.hasClicked();
						setupDialog = false;
					}
				} else {
					chatField.input(in, cursor, click, ms);
					// Uses keyDown, so holding Enter could fire on every tick. The empty-text test
					// stops repeats, because sendChat clears the field.
					if (in.keyDown("ENTER") && drawState.canClick() && !chatField.getText().isEmpty()) {
						sendChat();
					}
				}
			}
		}
		// Enter or Escape dismiss the mod error and reset the mods. The return keeps that Escape
		// from also closing a dialog or leaving the lobby in the same tick.
		if (unableToLoadCorrectMods) {
			if (in.keyPressed("ENTER") || in.keyPressed("ESCAPE")) {
				unableToLoadCorrectMods = false;
				resetMods();
			}
			return;
		}
		// Escape closes the innermost open dialog first, conquest then combat, and leaves the
		// lobby only when none is open. It is ignored while a reload dialog runs.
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
	
	/**
	 * The client connection is kept when the chat overlay is enabled. A local server is closed and
	 * its reference on g cleared before returning to the multiplayer menu.
	 */
	private strictfp void leave() {
		if (!AirshipGame.multiplayerChatOverlay) {
			g.disconnectClient();
		}
		if (server != null) {
			server.close();
			g.lanServer = null;
		}
		g.s = new MainMenu(g, MainMenu.Submenu.MULTIPLAYER);
	}
	
	/**
	 * Sends the field text as a globalChat message with this player's id, then empties the field.
	 */
	private strictfp void sendChat() {
		g.sendMessage(Client.gmsg("globalChat")
			.put("id", g.myID)
			.put("text", chatField.getText()));
		chatField.setText("");
	}
	
	/**
	 * Reloads the available mods each time the dialog opens and prefills the name saved in
	 * preferences by the last create.
	 */
	private strictfp void showGameSetupDialog() {
		setupDialog = true;
		availableMods = Mod.getAvailableMods();
		gameNameField.focus = true;
		gameNameField.reset();
		gameNameField.setText(AirshipGame.PREFS.get("multiplayerGameName", ""));
	}
	
	/**
	 * Same preparation as showGameSetupDialog, but opens the conquest dialog.
	 */
	private strictfp void showGameConquestSetupDialog() {
		conquestSetupDialog = true;
		availableMods = Mod.getAvailableMods();
		gameNameField.focus = true;
		gameNameField.reset();
		gameNameField.setText(AirshipGame.PREFS.get("multiplayerGameName", ""));
	}
	
	private strictfp void resumeConquestGame() {
		FileScreen.Backend b = StrategicScreen.savesList();
		// Hands this lobby to ResumeConquestMission so a chosen save can come back through
		// prepareForResumingConquestGame.
		g.s = new FileScreen(b, new ResumeConquestMission(g, b, this), null, new DateInfo(b), "saves");
	}
	
	/**
	 * The parameters shadow the static fields of the same names. The name is saved to preferences,
	 * and the chosen mod ids become the override that the reload dialog applies. The success
	 * Runnable then calls doCreateGame with the same list.
	 */
	private strictfp void prepareForCreatingGame(
			String name,
			int costLimit,
			boolean oneShipOnly,
			ArrayList<Mod> enabledMods,
			EnumSet<ShipType> allowedTypes,
			int techTier,
			boolean instantCommandRegeneration
	) {
		AirshipGame.PREFS.put("multiplayerGameName", name);
		AirshipGame.PREFS.save();
		Mod.overriddenEnabledModIds = new ArrayList<>();
		for (Mod m : enabledMods) {
			Mod.overriddenEnabledModIds.add(m.id);
		}
		this.gameName = name;
		this.gameCostLimit = costLimit;
		this.gameOneShipOnly = oneShipOnly;
		// A copy, so toggling the static allowedTypes during the reload cannot change what gets
		// sent.
		this.gameAllowedTypes = EnumSet.copyOf(allowedTypes);
		this.gameTechTier = techTier;
		this.gameInstantCommandRegeneration = instantCommandRegeneration;
		mrpd = new ModReloadProgressDialog(
			new Runnable() { @Override public void run() {
				doCreateGame(enabledMods);
			} },
			new Runnable() { @Override public void run() {
				unableToLoadCorrectMods = true;
			} }
		);
	}
	
	/**
	 * Conquest variant: same preference save and mod override, but only the name is captured
	 * because no combat settings apply.
	 */
	private strictfp void prepareForCreatingConquestGame(
			String name,
			ArrayList<Mod> enabledMods
	) {
		AirshipGame.PREFS.put("multiplayerGameName", name);
		AirshipGame.PREFS.save();
		Mod.overriddenEnabledModIds = new ArrayList<>();
		for (Mod m : enabledMods) {
			Mod.overriddenEnabledModIds.add(m.id);
		}
		this.gameName = name;
		mrpd = new ModReloadProgressDialog(
			new Runnable() { @Override public void run() {
				doCreateConquestGame(enabledMods);
			} },
			new Runnable() { @Override public void run() {
				unableToLoadCorrectMods = true;
			} }
		);
	}
	
	/**
	 * Checks each mod id in the save against the known mods and stops at the first unknown one.
	 * All ids from the save are still listed in the error text, e.g. ids "a" and "b" give "a, b".
	 * On failure only g.showError runs and no reload starts. A save with no mods leaves an empty
	 * override list.
	 */
	public strictfp void prepareForResumingConquestGame(JSONObject data) {
		boolean modsFailed = false;
		ArrayList<Mod> loadGameMods = new ArrayList<>();
		if (data.has("mods")) {
			JSONArray mods = data.getJSONArray("mods");
			for (int i = 0; i < mods.length(); i++) {
				Mod m = Mod.getById(mods.getJSONObject(i).getString("id"));
				if (m == null) {
					modsFailed = true;
					break;
				} else {
					loadGameMods.add(m);
				}
			}
		}
		StringBuilder modsList = new StringBuilder();
		// A save without a mods key is treated as having an empty mods array.
		JSONArray mods = data.has("mods") ? data.getJSONArray("mods") : new JSONArray();
		for (int i = 0; i < mods.length(); i++) {
			modsList.append(mods.getJSONObject(i).getString("id"));
			if (i != mods.length() - 1) { modsList.append(", "); }
		}
		if (modsFailed) {
			g.showError(Lang._t("unable_to_load_mp_mods") + "\n" + modsList.toString());
			return;
		}
		Mod.overriddenEnabledModIds = new ArrayList<>();
		for (Mod m : loadGameMods) {
			Mod.overriddenEnabledModIds.add(m.id);
		}
		// The channel name is built from the local player's name, not from the name field.
		this.gameName = "Resumed game by " + g.playerName();
		mrpd = new ModReloadProgressDialog(
			new Runnable() { @Override public void run() {
				doResumeConquestGame(data, loadGameMods);
			} },
			new Runnable() { @Override public void run() {
				unableToLoadCorrectMods = true;
			} }
		);
	}
	
	/**
	 * Maps each locale's language tag to the mod's name in that locale, e.g. Locale.ENGLISH
	 * becomes the key "en".
	 */
	private static strictfp JSONObject modNames(Mod m) {
		JSONObject o = new JSONObject();
		for (Locale l : m.name.keySet()) {
			o.put(l.toLanguageTag(), m.name.get(l));
		}
		return o;
	}
	
	/**
	 * Runs after the reload. If any requested mod is not enabled, it flags the mod error and sends
	 * nothing. Otherwise it describes every currently enabled mod by id, cached checksum and
	 * localized names, and lists the allowed ship types by enum name.
	 */
	private strictfp void doCreateGame(ArrayList<Mod> modsThatShouldBeEnabled) {
		for (Mod m : modsThatShouldBeEnabled) {
			if (!m.isCurrentlyEnabled()) {
				unableToLoadCorrectMods = true;
				return;
			}
		}
		JSONArray modsA = new JSONArray();
		for (Mod m : Mod.getEnabledMods()) {
			modsA.put(
				new JSONObject()
				.put("id", m.id)
				.put("checksum", m.getCachedChecksum())
				.put("name", modNames(m))
			);
		}
		JSONArray typesA = new JSONArray();
		for (ShipType t : gameAllowedTypes) {
			typesA.put(t.name());
		}

		// Starts the 10 s countdown before sending; the resulting welcome or reject is handled by
		// pollMessageAndProcess.
		joining = 10000;
		joiningData = null;
		g.sendMessage(Client.gmsg("createGame")
			.put("id", g.myID)
			.put("name", gameName)
		);
		// The same version value is sent by all three create paths.
		g.sendMessage(Client.msg("createChannel")
			.put("info", new JSONObject()
				.put("name", gameName)
				.put("mode", "combat")
				.put("costLimit", gameCostLimit)
				.put("oneShipOnly", gameOneShipOnly)
				.put("instantCommandRegeneration", gameInstantCommandRegeneration)
				.put("techTier", gameTechTier)
				.put("mods", modsA)
				.put("shipTypes", typesA)
				.put("version", 102017)
			)
		);
	}
	
	/**
	 * Same mod check and mod listing as doCreateGame. The conquest channel sends numPlayers 0, the
	 * current language, this player as initiator and isResumeFromLoaded false, with no combat
	 * settings.
	 */
	private strictfp void doCreateConquestGame(ArrayList<Mod> modsThatShouldBeEnabled) {
		for (Mod m : modsThatShouldBeEnabled) {
			if (!m.isCurrentlyEnabled()) {
				unableToLoadCorrectMods = true;
				return;
			}
		}
		JSONArray modsA = new JSONArray();
		for (Mod m : Mod.getEnabledMods()) {
			modsA.put(
				new JSONObject()
				.put("id", m.id)
				.put("checksum", m.getCachedChecksum())
				.put("name", modNames(m))
			);
		}

		joining = 10000;
		joiningData = null;
		g.sendMessage(Client.gmsg("createGame")
			.put("id", g.myID)
			.put("name", gameName)
		);
		g.sendMessage(Client.msg("createChannel")
			.put("numPlayers", 0)
			.put("info", new JSONObject()
				.put("name", gameName)
				.put("mode", "conquest")
				.put("lang", Lang.currentLocale)
				.put("initiatorID", g.myID)
				.put("isResumeFromLoaded", false)
				.put("mods", modsA)
				.put("version", 102017)
			)
		);
	}
	
	/**
	 * Same as doCreateConquestGame, except that it stores the save data in joiningData for the
	 * welcome handler and sends isResumeFromLoaded true.
	 */
	private strictfp void doResumeConquestGame(JSONObject data, ArrayList<Mod> modsThatShouldBeEnabled) {
		for (Mod m : modsThatShouldBeEnabled) {
			if (!m.isCurrentlyEnabled()) {
				unableToLoadCorrectMods = true;
				return;
			}
		}
		JSONArray modsA = new JSONArray();
		for (Mod m : Mod.getEnabledMods()) {
			modsA.put(
				new JSONObject()
				.put("id", m.id)
				.put("checksum", m.getCachedChecksum())
				.put("name", modNames(m))
			);
		}

		joining = 10000;
		joiningData = data;
		g.sendMessage(Client.gmsg("createGame")
			.put("id", g.myID)
			.put("name", gameName)
		);
		g.sendMessage(Client.msg("createChannel")
			.put("numPlayers", 0)
			.put("info", new JSONObject()
				.put("name", gameName)
				.put("mode", "conquest")
				.put("lang", Lang.currentLocale)
				.put("initiatorID", g.myID)
				.put("isResumeFromLoaded", true)
				.put("mods", modsA)
				.put("version", 102017)
			)
		);
	}
	
	/**
	 * The width is the largest of the two buttons side by side, 40 characters, and the longest mod
	 * name plus the "Enabled" label, plus insets and scroll bar width, capped at the screen width
	 * less clearance. The window is centred at half the screen height. The mods list fills the
	 * height left after the title, name field and button row.
	 */
	public strictfp void renderConquestSetupDialog(final MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		gameNameField.help = Lang._t("Name");
		
		int w = d.bw(Lang._t("Create_Game")) + MyDraw.BUTTON_SPACING + d.bw(Lang._t("Cancel"));
		w = StrictMath.max(w, AGame.FOUNT.displayWidth * 40);
		for (Mod m : availableMods) {
			w = StrictMath.max(w, (int) d.textSize(m.getName(), AGame.FOUNT).x + MyDraw.UI_SPACING + d.tw(Lang._t("Enabled")));
		}
		w += (MyDraw.PANEL_INSET * 2 + ScrollBar.SCROLL_BAR_W);
		w = StrictMath.min(w, sm.width - MyDraw.SIDE_CLEARANCE * 2);
		int h = sm.height / 2;
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 2 - h / 2;
		d.drawShadowedWindow(x, y, w, h);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		w -= MyDraw.WINDOW_INSET * 2;
		h -= MyDraw.WINDOW_INSET * 2;
		
		d.text(Lang._t("Create_Game"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING;
		h -= AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING;
		
		gameNameField.render(x, y, w, d, sm, hs, cursor);
		y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
		h -= MyDraw.textFieldH() + MyDraw.UI_SPACING;
		
		int sbH = h - MyDraw.BUTTON_H - MyDraw.UI_SPACING;
		modsSB.draw(d, x, y, w, sbH, availableMods, modsAdapter);
		// Recorded each frame for input to tick modsSB over the same area.
		modsSBRect = new Rect2D(x, y, w, sbH);
		y += sbH + MyDraw.UI_SPACING;
		
		int bw = (w - MyDraw.BUTTON_SPACING) / 2;
		d.button(x, y, bw, Lang._t("Cancel"), null, new Runnable() { @Override public void run() {
			conquestSetupDialog = false;
		} });
		d.button(x + bw + MyDraw.BUTTON_SPACING, y, bw, Lang._t("Create_Game"), null, new Runnable() { @Override public void run() {
			prepareForCreatingConquestGame(gameNameField.getText(), enabledMods);
			// Create is enabled only when the name is non-empty, matching the Enter test in input.
			conquestSetupDialog = false;
		} }, !gameNameField.getText().isEmpty());
	}
	
	/**
	 * Four columns: the name field and toggles, cost limits, tech tiers, and the mods list. colsH
	 * is the largest of the column heights computed from row counts, and the mods column takes
	 * that full height.
	 */
	public strictfp void renderSetupDialog(final MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		gameNameField.help = Lang._t("Name");
		
		int colsH = 0;
		int col1W = AGame.FOUNT.displayWidth * 12;
		col1W = StrictMath.max(col1W, d.tw(Lang._t("One_Ship_Only")));
		col1W = StrictMath.max(col1W, d.tw(Lang._t("Rapid_Commands")));
		for (final ShipType t : ShipType.values()) {
			if (t != ShipType.BUILDING) {
				col1W = StrictMath.max(col1W, d.tw(Lang._t(t.name() + "_plural")));
			}
		}
		colsH = Math.max(colsH, (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) * (2 + ShipType.values().length - 1) - MyDraw.BUTTON_SPACING);
		int col2W = 40;
		for (int l : HostOrJoinGameScreen.COST_LIMITS) {
			col2W = StrictMath.max(col2W, d.tw("$" + l));
		}
		colsH = Math.max(colsH, (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) * HostOrJoinGameScreen.COST_LIMITS.length - MyDraw.BUTTON_SPACING);
		int col3W = 40;
		int maxTier = Tech.getMaxTier();
		for (int tier = Tech.getMinTier() - 1; tier <= maxTier; tier++) {
			col3W = Math.max(col3W, d.tw(Lang._t("tier_x", "" + (tier + 1))));
		}
		col3W = Math.max(col3W, d.tw(Lang._t("all_technology")));
		colsH = Math.max(colsH, (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) * (Tech.getMaxTier() - Tech.getMinTier() + 2) - MyDraw.BUTTON_SPACING);
		int col4W = 100;
		for (Mod m : availableMods) {
			// A long mod name counts for at most 20 characters plus 40 px when sizing the mods
			// column.
			int textW = Math.min(AGame.FOUNT.displayWidth * 20 + 40, (int) d.textSize(m.getName(), AGame.FOUNT).x); // Somewhat limit long mod names.
			col4W = StrictMath.max(col4W, textW + MyDraw.UI_SPACING + d.tw(Lang._t("Enabled")));
		}
		// The mods column is capped at the screen width left after the other columns and spacing,
		// then widened by the panel insets and scroll bar.
		col4W = StrictMath.min(col4W, sm.width - col1W - col2W - col3W - MyDraw.UI_SPACING * 3 - MyDraw.WINDOW_INSET * 2 - MyDraw.PANEL_INSET * 2 - ScrollBar.SCROLL_BAR_W - MyDraw.SIDE_CLEARANCE * 2);
		col4W += (MyDraw.PANEL_INSET * 2 + ScrollBar.SCROLL_BAR_W);
		int w = col1W + col2W + col3W + col4W + MyDraw.UI_SPACING * 3 + MyDraw.WINDOW_INSET * 2;
		
		// For cost limits of 20000 or more, the window widens to fit the warning text beside both
		// buttons.
		if (gameLimit >= 20000) {
			w = Math.max(w, MyDraw.WINDOW_INSET * 2 +
				(int) d.textSize(Lang._t("dangerous_cost_warning"), AGame.FOUNT).x +
				MyDraw.BUTTON_SPACING +
				d.bw(Lang._t("Cancel")) +
				MyDraw.BUTTON_SPACING +
				d.bw(Lang._t("Create_Combat"))
			);
		}
		
		int h = MyDraw.WINDOW_INSET * 2 + AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING + colsH + MyDraw.UI_SPACING + MyDraw.BUTTON_H;
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 2 - h / 2;
		
		d.drawShadowedWindow(x, y, w, h);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		d.text(Lang._t("Create_Combat"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING;
		h -= AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING + MyDraw.WINDOW_INSET * 2;
		w -= MyDraw.WINDOW_INSET * 2;
		
		// Each column restarts at topY, and x moves right by the earlier column widths plus one
		// UI_SPACING per gap.
		int topY = y;
		int leftX = x;
		
		gameNameField.render(x, y, col1W, d, sm, hs, cursor);
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		
		d.toggle(x, y, col1W, Lang._t("Rapid_Commands"), null, new InputRunnable() { @Override public void run(Input in) {
			instantCommandRegeneration = !instantCommandRegeneration;
		} }, instantCommandRegeneration, true);
		d.tooltip(x, y, col1W, MyDraw.BUTTON_H, Lang._t("Rapid_Commands_tooltip"));
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		
		d.toggle(x, y, col1W, Lang._t("One_Ship_Only"), null, new InputRunnable() { @Override public void run(Input in) {
			oneShipOnly = !oneShipOnly;
		} }, oneShipOnly, true);
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		
		for (final ShipType t : ShipType.values()) {
			if (t != ShipType.BUILDING) {
				d.toggle(x, y, col1W, Lang._t(t.name() + "_plural"), null, new InputRunnable() { @Override public void run(Input in) {
					// Flips the type in the static set; if the set ends up empty, the Create
					// button is disabled.
					if (allowedTypes.contains(t)) {
						allowedTypes.remove(t);
					} else {
						allowedTypes.add(t);
					}
				} }, allowedTypes.contains(t), true);
				y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
		}
		
		y = topY;
		x = leftX + col1W + MyDraw.UI_SPACING;
		for (int i = 0; i < HostOrJoinGameScreen.COST_LIMITS.length; i++) {
			final int ii = i;
			d.toggle(x, y, col2W, "$" + HostOrJoinGameScreen.COST_LIMITS[i], null, new InputRunnable() { @Override public void run(Input in) {
				gameLimit = HostOrJoinGameScreen.COST_LIMITS[ii];
			} }, gameLimit == HostOrJoinGameScreen.COST_LIMITS[i], true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		
		y = topY;
		x = leftX + col1W + col2W + MyDraw.UI_SPACING * 2;
		// The label is the stored tier plus one, e.g. if getMinTier() returned 1, the first toggle
		// would store 0 and read "tier 1".
		for (int tier = Tech.getMinTier() - 1; tier <= maxTier; tier++) {
			final int myTier = tier;
			d.toggle(x, y, col3W, Lang._t("tier_x", "" + (myTier + 1)), null, new InputRunnable() { @Override public void run(Input in) {
				techTier = myTier;
			} }, techTier == myTier, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		d.toggle(x, y, col3W, Lang._t("all_technology"), null, new InputRunnable() { @Override public void run(Input in) {
			// Selects the same 100000 value the static field starts with.
			techTier = 100000;
		} }, techTier == 100000, true);
		
		y = topY;
		x = leftX + col1W + col2W + col3W + MyDraw.UI_SPACING * 3;
		modsSB.draw(d, x, y, col4W, colsH, availableMods, modsAdapter);
		modsSBRect = new Rect2D(x, y, col4W, colsH);
		
		y = topY + colsH + MyDraw.UI_SPACING;
		x = leftX;
		if (gameLimit >= 20000) { 
			d.text(Lang._t("dangerous_cost_warning"), AGame.FOUNT, x, y);
		}
		// Create is right-aligned, with Cancel to its left. It is enabled only when the name is
		// non-empty and at least one ship type is allowed.
		d.button(x + w - d.bw(Lang._t("Create_Combat")), y, d.bw(Lang._t("Create_Combat")), Lang._t("Create_Combat"), null, new Runnable() { @Override public void run() {
			prepareForCreatingGame(gameNameField.getText(), gameLimit, oneShipOnly, enabledMods, allowedTypes, techTier, instantCommandRegeneration);
			setupDialog = false;
		} }, ! gameNameField.getText().isEmpty() && ! allowedTypes.isEmpty());
		
		d.button(x + w - d.bw(Lang._t("Create_Combat")) - MyDraw.BUTTON_SPACING - d.bw(Lang._t("Cancel")), y, d.bw(Lang._t("Cancel")), Lang._t("Cancel"), null, new Runnable() { @Override public void run() {
			setupDialog = false;
		} });
	}
	
	/**
	 * getHeight must equal the height that draw uses plus SCROLL_EL_SPACING. The name wraps into
	 * the row width less three panel insets and the Join button, and the row is never shorter than
	 * a button.
	 */
	private class ChannelAdapter implements ScrollBar.ScrollElementAdapter<ChannelInfo> {
		@Override public strictfp int getHeight(ChannelInfo ci, MyDraw d, int availableWidth) {
			return (
				StrictMath.max((int) d.textSize(ci.name, AGame.FOUNT, 0, 0, availableWidth - MyDraw.PANEL_INSET * 3 - d.bw(Lang._t("Join"))).height, MyDraw.BUTTON_H)
				+ MyDraw.PANEL_INSET * 2
				- AGame.FOUNT.lineHeight
				+ AGame.FOUNT.height
				+ MyDraw.SCROLL_EL_SPACING
			);
		}

		@Override public strictfp void draw(final ChannelInfo ci, MyDraw d, int x, int y, int width) {
			final int bw = d.bw(Lang._t("Join"));
			int height = (
				StrictMath.max((int) d.textSize(ci.name, AGame.FOUNT, 0, 0, width - MyDraw.PANEL_INSET * 3 - bw).height, MyDraw.BUTTON_H)
				+ MyDraw.PANEL_INSET * 2
				- AGame.FOUNT.lineHeight
				+ AGame.FOUNT.height
			);
			d.drawPanel(x, y, width, height);
			String message = ci.name;
			d.text(message, AGame.FOUNT, x + MyDraw.PANEL_INSET, y + MyDraw.PANEL_INSET, width - MyDraw.PANEL_INSET * 3 - bw);
			d.button(x + width - MyDraw.PANEL_INSET - bw, y + MyDraw.PANEL_INSET, bw, Lang._t("Join"), null, new Runnable() { @Override public void run() {
				// Join is enabled only when no join is running and the channel reports it can be
				// joined.
				doJoin(ci);
			} }, ! isJoining() && ci.canJoin());
		}
	}
	
	/**
	 * The countdown starts before the reload, so the buttons are disabled during it. The override
	 * becomes the channel's mod ids, or an empty list when the channel lists none.
	 */
	private strictfp void doJoin(final ChannelInfo ci) {
		joining = 10000;
		JSONArray mods = new JSONArray();
		if (ci.info.has("mods")) {
			mods = ci.info.getJSONArray("mods");
		}
		Mod.overriddenEnabledModIds = new ArrayList<>();
		for (int i = 0; i < mods.length(); i++) {
			Mod.overriddenEnabledModIds.add(mods.getJSONObject(i).getString("id"));
		}
		mrpd = new ModReloadProgressDialog(
			new Runnable() { @Override public void run() {
				doJoinGame(ci);
			} },
			new Runnable() { @Override public void run() {
				unableToLoadCorrectMods = true;
			} }
		);
	}
	
	/**
	 * Runs after the reload. If any channel mod is unknown or not enabled, it flags the error and
	 * stops the countdown. Otherwise it asks to change channel, and the reply comes back through
	 * pollMessageAndProcess.
	 */
	private strictfp void doJoinGame(ChannelInfo ci) {
		if (ci.info.has("mods")) {
			JSONArray mods = ci.info.getJSONArray("mods");
			for (int i = 0; i < mods.length(); i++) {
				Mod m = Mod.getById(mods.getJSONObject(i).getString("id"));
				if (m == null || ! m.isCurrentlyEnabled()) {
					unableToLoadCorrectMods = true;
					joining = 0;
					return;
				}
			}
		}
		g.sendMessage(Client.msg("changeChannel")
			.put("id", ci.id)
		);
	}

	private final ChannelAdapter channelAdapter = new ChannelAdapter();
	private final ChatAdapter chatAdapter = new ChatAdapter();
	private final PlayerAdapter playerAdapter = new PlayerAdapter();
	
	/**
	 * Drawing order decides layering. Each overlay clears the hook list before drawing, which
	 * drops the hooks of controls drawn beneath it, so the last one drawn keeps its controls:
	 * setup dialog, reload dialog, mod error, then connection error.
	 */
	@Override public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.rect(AGame.SKY, 0, 0, sm.width, sm.height);
		d.drawBG(MyDraw.SCREEN_BG, sm);
		d.drawTopBar(sm);
			
		// The top bar buttons are laid out right to left from Leave, and x2 moves left by each
		// button width plus spacing.
		int bw = d.bw(Lang._t("Leave"));
		int x2 = sm.width - bw - MyDraw.SIDE_CLEARANCE;
		d.button(x2, MyDraw.TOP_BAR_INSET, bw, Lang._t("Leave"), null, new InputRunnable() { @Override public void run(Input in) {
			leave();
		} }, !isJoining());
			
		bw = d.bw(Lang._t("Create_Combat"));
		x2 -= bw + MyDraw.BUTTON_SPACING;
		d.button(x2, MyDraw.TOP_BAR_INSET, bw, Lang._t("Create_Combat"), null, new InputRunnable() { @Override public void run(Input in) {
			showGameSetupDialog();
		} }, g.isConnected() && !isJoining());
		
		bw = d.bw(Lang._t("Create_Conquest_Game"));
		x2 -= bw + MyDraw.BUTTON_SPACING;
		d.button(x2, MyDraw.TOP_BAR_INSET, bw, Lang._t("Create_Conquest_Game"), null, new InputRunnable() { @Override public void run(Input in) {
			showGameConquestSetupDialog();
		} }, g.isConnected() && !isJoining());
		
		bw = d.bw(Lang._t("Resume_Conquest_Game"));
		x2 -= bw + MyDraw.BUTTON_SPACING;
		d.button(x2, MyDraw.TOP_BAR_INSET, bw, Lang._t("Resume_Conquest_Game"), null, new InputRunnable() { @Override public void run(Input in) {
			resumeConquestGame();
		} }, g.isConnected() && !isJoining());
		
		bw = d.bw(Lang._t("Refresh_List"));
		x2 -= bw + MyDraw.BUTTON_SPACING;
		d.button(x2, MyDraw.TOP_BAR_INSET, bw, Lang._t("Refresh_List"), null, new InputRunnable() { @Override public void run(Input in) {
			refreshChannels();
		} }, g.isConnected() && !isJoining());
		
		// The title shows the ping, or a reconnecting note while the client reconnects.
		d.text(Lang._t("Online_Multiplayer_Games") + " (" + (g.isReconnecting() ? Lang._t("Reconnecting_") : g.ping() + " ping") + ")", AGame.BIG_FOUNT, MyDraw.SIDE_CLEARANCE, MyDraw.TOP_BAR_INSET);
		
		int x = MyDraw.SIDE_CLEARANCE;
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		// Same width and height formulas as input, so the drawn panels match the scroll areas
		// ticked there.
		int w = (int) StrictMath.max(500, sm.width * 0.4);
		int h = sm.height - MyDraw.TOP_BAR_H - MyDraw.SIDE_CLEARANCE - MyDraw.UI_SPACING;
		
		channelScrollBar.draw(d, x, y, w, h, g.channels, channelAdapter);
		// Because channelsLoaded is set when the request goes out, an empty list shows "no games"
		// rather than "loading" after the first request.
		if (g.channels.isEmpty()) {
			d.text(g.channelsLoaded ? Lang._t("No_games_available_Create_one_") : Lang._t("Loading_games_"), AGame.FOUNT, x + MyDraw.PANEL_INSET, y + MyDraw.PANEL_INSET);
		}
		
		x = w + MyDraw.SIDE_CLEARANCE + MyDraw.UI_SPACING;
		w = sm.width - x - MyDraw.SIDE_CLEARANCE;
		h = h - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING;
		
		boolean showPlayers = sm.width > 1000;
		int playersWidth = (int) StrictMath.max(200, sm.width * 0.2); 
		
		// The chat narrows by the player column when that column is shown. The players map is
		// copied into a new list each frame for the scroll bar.
		chatScrollBar.draw(d, x, y, w - (showPlayers ? playersWidth + MyDraw.UI_SPACING : 0), h, g.chat, chatAdapter);
		if (showPlayers) {
			playerScrollBar.draw(d, x + w - playersWidth, y, playersWidth, h, new ArrayList<>(g.players.values()), playerAdapter);
		}
		
		// The chat field stops short of the 80 px Send button at the right edge.
		chatField.render(x, sm.height - MyDraw.BUTTON_H - MyDraw.SIDE_CLEARANCE, w - 80 - MyDraw.BUTTON_SPACING, d, sm, hs, cursor);
		d.button(sm.width - 80 - MyDraw.SIDE_CLEARANCE, sm.height - MyDraw.BUTTON_H - MyDraw.SIDE_CLEARANCE, 80, Lang._t("Send"), null, new InputRunnable() { @Override public void run(Input in) {
			sendChat();
		} }, g.isConnected() && !isJoining());
		
		if (setupDialog) {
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
			// Dismissing works like Enter or Escape in input: it clears the flag and resets the
			// mods.
			d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, Lang._t("unable_to_load_mp_mods"), new Runnable() { @Override public void run() {
				unableToLoadCorrectMods = false;
				resetMods();
			} });
		}
		
		if (error != null) {
			d.getHooks().list.clear();
			// Clearing error lets input run again. After a lost connection, leaveAfterErrorDismiss
			// also leaves the lobby.
			d.messageDialog(sm.width / 2 - 200, sm.height / 2 - 200, 400, error, new Runnable() { @Override public void run() {
				error = null;
				if (leaveAfterErrorDismiss) {
					leave();
				}
			} });
		}
	}

	@Override public strictfp ArrayList<String> music() { return AGame.NO_MUSIC; }
	@Override public strictfp String appearancePostfix() { return "DAY"; }
	@Override public strictfp boolean alwaysUseAppearancePostfix() { return false; }

	private strictfp boolean isJoining() {
		return joining > 0;
	}
}

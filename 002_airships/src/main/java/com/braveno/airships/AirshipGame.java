package com.braveno.airships;

import com.braveno.catengine.Engine;
import com.braveno.catengine.Frame;
import com.braveno.catengine.Game;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * The game object: holds the current screen and the user's settings, and drives one input step
 * and one render per frame of the engine loop. main() starts the game.
 */
public strictfp class AirshipGame implements Game {
	public static AirshipGame instance;
	/** Read at once, so that code running without the game window (Arena, CombatRunner) has the prefs too. */
	public static AirshipsPrefs PREFS = new AirshipsPrefs();
	/** The multiplayer chat overlay shown over every screen, or null. */
	public static MetaLobbyOverlay metaLobbyOverlay;
	public static boolean multiplayerChatOverlay;

	/** The current screen. */
	public Screen s;
	/** The hooks of the last render. */
	public Hooks hs;
	/** An error message shown over the screen until it is clicked away, or null. */
	public String error;
	/** Set to end the game on the next input step. */
	public boolean exit;
	public boolean swallowExceptions;

	// Settings, stored by saveSettings().
	public double volume = 1;
	public double musicVolume = 0.5;
	public int scrollSpeed = 12;
	public int zoomSpeed = 3;
	public int mouseWheelZoomSpeed = 3;
	public boolean phoneHomeWithErrors = true;
	public GUIScale currentGUIScale;
	/** The GUI scale chosen in the settings, or null to pick one by screen size. */
	public GUIScale guiScaleOverride;
	public String difficulty = "EASY";
	public String wmSize = "MEDIUM";
	public String seaLevelSettingName = "MIXED";
	public String monsterityName = "DEFAULT";
	public String techSpeedName = "NORMAL";
	public int startingTechTier = 0;
	public boolean strategicRapidCommands = true;
	public boolean strategicHelp = true;

	// Boot.
	public boolean disableAllModsOnStartup;
	public long dataChecksum;
	public long expectedDataChecksum;
	/** The user already has design folders from an earlier version: the defaults are only added, not copied over. */
	public boolean prevUserFirstTimev5;

	public Integration integration;

	// Multiplayer.
	public Client client;
	public Client lanClient;
	public Server lanServer;
	public int lanID;
	public int myID;
	public final ArrayList<ChatMsg> chat = new ArrayList<ChatMsg>();
	public final HashMap<Integer, PlayerInfo> players = new HashMap<Integer, PlayerInfo>();
	public final ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
	public boolean channelsLoaded;
	public boolean helloSent;
	public boolean mpChatOverlayActive;

	/** Draw state kept across frames: click cool-down, pending hotkeys, cursor text. */
	private final MyDraw.State drawState = new MyDraw.State();
	private boolean dataLoaded;
	private ArrayList<String> currentMusic;
	private String helpText;
	private Runnable helpClosed;
	/** The achievement just earned, while Achievement keeps it for its popup, or null. */
	private Achievement shownAchievement;
	/** The cursor last handed to the engine, null before the first step. */
	private Boolean systemCursor;

	public static void main(String[] args) {
		AirshipGame g = setUp();
		Engine.run(g, "Airships", startMode());
		// What was put into the prefs since they were last saved is kept.
		PREFS.save();
		System.exit(0);
	}

	/** Makes the game object with its preferences, log, loaders and settings, on the resolution chooser. */
	public static AirshipGame setUp() {
		AirshipGame g = new AirshipGame();
		instance = g;
		Errstream.install();
		PREFS = new AirshipsPrefs();
		Img.loader = SpriteUtils::loadImage;
		File data = new File(AGame.getStaticGameDirectory(), "data");
		Engine.soundDirs.add(new File(data, "sounds"));
		Engine.soundDirs.add(new File(data, "music"));
		g.prevUserFirstTimev5 = false;
		for (String dir : LoadingScreen.STATIC_DIRS) {
			if (new File(AGame.getGameDirectory(), dir).exists()) {
				g.prevUserFirstTimev5 = true;
			}
		}
		g.loadSettings();
		// The account web service is the one launch_settings.json names; without it the offline backend refuses every request.
		g.integration = new Integration(LaunchSettings.accountServiceURL == null ? new DummyIntegrationBackend(true)
				: new WebIntegrationBackend(LaunchSettings.accountServiceURL, LaunchSettings.accountMediaURL, null, null));
		g.s = new ResChooserScreen(g);
		return g;
	}

	/** The screen mode chosen last time, else an 800x600 window. */
	public static ScreenMode startMode() {
		return new ScreenMode(
				PREFS.getInt("screenModeW", 800),
				PREFS.getInt("screenModeH", 600),
				PREFS.getBoolean("screenModeF", false),
				PREFS.getBoolean("screenModeFW", false));
	}

	@Override
	public void input(Input in, int ms) {
		if (exit) {
			in.quit();
			return;
		}
		try {
			if (!dataLoaded) {
				// The base data (GUI settings, fonts) is needed by the first render.
				Loadable.load();
				dataLoaded = true;
			}
			SteamBackend.tick();
			if (integration != null) {
				integration.tick();
			}
			Achievement.tick(ms);
			if (Achievement.getRecentAchievement() != shownAchievement) {
				// An achievement just earned is in the prefs: kept at once.
				shownAchievement = Achievement.getRecentAchievement();
				if (shownAchievement != null) { PREFS.save(); }
			}
			Analytics.tick(ms);
			if (hs != null) {
				Monkey.tick(in, ms);
			}
			drawState.tick(ms);
			// The system cursor shows only where chosen (else MyDraw draws the game's own); a window has a border if chosen.
			if (systemCursor == null || systemCursor != SimplePref.SYSTEM_CURSOR.get()) {
				systemCursor = SimplePref.SYSTEM_CURSOR.get();
				in.setCursorVisible(systemCursor);
			}
			in.setWindowBorder(SimplePref.WINDOW_BORDER.get());
			tickClients();
			playMusic(in);
			if (helpText != null) {
				if (in.keyPressed("ESCAPE") || in.keyPressed("ENTER")) {
					closeHelp();
				}
				return;
			}
			if (error != null) {
				if (in.keyPressed("ESCAPE") || in.keyPressed("ENTER")) {
					error = null;
					drawState.hasClicked();
				}
				return;
			}
			// The lobby has its own chat: the overlay shows over the other screens only. While it shows, the keys are
			// its own, as the screens leave theirs alone then: no hotkey fires, and Escape that closes it does nothing else.
			boolean overlayShown = isShowingChatOverlay() && !(s instanceof MetaLobbyScreen);
			if (metaLobbyOverlay != null && !(s instanceof MetaLobbyScreen)) {
				metaLobbyOverlay.input(in, drawState, in.cursor(), in.clicked(), ms);
			}
			if (overlayShown) { in.consumeKey("ESCAPE"); } else { drawState.fireHotkeys(in); }
			s.input(in, drawState, in.cursor(), in.clicked(), ms);
		} catch (Throwable t) {
			report(t);
		}
	}

	@Override
	public void render(Frame f) {
		MyDraw d = new MyDraw(f);
		d.state = drawState;
		drawState.beginFrame();
		hs = d.hs;
		ScreenMode sm = f.mode();
		if (!dataLoaded) { return; }
		GUIScale scale = guiScaleOverride != null ? guiScaleOverride : GUIScale.best(sm);
		if (scale != currentGUIScale) {
			currentGUIScale = scale;
			scale.activate();
		}
		Pt cursor = d.cursor();
		try {
			s.render(d, sm, d.hs, cursor);
			if (metaLobbyOverlay != null && !(s instanceof MetaLobbyScreen)) {
				d.resetTransforms();
				metaLobbyOverlay.render(d, sm, d.hs, cursor);
			}
		} catch (Throwable t) {
			// The error is drawn below, over what the screen drew.
			report(t);
		}
		try {
			d.resetTransforms();
			if (shownAchievement != null) {
				drawAchievement(d, sm, shownAchievement);
			}
			if (helpText != null) {
				d.getHooks().list.clear();
				int w = Math.min(sm.width - MyDraw.SIDE_CLEARANCE * 2, AGame.FOUNT.displayWidth * 70);
				int h = Math.min(sm.height - MyDraw.SIDE_CLEARANCE * 2,
						(int) d.textSize(helpText, AGame.FOUNT, 0, 0, w - MyDraw.WINDOW_INSET * 2).height + MyDraw.BUTTON_H + MyDraw.UI_SPACING + MyDraw.WINDOW_INSET * 2);
				int x = sm.width / 2 - w / 2, y = sm.height / 2 - h / 2;
				d.drawShadowedWindow(x, y, w, h);
				d.text(helpText, AGame.FOUNT, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, w - MyDraw.WINDOW_INSET * 2,
						h - MyDraw.WINDOW_INSET * 2 - MyDraw.BUTTON_H - MyDraw.UI_SPACING, 0, true);
				d.button(x + MyDraw.WINDOW_INSET, y + h - MyDraw.WINDOW_INSET - MyDraw.BUTTON_H, w - MyDraw.WINDOW_INSET * 2, Lang._t("OK"), new Runnable() {
					@Override public void run() { closeHelp(); }
				});
			}
			if (error != null) {
				d.getHooks().list.clear();
				int w = Math.min(sm.width - MyDraw.SIDE_CLEARANCE * 2, 500);
				d.messageDialog(sm.width / 2 - w / 2, sm.height / 3, w, error, new Runnable() {
					@Override public void run() { error = null; }
				});
			}
			d.finish();
			Monkey.render(d);
		} catch (Throwable t) {
			report(t);
		}
	}

	/** The popup of a new achievement at the bottom of the screen: its logo, name and description. */
	private void drawAchievement(MyDraw d, ScreenMode sm, Achievement a) {
		int size = 64, w = Math.min(sm.width - MyDraw.SIDE_CLEARANCE * 2, 400), h = size + MyDraw.WINDOW_INSET * 2;
		int x = sm.width / 2 - w / 2, y = sm.height - h - MyDraw.SIDE_CLEARANCE, tx = x + MyDraw.WINDOW_INSET * 2 + size;
		d.drawShadowedWindow(x, y, w, h);
		d.blit(a.logo, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, size, size);
		d.text(a.displayName, AGame.BIG_FOUNT, tx, y + MyDraw.WINDOW_INSET);
		d.text(a.desc, AGame.FOUNT, tx, y + MyDraw.WINDOW_INSET + AGame.BIG_FOUNT.lineHeight, x + w - MyDraw.WINDOW_INSET - tx);
	}

	/** Logs an error of the frame loop, and shows it too unless exceptions are being swallowed. */
	private void report(Throwable t) {
		if (swallowExceptions) {
			t.printStackTrace();
		} else {
			reportError("Error", t instanceof Exception ? (Exception) t : new RuntimeException(t), null, true);
		}
	}

	/** Plays a random track of the screen's music list whenever the list changes or the track ends. */
	private void playMusic(Input in) {
		ArrayList<String> m = s.music();
		if (m == null) { return; }
		in.setMusicVolume(Math.min(1, musicVolume));
		if (m != currentMusic) {
			currentMusic = m;
			if (m.isEmpty() || musicVolume == 0) {
				in.stopMusic();
			} else {
				in.playMusic(m.get(AGame.ANIM_R.nextInt(m.size())), m.size() == 1);
			}
		} else if (!m.isEmpty() && musicVolume > 0 && !in.isMusicPlaying()) {
			in.playMusic(m.get(AGame.ANIM_R.nextInt(m.size())), m.size() == 1);
		}
	}

	public void showError(String msg) {
		System.err.println("Error shown: " + msg);
		error = msg;
	}

	/** Shows the help text data/lang/<lc>_<topic>_help.txt over the screen, then runs closed. */
	public void showHelp(String topic, Runnable closed) {
		try {
			helpText = FileUtils.readFileToString(Lang.textFile(Lang.currentLocale, topic + "_help"), "UTF-8");
			helpClosed = closed;
		} catch (Exception e) {
			reportError(Lang._t("Unable_to_load_help"), e, null, false);
			closed.run();
		}
	}

	private void closeHelp() {
		helpText = null;
		drawState.hasClicked();
		if (helpClosed != null) {
			Runnable r = helpClosed;
			helpClosed = null;
			r.run();
		}
	}

	/** Whether the news should ask for a Steam review instead: once, in a game run through Steam. */
	public boolean showReviewQuestion() {
		if (!SteamBackend.isEnabled() || PREFS.getBoolean("reviewQuestionShown", false)) { return false; }
		PREFS.putBoolean("reviewQuestionShown", true);
		PREFS.save();
		return true;
	}

	/** Writes the settings fields and the simple preferences to PREFS and saves it. */
	public void saveSettings() {
		PREFS.putDouble("volume", volume);
		PREFS.putDouble("musicVolume", musicVolume);
		PREFS.putInt("scrollSpeed", scrollSpeed);
		PREFS.putInt("zoomSpeed", zoomSpeed);
		PREFS.putInt("mouseWheelZoomSpeed", mouseWheelZoomSpeed);
		PREFS.put("language", Lang.currentLocale.toLanguageTag());
		PREFS.put("guiScale", guiScaleOverride == null ? "AUTO" : guiScaleOverride.name());
		PREFS.putBoolean("phoneHomeWithErrors", phoneHomeWithErrors);
		PREFS.putBoolean("useSimpleGraphics", Appearance.useSimpleGraphics);
		PREFS.putBoolean("useLighting", Appearance.useLighting);
		PREFS.put("difficulty", difficulty);
		PREFS.put("wmSize", wmSize);
		PREFS.put("seaLevelSettingName", seaLevelSettingName);
		PREFS.put("monsterityName", monsterityName);
		PREFS.put("techSpeedName", techSpeedName);
		PREFS.putInt("startingTechTier", startingTechTier);
		PREFS.putBoolean("strategicRapidCommands", strategicRapidCommands);
		PREFS.putBoolean("strategicHelp", strategicHelp);
		PREFS.putBoolean("multiplayerChatOverlay", multiplayerChatOverlay);
		PREFS.putBoolean("spidersReleased", MainMenu.spidersReleased);
		for (SimplePref sp : SimplePref.values()) {
			sp.save();
		}
		PREFS.save();
	}

	/** Reads the settings fields and the simple preferences back from PREFS. */
	public void loadSettings() {
		volume = PREFS.getDouble("volume", 1);
		musicVolume = PREFS.getDouble("musicVolume", 0.5);
		scrollSpeed = PREFS.getInt("scrollSpeed", 12);
		zoomSpeed = PREFS.getInt("zoomSpeed", 3);
		mouseWheelZoomSpeed = PREFS.getInt("mouseWheelZoomSpeed", 3);
		String language = PREFS.get("language", "-----");
		Locale l = language.equals("-----") ? Locale.getDefault() : Locale.forLanguageTag(language);
		Locale chosen = Locale.ENGLISH;
		for (Locale al : Lang.availableLocales()) {
			if (al.getLanguage().equals(l.getLanguage())) {
				chosen = al;
			}
		}
		Lang.setCurrentLocale(chosen);
		String gs = PREFS.get("guiScale", "AUTO");
		guiScaleOverride = null;
		for (GUIScale s : GUIScale.values()) {
			if (s.name().equals(gs)) {
				guiScaleOverride = s;
			}
		}
		phoneHomeWithErrors = PREFS.getBoolean("phoneHomeWithErrors", true);
		Appearance.useSimpleGraphics = PREFS.getBoolean("useSimpleGraphics", false);
		Appearance.useLighting = PREFS.getBoolean("useLighting", true);
		difficulty = PREFS.get("difficulty", "EASY");
		wmSize = PREFS.get("wmSize", "MEDIUM");
		seaLevelSettingName = PREFS.get("seaLevelSettingName", "MIXED");
		monsterityName = PREFS.get("monsterityName", "DEFAULT");
		techSpeedName = PREFS.get("techSpeedName", "NORMAL");
		startingTechTier = PREFS.getInt("startingTechTier", 0);
		strategicRapidCommands = PREFS.getBoolean("strategicRapidCommands", true);
		strategicHelp = PREFS.getBoolean("strategicHelp", true);
		multiplayerChatOverlay = PREFS.getBoolean("multiplayerChatOverlay", false);
		MainMenu.spidersReleased = PREFS.getBoolean("spidersReleased", false);
		for (SimplePref sp : SimplePref.values()) {
			sp.load();
		}
	}

	/** Logs the memory available to the game and warns when it is below 1 GB. */
	public void doLowMemoryCheck() {
		long maxMB = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		System.err.println("max memory " + maxMB + " MB");
		if (maxMB < 1024) {
			showError(Lang._t("low_memory_warning"));
		}
	}

	public boolean hasCorrectChecksum() {
		return dataChecksum == expectedDataChecksum;
	}

	/**
	 * Logs the error with its detail and stack trace to System.err (the log file), and sends them as a
	 * bug report when the player has that setting on. Unless silent, the message is also shown to the player.
	 */
	public void reportError(String msg, Exception e, String detail, boolean serious) {
		reportError(msg, e, detail, serious, false);
	}

	public void reportError(String msg, Exception e, String detail, boolean serious, boolean silent) {
		System.err.println((serious ? "SERIOUS ERROR: " : "ERROR: ") + msg);
		if (detail != null) {
			System.err.println(detail);
		}
		if (e != null) {
			e.printStackTrace();
		}
		if (phoneHomeWithErrors && integration != null && integration.backend instanceof WebIntegrationBackend) {
			StringWriter trace = new StringWriter();
			if (e != null) { e.printStackTrace(new PrintWriter(trace)); }
			integration.sendFeedback((serious ? "SERIOUS ERROR: " : "ERROR: ") + msg + "\n" + (detail == null ? "" : detail + "\n") + trace);
		}
		if (!silent) {
			showError(e == null || e.getMessage() == null ? msg : msg + "\n" + e.getMessage());
		}
	}

	public void reportDebug(String info) {
		System.err.println("DEBUG: " + info);
	}

	public static void report(String info) {
		System.err.println("REPORT: " + info);
	}

	/** Logs the performance report of a combat that ran badly. */
	public void reportPerformance(PerfReport perfRep, Recording recording) {
		if (perfRep != null && perfRep.hasBadPerformance()) {
			System.err.println("Bad performance: " + perfRep);
		}
	}

	public boolean isIntegrated() {
		return integration != null && (integration.getState() == Integration.State.LOGGED_IN || integration.getState() == Integration.State.STEAM);
	}

	/**
	 * The registered coat of arms if there is one, else the stored strategicCoatOfArms, where the
	 * arms editor of the main menu (editRegisteredCOA) saves them.
	 */
	public CoatOfArms getBestCOA() {
		CoatOfArms registered = integration == null ? null : integration.getRegisteredCOAIfAvailable();
		if (registered != null) {
			return registered;
		}
		return CoatEditor.getMyStrategicArms();
	}

	public boolean isShowingChatOverlay() {
		return metaLobbyOverlay != null && mpChatOverlayActive;
	}

	/** The connection the game plays on: the LAN one while there is one, else the online one. */
	private Client mpClient() {
		return lanClient != null ? lanClient : client;
	}

	public void sendMessage(JSONObject msg) {
		if (mpClient() != null) { mpClient().sendMessageRaw(msg); }
	}

	/** The next message of the game's connection (tickClients took it in), or null. */
	public JSONObject pollMessage() {
		return mpClient() == null ? null : mpClient().poll();
	}

	public boolean isConnected() {
		return mpClient() != null && mpClient().isConnectedRaw();
	}

	public boolean isDisconnected() {
		return mpClient() == null || mpClient().isDisconnected();
	}

	public boolean isReconnecting() {
		return mpClient() != null && mpClient().isReconnecting();
	}

	public int ping() {
		return mpClient() == null ? 0 : mpClient().ping();
	}

	/** Says bye on the game's connection and drops it, with what it knew of the server's players, channels and chat. */
	public void disconnectClient() {
		Client c = mpClient();
		if (c != null) { c.close(true); }
		if (client == c) { client = null; }
		if (lanClient == c) { lanClient = null; }
		clearLobby();
	}

	/** Replaces the game's connection, if it broke, by a new one to the same server (a new player ID); false if there is none. */
	public boolean completelyReconnectClient() {
		Client old = mpClient();
		if (old == null) { return false; }
		if (old.isConnecting()) { return true; }
		old.close(false);
		Client c = new Client(old.host + ":" + old.port);
		if (client == old) { client = c; }
		if (lanClient == old) { lanClient = c; }
		clearLobby();
		return true;
	}

	private void clearLobby() {
		players.clear();
		channels.clear();
		chat.clear();
		channelsLoaded = false;
		helloSent = false;
	}

	/** The ID the server of the game's connection gave this player. */
	public int playerID() {
		return lanClient != null ? lanID : myID;
	}

	/** The name shown to other players: the Steam name, else the account's, else the user's. */
	public String playerName() {
		if (SteamBackend.isEnabled() && SteamBackend.getSteamNickname() != null && SteamBackend.hasRealNickname()) {
			return SteamBackend.getSteamNickDisplayName();
		}
		return integration != null && integration.username != null ? integration.username : System.getProperty("user.name");
	}

	public int outQueueSize() {
		return mpClient() == null ? 0 : mpClient().outQueueSize();
	}

	/**
	 * Takes in what the connections received (run every step; long steps such as world generation call it too). In a
	 * LAN game the LAN connection is the lobby's too (client and lanClient are the same).
	 */
	public void tickClients() {
		if (client != null && client != lanClient) { client.tick(this, lanClient == null); }
		if (lanClient != null) { lanClient.tick(this, true); }
		// Nothing reads another online connection's game messages while the game plays on the LAN one.
		while (lanClient != null && client != null && client != lanClient && client.poll() != null) {}
	}
}

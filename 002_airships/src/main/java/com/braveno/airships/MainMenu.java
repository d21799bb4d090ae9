/*
 * The main menu shows one submenu level per instance, and moving between levels replaces it with a
 * new MainMenu. Every action ends by setting g.s, the game's current screen, to the next screen or
 * to another level of this menu. entries() rebuilds the entry list on each render, so challenge
 * completion and translations stay current. input() gives priority to an open crate dialog, then
 * feeds the account fields on the main level and handles ESCAPE elsewhere. render() draws the
 * title, a window of buttons and, on the main level when there is room, the account and news
 * panels beside it. The focus flags of the account fields are shared by the click hooks, input()
 * and typing().
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import org.newdawn.slick.Image;

/**
 * The main menu and its submenus: a column of buttons under the title. Each entry opens the
 * screen whose leave action comes back to that submenu; ESCAPE goes back to the main level. Beside the
 * main level: the account (log in, register, log out) and, with the account service, its news and
 * the next multiplayer hour.
 */
public strictfp class MainMenu implements Screen {
	/**
	 * Each value selects one case in entries(), and its name also forms the translation key
	 * "submenu_" + name of the heading drawn under the title.
	 */
	public strictfp enum Submenu { MAIN, CONQUEST, MULTIPLAYER, DESIGN_AND_FIGHT, REPLAY, AIRSHIP_ACADEMY, SETTINGS_AND_INFO }

	/** Set when the menu is the first screen after loading. */
	public boolean afterBoot;
	/** The crate dialog shown over the menu, or null. */
	public CrateDialog crateDialog;
	/** Whether the crate's spiders have been let out; stored with the settings. */
	public static boolean spidersReleased;

	/**
	 * The game whose current screen s the entry actions replace; once an action runs, this menu is
	 * no longer shown.
	 */
	private final AirshipGame g;
	/**
	 * Fixed for the life of the menu; switching levels builds a new MainMenu rather than changing
	 * this field.
	 */
	private final Submenu submenu;
	/**
	 * These fields are read only by logIn, and only get input and get drawn while logged out on
	 * the main level.
	 */
	private final TextField nameF = new TextField(50), passwordF = new TextField(50), emailF = new TextField(100);
	/**
	 * Makes checkForNews be asked at most once per menu, and only when afterBoot is set.
	 */
	private boolean newsAsked;
	/**
	 * Wraps the integration's decoded news image for drawing; it is reset to null whenever a new
	 * decoded image is made so that it is wrapped again.
	 */
	private Img newsImg;
	/** The input of the last step: a replay opened from the file list fits its view to the ships with it. */
	private Input in;

	public MainMenu(AirshipGame g, Submenu submenu) {
		this.g = g;
		this.submenu = submenu;
		nameF.help = Lang._t("Name");
		passwordF.help = Lang._t("Password");
		passwordF.hidden = true;
		emailF.help = Lang._t("Email_to_register");
		// Starts with no account field holding the keyboard.
		focus(null);
	}

	/** Gives the keyboard to f alone, or to none of the account fields if f is null. */
	private void focus(TextField f) {
		nameF.focus = f == nameF;
		passwordF.focus = f == passwordF;
		emailF.focus = f == emailF;
	}

	/** Whether the account service is there (launch_settings.json names it). */
	private boolean online() {
		// Any other backend counts as offline, so logIn shows an error instead of calling the
		// integration.
		return g.integration.backend instanceof WebIntegrationBackend;
	}

	private boolean typing() {
		// While this is true, render passes null hotkeys to the buttons, so typing a Q into a
		// field does not trigger Quit.
		return g.integration.getState() == Integration.State.LOGGED_OUT && (nameF.focus || passwordF.focus || emailF.focus);
	}

	/**
	 * Registering also sends the email field; logging in sends only name and password.
	 */
	private void logIn(boolean register) {
		if (!online()) {
			g.showError(Lang._t("offline_account"));
		} else if (register) {
			g.integration.register(nameF.getText(), passwordF.getText(), emailF.getText());
		} else {
			g.integration.login(nameF.getText(), passwordF.getText());
		}
	}

	/** One menu entry. */
	private static strictfp class Entry {
		final String text, hotkey;
		final Runnable action;
		/**
		 * Null makes the entry a plain button; a value makes it a toggle showing that state, which
		 * is used for academy challenges.
		 */
		final Boolean done;

		Entry(String text, String hotkey, Runnable action) {
			// The short form leaves done null, so the entry is drawn as an ordinary button.
			this(text, hotkey, action, null);
		}

		Entry(String text, String hotkey, Runnable action, Boolean done) {
			this.text = text;
			this.hotkey = hotkey;
			this.action = action;
			this.done = done;
		}
	}

	private Entry open(String key, final Submenu sm) {
		// The new MainMenu is built only when the entry is chosen, not when the entry list is
		// built.
		return new Entry(Lang._t(key), null, new Runnable() { @Override public void run() { g.s = new MainMenu(g, sm); } });
	}

	private Entry back() {
		// ESCAPE is also caught in input() on every level except the main one, so the key still
		// works if the button misses it.
		return new Entry(Lang._t("Back"), "ESCAPE", new Runnable() { @Override public void run() { g.s = new MainMenu(g, Submenu.MAIN); } });
	}

	private ArrayList<Entry> entries() {
		// Entries are added in display order, top button first.
		ArrayList<Entry> es = new ArrayList<Entry>();
		switch (submenu) {
			case MAIN:
				es.add(new Entry(Lang._t("Missions"), null, new Runnable() { @Override public void run() { g.s = new MissionsScreen(g); } }));
				es.add(open("Conquest", Submenu.CONQUEST));
				es.add(open("Multiplayer", Submenu.MULTIPLAYER));
				es.add(open("Design_and_Fight", Submenu.DESIGN_AND_FIGHT));
				es.add(open("Replays", Submenu.REPLAY));
				es.add(open("Airship_Academy", Submenu.AIRSHIP_ACADEMY));
				es.add(new Entry(Lang._t("Coat_of_Arms"), null, new Runnable() { @Override public void run() { g.s = new CoatEditor(g, true); } }));
				es.add(open("Settings_and_Info", Submenu.SETTINGS_AND_INFO));
				// Quit only sets g.exit; the Q hotkey is suppressed while an account field is
				// focused.
				es.add(new Entry(Lang._t("Quit"), "Q", new Runnable() { @Override public void run() { g.exit = true; } }));
				break;
			case CONQUEST:
				es.add(new Entry(Lang._t("New_Game"), null, new Runnable() { @Override public void run() { g.s = new GameSetupScreen(g); } }));
				es.add(new Entry(Lang._t("Load_Game"), null, new Runnable() { @Override public void run() {
					FileScreen.Backend b = StrategicScreen.savesList();
					// The one save-list backend b is shared by the open mission, the helper widget
					// and the date column, so all three see the same list.
					g.s = new FileScreen(b, new OpenGameMission(g, new StrategicScreen(g, null), true, b), new SaveHelperWidget(b), new DateInfo(b), "saves", 1, true);
				} }));
				es.add(back());
				break;
			case MULTIPLAYER:
				es.add(new Entry(Lang._t("Online_Multiplayer"), null, new Runnable() { @Override public void run() { joinOnline(); } }));
				es.add(new Entry(Lang._t("LAN_Game"), null, new Runnable() { @Override public void run() { g.s = new HostOrJoinGameScreen(g); } }));
				es.add(new Entry(Lang._t("Host_saved_conquest_game"), null, new Runnable() { @Override public void run() {
					FileScreen.Backend b = StrategicScreen.savesList();
					g.s = new FileScreen(b, new OpenMPGameMission(g, b), new SaveHelperWidget(b), new DateInfo(b), "saves", 1, true);
				} }));
				es.add(back());
				break;
			case DESIGN_AND_FIGHT:
				// There is one design entry per ShipType value, and each uses the key "Design_" +
				// the value's name.
				for (final ShipType type : ShipType.values()) {
					es.add(new Entry(Lang._t("Design_" + type.name()), null, new Runnable() { @Override public void run() {
						UniScreen us = new UniScreen(g, new StandaloneEditShipIntent());
						us.standaloneEditShip = new Airship(type, Lang.currentLocale, AGame.ANIM_R);
						g.s = us;
					} }));
				}
				es.add(new Entry(Lang._t("Single_Combat"), null, new Runnable() { @Override public void run() {
					// The setup combat: two empty sides on generated ground and floating rocks, the player on the left.
					UniScreen us = new UniScreen(g, new SingleCombatSetupIntent());
					us.combat = new Combat(g, TimeOfDay.ofName("DAY"));
					// A fresh, unseeded Random is used, so each single combat gets different land.
					com.braveno.catengine.util.Utils.Pair<LandFormation, java.util.List<LandFormation>> lfs = LandFormation.generate(new java.util.Random(), false, LandscapeType.ofName("GRASSLAND"));
					us.combat.landFormations.add(lfs.a);
					us.combat.landFormations.addAll(lfs.b);
					us.mySide = us.combat.sides.get(0);
					g.s = us;
				} }));
				es.add(back());
				break;
			case REPLAY:
				es.add(new Entry(Lang._t("Recordings"), null, new Runnable() { @Override public void run() {
					// This is the same recordings folder that OpenRecordingMission.fileSelected
					// reads the chosen file from.
					JSONFileBackend b = new JSONFileBackend(new File(AGame.getGameDirectory(), "recordings"));
					RecordingHelperWidget rhw = new RecordingHelperWidget(b);
					g.s = new FileScreen(b, new OpenRecordingMission(), rhw, new RecordingInlineInfo(rhw), "recordings");
				} }));
				es.add(back());
				break;
			case AIRSHIP_ACADEMY:
				// Passing isCompleted() as done makes each challenge a toggle that shows its
				// completion.
				for (final Challenge c : Challenge.values()) {
					es.add(new Entry(Lang._t("challenge_" + c.name()), null, new Runnable() { @Override public void run() {
						// Loads the challenge ships, as ChallengeInfoFloat.startNextOrFinish starts a challenge.
						Challenge.updateTypes();
						UniScreen us = new UniScreen(g, new ChallengeEditShipIntent(c, false));
						// The ship is cloned, so editing does not change the challenge's stored
						// first ship.
						us.standaloneEditShip = c.ships[0].b.clone();
						g.s = us;
					} }, c.isCompleted()));
				}
				es.add(back());
				break;
			case SETTINGS_AND_INFO:
				es.add(new Entry(Lang._t("Settings"), null, new Runnable() { @Override public void run() { g.s = new SettingsScreen(g); } }));
				es.add(new Entry(Lang._t("Key_Bindings"), null, new Runnable() { @Override public void run() { g.s = new KeyConfigScreen(g, null); } }));
				es.add(new Entry(Lang._t("Mods"), null, new Runnable() { @Override public void run() { g.s = new ModsScreen(g); } }));
				es.add(new Entry(Lang._t("Credits"), null, new Runnable() { @Override public void run() { g.s = new CreditsScreen(g); } }));
				es.add(new Entry(Lang._t("Save_File_Converter"), null, new Runnable() { @Override public void run() { g.s = new GugUtilsScreen(g); } }));
				es.add(new Entry(Lang._t("Animation_Viewer"), null, new Runnable() { @Override public void run() { g.s = new AnimationViewer(g); } }));
				es.add(back());
				break;
		}
		return es;
	}

	/**
	 * Connects to the multiplayer server (the one chosen before, else the first the account service lists, else the
	 * custom address of the launch settings) unless connected, and opens its lobby; with the chat overlay setting on,
	 * the overlay comes with the connection.
	 */
	private void joinOnline() {
		ArrayList<com.braveno.catengine.util.Utils.Pair<String, String>> servers = g.integration.backend.getMultiplayerServers();
		// The custom address from the launch settings is used only when the service lists no
		// servers.
		if (servers.isEmpty() && LaunchSettings.customMultiplayerServerAddress != null) {
			servers.add(new com.braveno.catengine.util.Utils.Pair<String, String>("Custom", LaunchSettings.customMultiplayerServerAddress));
		}
		if (servers.isEmpty()) {
			g.showError(Lang._t("no_mp_server"));
			return;
		}
		// The first server is the default, and a server whose name matches the saved choice
		// replaces it. For example, with EU then US listed and "US" saved, US's address is used;
		// with nothing saved the default "" matches no name.
		String address = servers.get(0).b;
		for (com.braveno.catengine.util.Utils.Pair<String, String> sv : servers) {
			if (sv.a.equals(AirshipGame.PREFS.get("chosenMultiplayerServer", ""))) { address = sv.b; }
		}
		// Any LAN client or LAN server is shut down first, so it does not run alongside the online
		// connection.
		if (g.lanClient != null) {
			g.disconnectClient();
		}
		if (g.lanServer != null) {
			g.lanServer.close();
			g.lanServer = null;
		}
		// A dead client is dropped so a new one is made; a live client is kept, and the chosen
		// address is then ignored.
		if (g.client != null && g.client.isDisconnected()) {
			g.disconnectClient();
		}
		if (g.client == null) {
			g.client = new Client(address);
		}
		// The overlay is created only once and is kept for later joins.
		if (AirshipGame.multiplayerChatOverlay && AirshipGame.metaLobbyOverlay == null) {
			AirshipGame.metaLobbyOverlay = new MetaLobbyOverlay(g);
		}
		g.s = new MetaLobbyScreen(g, null);
	}

	/** The screen that plays r back from its start, seen from its first side. */
	static UniScreen playbackScreen(AirshipGame g, Recording r) {
		UniScreen us = new UniScreen(g, new PlaybackIntent());
		us.combat = new Combat(g, r.initialCombat);
		// Setting recording to null keeps the playback from being recorded again; the wheel setup
		// runs only after the playback is attached.
		us.combat.recording = null;
		us.combat.playback = r;
		us.combat.initWheelsLegsTentaclesAndBarrels();
		us.mySide = us.combat.sides.get(0);
		return us;
	}

	/** Opens recordings from the replay list. */
	private strictfp class OpenRecordingMission implements FileScreen.Mission {
		@Override public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }
		@Override public String text() { return Lang._t("Open_recording"); }
		@Override public String initialInput() { return ""; }
		@Override public String fileSelectionText() { return Lang._t("Open"); }
		@Override public void fileSelected(String file) {
			// The file holds the header's JSON on its first line and the recording's JSON after it. A failed open
			// leaves the list for the replay menu, as cancelling does.
			try {
				// The split limit of 2 keeps every newline after the first inside the recording's
				// JSON. A file with no newline has no parts[1], and the exception goes to the
				// catch below.
				String[] parts = FileUtils.readFileToString(new File(new File(AGame.getGameDirectory(), "recordings"), file), "UTF-8").split("\n", 2);
				Recording r = new Recording(new JSONObject(parts[0]), new JSONObject(parts[1]));
				// An incompatible recording reports the game version in its header and goes back
				// to the replay menu instead of playing.
				if (!r.compatible()) {
					g.showError(Lang._t("Recording_outdated", r.header.gameVersion));
					cancelled();
					return;
				}
				UniScreen us = playbackScreen(g, r);
				// Uses the Input stored by the last input() call.
				ZoomToFitButton.zoomToFit(in, us, 1.0);
				g.s = us;
			} catch (Exception e) {
				g.reportError(Lang._t("Open_recording"), e, null, false);
				cancelled();
			}
		}
		@Override public void cancelled() { g.s = new MainMenu(g, Submenu.REPLAY); }
	}

	@Override
	public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// Kept so that a recording opened later from the file list can fit its view with it.
		this.in = in;
		// An open crate dialog takes all input; the fields and ESCAPE are skipped until it closes.
		if (crateDialog != null) {
			crateDialog.tick(in);
			return;
		}
		if (submenu == Submenu.MAIN) {
			if (afterBoot && !newsAsked) {
				newsAsked = true;
				g.integration.checkForNews();
			}
			// The fields get keys and clicks only while logged out, matching when renderAccount
			// draws them.
			if (g.integration.getState() == Integration.State.LOGGED_OUT) {
				nameF.input(in, cursor, click, ms);
				passwordF.input(in, cursor, click, ms);
				emailF.input(in, cursor, click, ms);
			}
		}
		// Acts only if drawState still allows a click, and hasClicked marks the click taken so
		// nothing else acts on the same key press.
		if (submenu != Submenu.MAIN && in.keyPressed("ESCAPE") && drawState.canClick()) {
			drawState.hasClicked();
			g.s = new MainMenu(g, Submenu.MAIN);
		}
	}

	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.rect(AGame.SKY, 0, 0, sm.width, sm.height);
		d.drawBG(MyDraw.SCREEN_BG, sm);
		// A click on none of the account fields takes the keyboard from them; one on a field gives it to that field.
		d.hook(0, 0, sm.width, sm.height, new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Hook.Type t) { focus(null); } });
		String title = "AIRSHIPS";
		d.text(MyDraw.TITLE_C + title, AGame.HUGE_FOUNT, sm.width / 2 - (int) d.textSize(title, AGame.HUGE_FOUNT).x / 2, MyDraw.SIDE_CLEARANCE);
		int y = MyDraw.SIDE_CLEARANCE + AGame.HUGE_FOUNT.height + MyDraw.UI_SPACING;
		if (submenu != Submenu.MAIN) {
			String sub = Lang._t("submenu_" + submenu.name());
			d.text(MyDraw.TITLE_C + sub, AGame.BIG_FOUNT, sm.width / 2 - (int) d.textSize(sub, AGame.BIG_FOUNT).x / 2, y);
		}
		// y moves past the heading line even on the main level, so the button window sits at the
		// same height on every level.
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING;

		ArrayList<Entry> es = entries();
		int w = 0;
		for (Entry e : es) {
			// The window is as wide as its widest entry: a button is measured with its hotkey, a
			// toggle by its text alone.
			w = Math.max(w, e.done == null ? d.bw(e.text, e.hotkey) : d.tw(e.text));
		}
		// There are n buttons with n-1 gaps between them; for example, 4 entries give 4 *
		// (BUTTON_H + BUTTON_SPACING) - BUTTON_SPACING.
		int h = es.size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING;
		int x = sm.width / 2 - w / 2;
		d.drawWindow(x - MyDraw.WINDOW_INSET, y, w + MyDraw.WINDOW_INSET * 2, h + MyDraw.WINDOW_INSET * 2);
		// The side panel width is the space left of the button window, less spacing and screen
		// clearance, capped at 30 font widths.
		int pw = StrictMath.min(x - MyDraw.WINDOW_INSET - MyDraw.UI_SPACING - MyDraw.SIDE_CLEARANCE, AGame.FOUNT.displayWidth * 30);
		// Both panels are skipped when less than 12 font widths fit. The news panel mirrors the
		// account panel on the right with the same width and height.
		if (submenu == Submenu.MAIN && pw >= AGame.FOUNT.displayWidth * 12) {
			renderAccount(d, sm, hs, cursor, x - MyDraw.WINDOW_INSET - MyDraw.UI_SPACING - pw, y, pw, h + MyDraw.WINDOW_INSET * 2);
			if (online()) {
				renderNews(d, x + w + MyDraw.WINDOW_INSET + MyDraw.UI_SPACING, y, pw, h + MyDraw.WINDOW_INSET * 2);
			}
		}
		// The buttons start inside the window's inset.
		y += MyDraw.WINDOW_INSET;
		for (final Entry e : es) {
			if (e.done == null) {
				d.button(x, y, w, e.text, typing() ? null : e.hotkey, e.action);
			} else {
				// Academy challenges show whether they have been completed.
				d.toggle(x, y, w, e.text, e.hotkey, new InputRunnable() { @Override public void run(Input in) { e.action.run(); } }, e.done, true);
			}
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}

		// The dialog is drawn last, and clearing the hook list first means only the dialog's own
		// hooks take clicks.
		if (crateDialog != null) {
			hs.list.clear();
			crateDialog.render(d, sm, hs, cursor);
		}
	}

	/** The account: the log-in form with the service's last refusal, what is under way, or who is logged in. */
	private void renderAccount(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor, int x, int y, int w, int h) {
		Integration in = g.integration;
		d.drawWindow(x, y, w, h);
		// The content area is shrunk by the window inset on each side.
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		w -= MyDraw.WINDOW_INSET * 2;
		d.text(MyDraw.TITLE_C + Lang._t("Account"), AGame.FOUNT, x, y);
		y += AGame.FOUNT.lineHeight + MyDraw.UI_SPACING;
		switch (in.getState()) {
			case LOGGED_OUT:
				for (TextField f : new TextField[] { nameF, passwordF, emailF }) {
					f.render(x, y, w, d, sm, hs, cursor);
					d.hook(x, y, w, MyDraw.textFieldH(), new Hook(Hook.Type.MOUSE_1_CLICKED) { @Override public void run(Input in, Pt p, Hook.Type t) { focus(f); } });
					y += MyDraw.textFieldH() + MyDraw.BUTTON_SPACING;
				}
				// Log in and Register split the width that is left after one gap.
				int bw = (w - MyDraw.BUTTON_SPACING) / 2;
				d.button(x, y, bw, Lang._t("Log_in"), new Runnable() { @Override public void run() { logIn(false); } });
				d.button(x + bw + MyDraw.BUTTON_SPACING, y, bw, Lang._t("Register"), new Runnable() { @Override public void run() { logIn(true); } });
				// The service's last refusal is shown below the two buttons.
				if (in.errorMessage != null) {
					d.text(MyDraw.ERROR_C + in.errorMessage, AGame.FOUNT, x, y + MyDraw.BUTTON_H + MyDraw.UI_SPACING, w);
				}
				break;
			case LOGGING_IN:
			case REGISTERING:
				d.text(Lang._t(in.getState() == Integration.State.LOGGING_IN ? "Logging_in" : "Registering"), AGame.FOUNT, x, y, w);
				break;
			case LOGGED_IN:
				d.text(Lang._t("Logged_in_as_x", in.username), AGame.FOUNT, x, y, w);
				d.button(x, y + AGame.FOUNT.lineHeight * 2, w, Lang._t("Log_out"), new Runnable() { @Override public void run() {
					g.integration.logout();
					// Logging out also forgets the stored username and password and writes the
					// preferences at once.
					AirshipGame.PREFS.put("username", null);
					AirshipGame.PREFS.put("password", null);
					AirshipGame.PREFS.save();
				} });
				break;
			case STEAM:
				d.text(Lang._t("Steam_account"), AGame.FOUNT, x, y, w);
				break;
		}
	}

	/** The service's news (image, title, text, link) and the next multiplayer hour. */
	private void renderNews(MyDraw d, int x, int y, int w, int h) {
		Integration in = g.integration;
		d.drawWindow(x, y, w, h);
		// The bottom edge is fixed before y moves, so the text below gets only the height that is
		// left.
		int bottom = y + h - MyDraw.WINDOW_INSET;
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		w -= MyDraw.WINDOW_INSET * 2;
		String mpHour = in.nextMultiplayerHour();
		if (mpHour != null) {
			d.text(mpHour, AGame.FOUNT, x, y, w);
			// y advances by the wrapped height of the multiplayer-hour text, not by a single line.
			y += (int) d.textSize(mpHour, AGame.FOUNT, 0, 0, w).height + MyDraw.UI_SPACING;
		}
		if (!in.hasNews) {
			d.text(Lang._t("No_news"), AGame.FOUNT, x, y, w);
			return;
		}
		// The decoded image is built once from the raw news image, and newsImg is cleared so it
		// wraps the new one.
		if (in.newsImage != null && in.newsImageImg == null) {
			in.newsImageImg = new Image(in.newsImage);
			newsImg = null;
		}
		if (in.newsImageImg != null) {
			if (newsImg == null) {
				newsImg = new Img("news", 0, 0, in.newsImageImg.getWidth(), in.newsImageImg.getHeight(), false);
				newsImg.machineImgCache = in.newsImageImg;
			}
			// The image is scaled down to fit the width, keeping its ratio, and is never scaled
			// up; max(1, ...) avoids division by zero. For example, a 400×200 image in a width of
			// 300 is drawn at 300×150.
			int ih = newsImg.srcHeight * StrictMath.min(w, newsImg.srcWidth) / StrictMath.max(1, newsImg.srcWidth);
			d.blit(newsImg, x, y, StrictMath.min(w, newsImg.srcWidth), ih);
			y += ih + MyDraw.UI_SPACING;
		}
		String text = MyDraw.TITLE_C + in.newsTitle + "[]\n" + in.newsText + "\n\n" + in.newsLink;
		// The news text is clipped to the height between y and the bottom edge.
		d.text(text, AGame.FOUNT, x, y, w, bottom - y, 0, true);
	}

	@Override
	public ArrayList<String> music() {
		return AGame.MENU_MUSIC;
	}

	@Override
	public String appearancePostfix() {
		// The menu always uses the DAY appearance.
		return "DAY";
	}

	@Override
	public boolean alwaysUseAppearancePostfix() {
		return false;
	}
}

package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.io.File;
import java.util.ArrayList;

/**
 * The main menu and its submenus: a column of buttons under the title. Each entry opens the
 * screen whose leave action comes back to that submenu; ESCAPE goes back to the main level.
 */
public strictfp class MainMenu implements Screen {
	public strictfp enum Submenu { MAIN, CONQUEST, MULTIPLAYER, DESIGN_AND_FIGHT, REPLAY, AIRSHIP_ACADEMY, SETTINGS_AND_INFO }

	/** Set when the menu is the first screen after loading. */
	public boolean afterBoot;
	/** The crate dialog shown over the menu, or null. */
	public CrateDialog crateDialog;
	/** Whether the crate's spiders have been let out; stored with the settings. */
	public static boolean spidersReleased;

	private final AirshipGame g;
	private final Submenu submenu;

	public MainMenu(AirshipGame g, Submenu submenu) {
		this.g = g;
		this.submenu = submenu;
	}

	/** One menu entry. */
	private static strictfp class Entry {
		final String text, hotkey;
		final Runnable action;
		final Boolean done;

		Entry(String text, String hotkey, Runnable action) {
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
		return new Entry(Lang._t(key), null, new Runnable() { @Override public void run() { g.s = new MainMenu(g, sm); } });
	}

	private Entry back() {
		return new Entry(Lang._t("Back"), "ESCAPE", new Runnable() { @Override public void run() { g.s = new MainMenu(g, Submenu.MAIN); } });
	}

	private ArrayList<Entry> entries() {
		ArrayList<Entry> es = new ArrayList<Entry>();
		switch (submenu) {
			case MAIN:
				es.add(new Entry(Lang._t("Missions"), null, new Runnable() { @Override public void run() { g.s = new MissionsScreen(g); } }));
				es.add(open("Conquest", Submenu.CONQUEST));
				es.add(open("Multiplayer", Submenu.MULTIPLAYER));
				es.add(open("Design_and_Fight", Submenu.DESIGN_AND_FIGHT));
				es.add(open("Replays", Submenu.REPLAY));
				es.add(open("Airship_Academy", Submenu.AIRSHIP_ACADEMY));
				es.add(new Entry(Lang._t("Coat_of_Arms"), null, new Runnable() { @Override public void run() { g.s = new CoatEditor(g, false); } }));
				es.add(open("Settings_and_Info", Submenu.SETTINGS_AND_INFO));
				es.add(new Entry(Lang._t("Quit"), "Q", new Runnable() { @Override public void run() { g.exit = true; } }));
				break;
			case CONQUEST:
				es.add(new Entry(Lang._t("New_Game"), null, new Runnable() { @Override public void run() { g.s = new GameSetupScreen(g); } }));
				es.add(new Entry(Lang._t("Load_Game"), null, new Runnable() { @Override public void run() {
					FileScreen.Backend b = StrategicScreen.savesList();
					g.s = new FileScreen(b, new OpenGameMission(g, null, true, b), new SaveHelperWidget(b), new DateInfo(b), "saves", 1, true);
				} }));
				es.add(back());
				break;
			case MULTIPLAYER:
				es.add(new Entry(Lang._t("Online_Multiplayer"), null, new Runnable() { @Override public void run() {
					// The client that connects to the multiplayer server is not there yet.
					throw new UnsupportedOperationException("missing: multiplayer");
				} }));
				es.add(new Entry(Lang._t("LAN_Game"), null, new Runnable() { @Override public void run() {
					throw new UnsupportedOperationException("missing: multiplayer");
				} }));
				es.add(new Entry(Lang._t("Host_saved_conquest_game"), null, new Runnable() { @Override public void run() {
					FileScreen.Backend b = StrategicScreen.savesList();
					g.s = new FileScreen(b, new OpenMPGameMission(g, b), new SaveHelperWidget(b), new DateInfo(b), "saves", 1, true);
				} }));
				es.add(back());
				break;
			case DESIGN_AND_FIGHT:
				for (final ShipType type : ShipType.values()) {
					es.add(new Entry(Lang._t("Design_" + type.name()), null, new Runnable() { @Override public void run() {
						UniScreen us = new UniScreen(g, new StandaloneEditShipIntent());
						us.standaloneEditShip = new Airship(type, Lang.currentLocale, AGame.ANIM_R);
						g.s = us;
					} }));
				}
				es.add(new Entry(Lang._t("Single_Combat"), null, new Runnable() { @Override public void run() {
					g.s = new UniScreen(g, new SingleCombatSetupIntent());
				} }));
				es.add(back());
				break;
			case REPLAY:
				es.add(new Entry(Lang._t("Recordings"), null, new Runnable() { @Override public void run() {
					JSONFileBackend b = new JSONFileBackend(new File(AGame.getGameDirectory(), "recordings"));
					RecordingHelperWidget rhw = new RecordingHelperWidget(b);
					g.s = new FileScreen(b, new OpenRecordingMission(), rhw, new RecordingInlineInfo(rhw), "recordings");
				} }));
				es.add(back());
				break;
			case AIRSHIP_ACADEMY:
				for (final Challenge c : Challenge.values()) {
					es.add(new Entry(Lang._t("challenge_" + c.name()), null, new Runnable() { @Override public void run() {
						// Loads the challenge ships, as ChallengeInfoFloat.startNextOrFinish starts a challenge.
						Challenge.updateTypes();
						UniScreen us = new UniScreen(g, new ChallengeEditShipIntent(c, false));
						us.standaloneEditShip = ((Airship) c.ships[0].b).clone();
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

	/** Opens recordings from the replay list. */
	private strictfp class OpenRecordingMission implements FileScreen.Mission {
		@Override public FileScreen.Mode mode() { return FileScreen.Mode.OPEN; }
		@Override public String text() { return Lang._t("Open_recording"); }
		@Override public String initialInput() { return ""; }
		@Override public String fileSelectionText() { return Lang._t("Open"); }
		@Override public void fileSelected(String file) {
			// Playing a recording back needs the combat replay set-up, which is not there yet.
			throw new UnsupportedOperationException("missing: combat");
		}
		@Override public void cancelled() { g.s = new MainMenu(g, Submenu.REPLAY); }
	}

	@Override
	public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		if (crateDialog != null) {
			crateDialog.tick(in);
			return;
		}
		if (submenu != Submenu.MAIN && in.keyPressed("ESCAPE") && drawState.canClick()) {
			drawState.hasClicked();
			g.s = new MainMenu(g, Submenu.MAIN);
		}
	}

	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.rect(AGame.SKY, 0, 0, sm.width, sm.height);
		d.drawBG(MyDraw.SCREEN_BG, sm);
		String title = "AIRSHIPS";
		d.text(MyDraw.TITLE_C + title, AGame.HUGE_FOUNT, sm.width / 2 - (int) d.textSize(title, AGame.HUGE_FOUNT).x / 2, MyDraw.SIDE_CLEARANCE);
		int y = MyDraw.SIDE_CLEARANCE + AGame.HUGE_FOUNT.height + MyDraw.UI_SPACING;
		if (submenu != Submenu.MAIN) {
			String sub = Lang._t("submenu_" + submenu.name());
			d.text(MyDraw.TITLE_C + sub, AGame.BIG_FOUNT, sm.width / 2 - (int) d.textSize(sub, AGame.BIG_FOUNT).x / 2, y);
		}
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.UI_SPACING;

		ArrayList<Entry> es = entries();
		int w = 0;
		for (Entry e : es) {
			w = Math.max(w, e.done == null ? d.bw(e.text, e.hotkey) : d.tw(e.text));
		}
		int h = es.size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING;
		int x = sm.width / 2 - w / 2;
		d.drawWindow(x - MyDraw.WINDOW_INSET, y, w + MyDraw.WINDOW_INSET * 2, h + MyDraw.WINDOW_INSET * 2);
		y += MyDraw.WINDOW_INSET;
		for (final Entry e : es) {
			if (e.done == null) {
				d.button(x, y, w, e.text, e.hotkey, e.action);
			} else {
				// Academy challenges show whether they have been completed.
				d.toggle(x, y, w, e.text, e.hotkey, new InputRunnable() { @Override public void run(Input in) { e.action.run(); } }, e.done, true);
			}
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}

		if (crateDialog != null) {
			hs.list.clear();
			crateDialog.render(d, sm, hs, cursor);
		}
	}

	@Override
	public ArrayList<String> music() {
		return AGame.MENU_MUSIC;
	}

	@Override
	public String appearancePostfix() {
		return "DAY";
	}

	@Override
	public boolean alwaysUseAppearancePostfix() {
		return false;
	}
}

/*
 * Builds the new-campaign setup screen, where the player names an empire, picks or edits a coat of
 * arms, and chooses map size, difficulty, sea level, monsters, tech speed and starting tier. The
 * constructor seeds every choice from the game's stored settings. input() handles typing,
 * scrolling and keyboard shortcuts, and render() lays out the shield, buttons and side panels each
 * frame. The settings list sits in a scroll bar that uses this screen as the adapter for its
 * single element, so getHeight() and draw() must agree on layout. startGame() writes the choices
 * back to the game and preferences, then hands a new CampaignWorld to world generation.
 */
package com.braveno.airships;

import com.braveno.airships.CoatEditor.IntRect;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collections;

public class GameSetupScreen implements Screen, ScrollBar.ScrollElementAdapter<Object> {
	private final AirshipGame g;
	public TextField empireNameField;
	public CoatOfArms empireCOA;
	public DifficultyLevel difficulty;
	public MapSize mapSize;
	public SeaLevelSetting seaLevelSetting;
	public MonsterSetting monsterity;
	public TechSpeedSetting techSpeed;
	public int startingTechTier;
	private final ScrollBar settingsScrollBar = new ScrollBar();
	/**
	 * Holds one placeholder object so the scroll bar has exactly one element, and that element's
	 * content is the whole settings list drawn by draw().
	 */
	private final ArrayList<Object> os;
	/**
	 * Scroll area rectangle that render() records and input() reads on its next call, so scrolling
	 * is hit-tested against the region last drawn.
	 */
	private final IntRect settingsScrollBarR = new IntRect();

	public GameSetupScreen(AirshipGame g) {
		this.g = g;
		
		empireCOA = CoatEditor.getMyStrategicArms();
		// Rerolls random player-style arms while the coat has neither a bonus nor a tech; saved
		// arms that already have one of them are kept as they are.
		while (empireCOA.getBonus() == Bonus.ofName("NO_BONUS") && (empireCOA.getTech() == null)) {
			empireCOA = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
		}
		
		difficulty = getValidFromPref(DifficultyLevel.class, g.difficulty, "EASY");
		mapSize = getValidFromPref(MapSize.class, g.wmSize, "MEDIUM");
		seaLevelSetting = getValidFromPref(SeaLevelSetting.class, g.seaLevelSettingName, "MIXED");
		monsterity = getValidFromPref(MonsterSetting.class, g.monsterityName, "DEFAULT");
		techSpeed = getValidFromPref(TechSpeedSetting.class, g.techSpeedName, "NORMAL");
		startingTechTier = g.startingTechTier;
		os = new ArrayList<>();
		os.add(new Object());
	}
	
	/**
	 * Resolves a setting by name in order: the stored preference, then the given default name,
	 * then the first loaded entry. For example, a stored map size that no longer exists yields
	 * MEDIUM if MEDIUM is loaded. It throws only when no entry of the type is loaded at all.
	 */
	private static strictfp <T extends Loadable> T getValidFromPref(Class<T> clazz, String fromPref, String deflt) {
		if (Loadable.hasOfName(clazz, fromPref)) {
			return Loadable.ofName(clazz, fromPref);
		}
		if (Loadable.hasOfName(clazz, deflt)) {
			return Loadable.ofName(clazz, deflt);
		}
		ArrayList<T> ls = Loadable.all(clazz);
		if (ls.isEmpty()) {
			throw new RuntimeException("No loadables of type " + clazz.getSimpleName() + " available.");
		}
		return ls.get(0);
	}

	@Override
	public strictfp void input(final Input in, final MyDraw.State drawState, final Pt cursor, final Pt click, int ms) {
		// The name field is created lazily on the first input call and seeded with a random loaded
		// city name; render() draws only the background until this has happened.
		if (empireNameField == null) {
			empireNameField = new TextField(false, " qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890-=+_!?,.&()", 50);
			ArrayList<CityName> names = Loadable.all(CityName.class);
			empireNameField.setText(names.get(AGame.ANIM_R.nextInt(names.size())).name);
		}
		empireNameField.input(in, cursor, click, ms);
		
		// Uses the rectangle stored by the most recent render() call.
		settingsScrollBar.tick(in, settingsScrollBarR.x, settingsScrollBarR.y, settingsScrollBarR.w, settingsScrollBarR.h);
		
		// Enter starts the game only under the same conditions that enable the Start Game button,
		// and hasClicked() then marks the click as used.
		if (in.keyDown("ENTER") && drawState.canClick() && !empireNameField.getText().isEmpty() && difficulty != null && mapSize != null) {
			startGame();
			drawState.hasClicked();
		} else if (in.keyDown("ESCAPE") && drawState.canClick()) {
			g.s = new MainMenu(g, MainMenu.Submenu.CONQUEST);
			drawState.hasClicked();
		}
	}

	/**
	 * Saving is wrapped so that a failed preference write is reported but does not stop the game
	 * from starting.
	 */
	private strictfp void startGame() {
		try {
			g.difficulty = difficulty.name;
			g.wmSize = mapSize.name;
			g.seaLevelSettingName = seaLevelSetting.name;
			g.monsterityName = monsterity.name;
			g.techSpeedName = techSpeed.name;
			g.startingTechTier = startingTechTier;
			AirshipGame.PREFS.put("strategicCoatOfArms", empireCOA.toJSON().toString());
			g.saveSettings();
			AirshipGame.PREFS.save();
		} catch (Exception e) {
			g.reportError(Lang._t("Unable_to_store_prefs"), e, null, false);
		}
		// The world seed is the current time in milliseconds, and the player's setup info is the
		// only entry in the list.
		CampaignWorld cw = new CampaignWorld(System.currentTimeMillis(), mapSize, difficulty, g, Collections.singletonList(new StrategicSetupInfo(empireNameField.getText(), empireCOA, null, null)), 0, Lang.currentLocale, seaLevelSetting, monsterity, techSpeed, startingTechTier, g.strategicRapidCommands);
		// The world starts paused before the generation screen takes over.
		cw.speed = CampaignWorld.Speed.STOP;
		g.s = new WorldGenScreen(cw, g);
	}

	@Override
	public strictfp void render(final MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);

		if (empireNameField == null) {
			return;
		}
		
		// The shield is half the smaller screen dimension. panelW is the narrower of a sample
		// text's width and the space left beside the shield after the clearances.
		int shieldW = StrictMath.min(sm.width, sm.height) / 2;
		int panelW = StrictMath.min((int) d.textSize("Lorem ipsum sic dolor amet fruitbats", AGame.FOUNT).x, (sm.width - shieldW) / 2 - MyDraw.SIDE_CLEARANCE - MyDraw.UI_SPACING);
		int x = sm.width / 2 - shieldW / 2;
		int y = sm.height / 2 - shieldW / 2;
		
		int glowSize = shieldW * 2;
		// The shield is drawn at scale shieldW / 36, so it is centred on its rounded width: a
		// shieldW of 400 gives scale 11 and a drawn width of 396, which starts 198 left of centre.
		final int coaX = sm.width / 2 - ((shieldW / 36) * 36) / 2;
		
		// The glow is twice the shield size and is centred on the shield's centre.
		d.blit(LoadingScreen.glow, MyDraw.TITLE, sm.width / 2 - glowSize / 2, y - glowSize / 2 + shieldW / 2, glowSize, glowSize);
		empireCOA.layout.drawShield(empireCOA, d, coaX, y, shieldW / 36, MyDraw.TITLE);
		if (!empireNameField.getText().isEmpty()) {
			Pt sz = d.textSize(empireNameField.getText().toUpperCase(), AGame.HUGE_FOUNT);
			d.text(MyDraw.TITLE_C + empireNameField.getText().toUpperCase(), AGame.HUGE_FOUNT,
					sm.width / 2 - (int) sz.x / 2, y + shieldW * 10 / 9 + MyDraw.WINDOW_INSET);
		}
		
		// Moves x just right of the shield, where the button column starts.
		x += shieldW + MyDraw.UI_SPACING;

		final int oldY = y;
		
		int titleW = (int) d.textSize(Lang._t("Game_Setup"), AGame.HUGE_FOUNT).x;
		d.text(MyDraw.TITLE_C + Lang._t("Game_Setup"), AGame.HUGE_FOUNT, sm.width / 2 - titleW / 2, MyDraw.SIDE_CLEARANCE);
		d.button(x, y, panelW, Lang._t("Start_Game"), null, new Runnable() { @Override public void run() {
			startGame();
		} }, !empireNameField.getText().isEmpty() && difficulty != null && mapSize != null);
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		d.button(x, y, panelW, Lang._t("Cancel"), new Runnable() { @Override public void run() {
			g.s = new MainMenu(g, MainMenu.Submenu.CONQUEST);
		} });
		y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		d.toggle(x, y, panelW, Lang._t("Strategy_Tips"), null, new InputRunnable() { @Override public void run(Input in) {
			g.strategicHelp = !g.strategicHelp;
		} }, g.strategicHelp, true);
		y += MyDraw.UI_SPACING + MyDraw.BUTTON_H;
		d.toggle(x, y, panelW, Lang._t("Rapid_Commands"), null, new InputRunnable() { @Override public void run(Input in) {
			g.strategicRapidCommands = !g.strategicRapidCommands;
		} }, g.strategicRapidCommands, true);
		d.tooltip(x, y, panelW, MyDraw.BUTTON_H, Lang._t("Rapid_Commands_tooltip"));
		y += MyDraw.UI_SPACING + MyDraw.BUTTON_H;
		
		// The scroll area fills the remaining height below the toggles, down to the side
		// clearance.
		settingsScrollBar.draw(d, x, y, panelW, sm.height - MyDraw.SIDE_CLEARANCE - y, os, this);
		settingsScrollBarR.x = x;
		settingsScrollBarR.y = y;
		settingsScrollBarR.w = panelW;
		settingsScrollBarR.h = sm.height - MyDraw.SIDE_CLEARANCE - y;
		y = oldY;		

		// Mirrors the right column onto the left of the shield, so x becomes centre - shieldW/2 -
		// UI_SPACING - panelW.
		x -= shieldW + panelW + MyDraw.UI_SPACING * 2;
		empireNameField.render(x, y, panelW, d, sm, hs, cursor);
		y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
		// The arms window is a square panelW on each side, and the two arms buttons are stacked at
		// its bottom edge.
		d.drawWindow(x, y, panelW, panelW);
		d.text(empireCOA.blazon() + "\n\n" + empireCOA.getBonusOrTechDesc(), AGame.FOUNT, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, panelW - MyDraw.WINDOW_INSET * 2);
		final GameSetupScreen gss = this;
		d.button(x + MyDraw.WINDOW_INSET, y + panelW - MyDraw.WINDOW_INSET - MyDraw.BUTTON_SPACING - MyDraw.BUTTON_H * 2, panelW - MyDraw.WINDOW_INSET * 2, Lang._t("Edit_Arms"), new Runnable() { @Override public void run() {
			d.state.hasClicked();
			g.s = new CoatEditor(g, gss);
		} });
		d.button(x + MyDraw.WINDOW_INSET, y + panelW - MyDraw.WINDOW_INSET - MyDraw.BUTTON_H, panelW - MyDraw.WINDOW_INSET * 2, Lang._t("Random_Arms"), new Runnable() { @Override public void run() {
			d.state.hasClicked();
			// Replaces the arms with a fresh random player-style coat.
			empireCOA = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
		} });
	}

	@Override
	public strictfp ArrayList<String> music() {
		// Supplies no music list of its own.
		return null;
	}

	@Override
	public strictfp String appearancePostfix() {
		return "DAY";
	}

	@Override
	public strictfp boolean alwaysUseAppearancePostfix() {
		return false;
	}

	@Override
	public strictfp int getHeight(Object t, MyDraw d, int availableWidth) {
		// Total height of the settings list as draw() lays it out: six headings, each group's
		// toggles with one spacing fewer than the number of toggles, and UI_SPACING between
		// groups. The tier count matches draw()'s loop from getMinTier() - 1 to getMaxTier(), so
		// tiers 1 to 4 give (4 + 2) - 1 = 5 toggles.
		return (AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING) * 6 +
			Loadable.all(MapSize.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING +
			MyDraw.UI_SPACING + Loadable.all(DifficultyLevel.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING +
			MyDraw.UI_SPACING + Loadable.all(SeaLevelSetting.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING +
			MyDraw.UI_SPACING + Loadable.all(MonsterSetting.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING +
			MyDraw.UI_SPACING + Loadable.all(TechSpeedSetting.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING +
			MyDraw.UI_SPACING + ((Tech.getMaxTier() + 2) - Tech.getMinTier()) * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING;
	}
	
	/**
	 * Skips toggles whose bottom edge lies above the top of the scroll area, that is, rows
	 * scrolled out of view upwards; all other toggles are drawn normally.
	 */
	private strictfp void toggle(MyDraw d, int x, int y, int w, String text, String hotkey, InputRunnable onClick, boolean selected, boolean enabled) {
		if (y + MyDraw.BUTTON_H < settingsScrollBarR.y) {
			return;
		}
		d.toggle(x, y, w, text, hotkey, onClick, selected, enabled);
	}

	@Override
	public strictfp void draw(Object t, final MyDraw d, int x, int y, final int panelW) {
		d.text(Lang._t("setup_mapsize"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		for (final MapSize sz : Loadable.all(MapSize.class)) {
			toggle(d, x, y, panelW, sz.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				mapSize = sz;
			} }, mapSize == sz, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_difficulty"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		for (final DifficultyLevel dl : Loadable.all(DifficultyLevel.class)) {
			toggle(d, x, y, panelW, dl.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				difficulty = dl;
			} }, difficulty == dl, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_sealevel"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		for (final SeaLevelSetting sl : Loadable.all(SeaLevelSetting.class)) {
			toggle(d, x, y, panelW, sl.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				seaLevelSetting = sl;
			} }, seaLevelSetting == sl, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_monsterity"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		for (final MonsterSetting ms : Loadable.all(MonsterSetting.class)) {
			toggle(d, x, y, panelW, ms.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				monsterity = ms;
			} }, monsterity == ms, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_techspeed"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		for (final TechSpeedSetting ts : Loadable.all(TechSpeedSetting.class)) {
			toggle(d, x, y, panelW, ts.getName(), null, new InputRunnable() { @Override public void run(Input in) {
				techSpeed = ts;
			} }, techSpeed == ts, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_starttier"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		// Offers tiers from one below the lowest tech tier up to the highest. Labels show tier +
		// 1, so tier 0 appears as 1.
		for (int tier = Tech.getMinTier() - 1; tier <= Tech.getMaxTier(); tier++) {
			final int myTier = tier;
			toggle(d, x, y, panelW, Lang._t("tier_x", "" + (myTier + 1)), null, new InputRunnable() { @Override public void run(Input in) {
				startingTechTier = myTier;
			} }, startingTechTier == myTier, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
	}
}

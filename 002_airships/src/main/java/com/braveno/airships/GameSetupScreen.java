/*
 * Setup screen for a new campaign, where the player picks an empire name, coat of arms, map size,
 * difficulty, sea level, monsters, tech speed and starting tier. The constructor fills each choice
 * from the game's stored names. input creates the name field lazily, steps the scroll area and
 * handles ENTER and ESCAPE. render lays out the shield, the buttons and the arms panel, and
 * records the scroll rectangle that the next input call uses. startGame writes the choices back to
 * the game and the prefs, then switches to world generation.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collections;

public class GameSetupScreen implements Screen, ScrollBar.ScrollElementAdapter<Object> {
	/**
	 * Screens are switched by assigning g.s; startGame, Cancel, ESCAPE and Edit Arms all do this.
	 */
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
	 * Holds one placeholder, so the scroll bar draws a single tall item; draw and getHeight ignore
	 * which element they get.
	 */
	private final ArrayList<Object> os;
	/**
	 * Written by render and read by input on the next frame, so input sees the layout of the
	 * previous render and all zeros before the first one.
	 */
	private final IntRect settingsScrollBarR = new IntRect();

	public GameSetupScreen(AirshipGame g) {
		this.g = g;
		this.empireCOA = CoatEditor.getMyStrategicArms();
		// Rerolls player-style arms until they carry a tech or a bonus other than NO_BONUS.
		while (empireCOA.getBonus() == Bonus.ofName("NO_BONUS") && empireCOA.getTech() == null) {
			this.empireCOA = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player"));
		}
		this.difficulty = getValidFromPref(DifficultyLevel.class, g.difficulty, "EASY");
		this.mapSize = getValidFromPref(MapSize.class, g.wmSize, "MEDIUM");
		this.seaLevelSetting = getValidFromPref(SeaLevelSetting.class, g.seaLevelSettingName, "MIXED");
		this.monsterity = getValidFromPref(MonsterSetting.class, g.monsterityName, "DEFAULT");
		this.techSpeed = getValidFromPref(TechSpeedSetting.class, g.techSpeedName, "NORMAL");
		this.startingTechTier = g.startingTechTier;
		os = new ArrayList<>();
		os.add(new Object());
		g.strategicHelp = false;
	}
	
	/**
	 * Resolution order is the stored name, then the default name, then the first loaded option; it
	 * throws only when no option of the type is loaded. Example: a stored "HUGE" that is no longer
	 * loaded but a loaded "MEDIUM" gives MEDIUM.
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
	public strictfp void input(Input in, final MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// Built on the first input call and seeded with a random loaded city name; until then
		// render draws only the background.
		if (empireNameField == null) {
			empireNameField = new TextField(
				false,
				" qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890-=+_!?,.&()",
				50);
			ArrayList<CityName> names = Loadable.all(CityName.class);
			empireNameField.setText(names.get(AGame.ANIM_R.nextInt(names.size())).name);
		}
		empireNameField.input(in, cursor, click, ms);
		// Uses the rectangle stored by the last render.
		settingsScrollBar.tick(in, settingsScrollBarR.x, settingsScrollBarR.y, settingsScrollBarR.w, settingsScrollBarR.h);
		// Applies the same conditions that enable the Start button; returning here keeps ESCAPE
		// from also being handled in the same call.
		if (in.keyDown("ENTER") && drawState.canClick() && !empireNameField.getText().isEmpty() && difficulty != null && mapSize != null) {
			startGame();
			drawState.hasClicked();
			return;
		}
		if (in.keyDown("ESCAPE") && drawState.canClick()) {
			g.s = new MainMenu(g, MainMenu.Submenu.CONQUEST);
			drawState.hasClicked();
		}
	}
	
	/**
	 * If storing the settings fails, the error is reported and the game still starts with the
	 * in-memory choices.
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
		
		// One timestamp is passed both as the world's string name and as a long.
		long t = System.currentTimeMillis();
		CampaignWorld cw = new CampaignWorld(
			"" + t, t, mapSize, difficulty, g,
			Collections.singletonList(new StrategicSetupInfo(empireNameField.getText(), empireCOA, null, null)),
			0, Lang.currentLocale, seaLevelSetting, monsterity, techSpeed, startingTechTier, g.strategicRapidCommands);
		// The new world starts paused before WorldGenScreen takes over.
		cw.speed = CampaignWorld.Speed.STOP;
		g.s = new WorldGenScreen(cw, g);
	}

	@Override public strictfp void render(final MyDraw d, ScreenMode sm, final Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		if (empireNameField == null) { return; }
		
		// The shield takes half the smaller screen side, for example 360 on a 1280x720 screen.
		int shieldW = StrictMath.min(sm.width, sm.height) / 2;
		// Panel width is the narrower of a sample text line's width and the room left on either
		// side of the shield after clearance and spacing.
		int panelW = StrictMath.min((int) d.textSize("Lorem ipsum sic dolor amet fruitbats", AGame.FOUNT).x, (sm.width - shieldW) / 2 - MyDraw.SIDE_CLEARANCE - MyDraw.UI_SPACING);
		int x = sm.width / 2 - shieldW / 2;
		int y = sm.height / 2 - shieldW / 2;
		int glowSize = shieldW * 2;
		// drawShield gets a scale of shieldW/36, so centring uses the width rounded down to a
		// multiple of 36: shieldW 360 gives scale 10 and, on a 1280-wide screen, coaX = 640 - 180
		// = 460.
		int coaX = (sm.width / 2) - ((shieldW / 36) * 36) / 2;
		d.blit(LoadingScreen.glow, MyDraw.TITLE, (sm.width / 2) - glowSize / 2, y - glowSize / 2 + shieldW / 2, glowSize, glowSize);
		empireCOA.layout.drawShield(empireCOA, d, coaX, y, shieldW / 36, MyDraw.TITLE);
		if (!empireNameField.getText().isEmpty()) {
			Pt sz = d.textSize(empireNameField.getText().toUpperCase(), AGame.HUGE_FOUNT);
			d.text(MyDraw.TITLE_C + empireNameField.getText().toUpperCase(), AGame.HUGE_FOUNT, (sm.width / 2) - ((int) sz.x / 2), y + shieldW * 10/9 + MyDraw.WINDOW_INSET);
		}
		
		// Right column, to the right of the shield: Start, Cancel, Rapid Commands, then the
		// scrolling settings.
		x += shieldW + MyDraw.UI_SPACING;
		int oldY = y;
		
		int titleW = (int) d.textSize(Lang._t("Game_Setup"), AGame.HUGE_FOUNT).x;
		d.text(MyDraw.TITLE_C + Lang._t("Game_Setup"), AGame.HUGE_FOUNT, sm.width / 2 - titleW / 2, MyDraw.SIDE_CLEARANCE);
		
		d.button(x, y, panelW, Lang._t("Start_Game"), null, new Runnable() {
			@Override public void run() { startGame(); }
		}, !empireNameField.getText().isEmpty() && difficulty != null && mapSize != null);
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		
		d.button(x, y, panelW, Lang._t("Cancel"), new Runnable() {
			@Override public void run() {
				g.s = new MainMenu(g, MainMenu.Submenu.CONQUEST);
			}
		});
		y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		
		d.toggle(x, y, panelW, Lang._t("Rapid_Commands"), null, new InputRunnable() {
			@Override public void run(Input in) {
				g.strategicRapidCommands = !g.strategicRapidCommands;
			}
		}, g.strategicRapidCommands, true);
		d.tooltip(x, y, panelW, MyDraw.BUTTON_H, Lang._t("Rapid_Commands_tooltip"));
		y += MyDraw.UI_SPACING + MyDraw.BUTTON_H;
		
		// The scroll area runs from here down to SIDE_CLEARANCE above the bottom edge.
		settingsScrollBar.draw(d, x, y, panelW, sm.height - MyDraw.SIDE_CLEARANCE - y, os, this);
		settingsScrollBarR.x = x;
		settingsScrollBarR.y = y;
		settingsScrollBarR.w = panelW;
		settingsScrollBarR.h = sm.height - MyDraw.SIDE_CLEARANCE - y;
		
		y = oldY;
		
		// From shieldLeft + shieldW + UI_SPACING this gives shieldLeft - panelW - UI_SPACING, the
		// left column for the name field and arms panel.
		x -= shieldW + panelW + MyDraw.UI_SPACING * 2;
		
		empireNameField.render(x, y, panelW, d, sm, hs, cursor);
		y += MyDraw.textFieldH() + MyDraw.UI_SPACING;
		
		d.drawWindow(x, y, panelW, panelW);
		d.text(empireCOA.blazon() + "\n\n" + empireCOA.getBonusOrTechDesc(), AGame.FOUNT, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET, panelW - MyDraw.WINDOW_INSET * 2);
		final GameSetupScreen gss = this;
		// The button sits one button height plus spacing above Random Arms, at the bottom of the
		// square window.
		d.button(x + MyDraw.WINDOW_INSET, y + panelW - MyDraw.WINDOW_INSET - MyDraw.BUTTON_SPACING - MyDraw.BUTTON_H * 2, panelW - MyDraw.WINDOW_INSET * 2,
			Lang._t("Edit_Arms"), new Runnable() { @Override public void run() { d.state.hasClicked(); g.s = new CoatEditor(g, gss); } });
		d.button(x + MyDraw.WINDOW_INSET, y + panelW - MyDraw.WINDOW_INSET - MyDraw.BUTTON_H, panelW - MyDraw.WINDOW_INSET * 2,
			Lang._t("Random_Arms"), new Runnable() { @Override public void run() { d.state.hasClicked(); empireCOA = CoatOfArms.getRandom(AGame.ANIM_R, HeraldicStyle.ofName("player")); } });
		
	}
	
	@Override public strictfp ArrayList<String> music() { return null; }
	@Override public strictfp String appearancePostfix() { return "DAY"; }
	@Override public strictfp boolean alwaysUseAppearancePostfix() { return false; }

	/**
	 * Height of the block that draw produces. There are six headers of lineHeight +
	 * BUTTON_SPACING, and each list of n toggles is n*(BUTTON_H+BUTTON_SPACING) - BUTTON_SPACING,
	 * with UI_SPACING between lists. The tier list has getMaxTier() + 2 - getMinTier() entries
	 * because draw's loop starts one below the minimum tier; min 0 and max 3 give 5 toggles.
	 */
	@Override public strictfp int getHeight(Object t, MyDraw d, int availableWidth) {
		return (AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING) * 6
			+ Loadable.all(MapSize.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING
			+ MyDraw.UI_SPACING
			+ Loadable.all(DifficultyLevel.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING
			+ MyDraw.UI_SPACING
			+ Loadable.all(SeaLevelSetting.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING
			+ MyDraw.UI_SPACING
			+ Loadable.all(MonsterSetting.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING
			+ MyDraw.UI_SPACING
			+ Loadable.all(TechSpeedSetting.class).size() * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING
			+ MyDraw.UI_SPACING
			+ (Tech.getMaxTier() + 2 - Tech.getMinTier()) * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) - MyDraw.BUTTON_SPACING;
	}
	
	/**
	 * Skips toggles whose bottom edge lies above the scroll area's top. Because draw runs inside
	 * render before settingsScrollBarR is updated, this compares against the previous frame's
	 * rectangle.
	 */
	private strictfp void toggle(MyDraw d, int x, int y, int w, String text, String hotkey, InputRunnable onClick, boolean selected, boolean enabled) {
		if (y + MyDraw.BUTTON_H < settingsScrollBarR.y) {
			return;
		}
		d.toggle(x, y, w, text, hotkey, onClick, selected, enabled);
	}

	/**
	 * Each section adds UI_SPACING - BUTTON_SPACING after its last toggle, so the gap below the
	 * final toggle totals UI_SPACING.
	 */
	@Override public strictfp void draw(Object t, final MyDraw d, int x, int y, int panelW) {
		d.text(Lang._t("setup_mapsize"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		
		for (final MapSize sz : Loadable.all(MapSize.class)) {
			toggle(d, x, y, panelW, sz.getName(), null, new InputRunnable() {
				@Override public void run(Input in) { mapSize = sz; }
			}, mapSize == sz, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_difficulty"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		
		for (final DifficultyLevel dl : Loadable.all(DifficultyLevel.class)) {
			toggle(d, x, y, panelW, dl.getName(), null, new InputRunnable() {
				@Override public void run(Input in) { difficulty = dl; }
			}, difficulty == dl, true);
			d.tooltip(x, y, panelW, MyDraw.BUTTON_H, dl.getDesc());
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_sealevel"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		
		for (final SeaLevelSetting sl : Loadable.all(SeaLevelSetting.class)) {
			toggle(d, x, y, panelW, sl.getName(), null, new InputRunnable() {
				@Override public void run(Input in) { seaLevelSetting = sl; }
			}, seaLevelSetting == sl, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_monsterity"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		
		for (final MonsterSetting ms : Loadable.all(MonsterSetting.class)) {
			toggle(d, x, y, panelW, ms.getName(), null, new InputRunnable() {
				@Override public void run(Input in) { monsterity = ms; }
			}, monsterity == ms, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_techspeed"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		
		for (final TechSpeedSetting ts : Loadable.all(TechSpeedSetting.class)) {
			toggle(d, x, y, panelW, ts.getName(), null, new InputRunnable() {
				@Override public void run(Input in) { techSpeed = ts; }
			}, techSpeed == ts, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
		d.text(Lang._t("setup_starttier"), AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight + MyDraw.BUTTON_SPACING;
		
		// Tiers start one below Tech.getMinTier() and are labelled tier + 1, so with min 0 and max
		// 3 the values -1..3 show as "0".."4".
		for (int tier = Tech.getMinTier() - 1; tier <= Tech.getMaxTier(); tier++) {
			// A final copy is needed for the anonymous InputRunnable to capture the loop value.
			final int myTier = tier;
			toggle(d, x, y, panelW, Lang._t("tier_x", "" + (myTier + 1)), null, new InputRunnable() {
				@Override public void run(Input in) { startingTechTier = myTier; }
			}, startingTechTier == myTier, true);
			y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		}
		y += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
	}
}

/*
 * Settings screen that lays out three columns each frame: language toggles; GUI scale toggles
 * above a scrolling list of screen modes with OK and Cancel; and sliders plus toggles for sound,
 * scrolling, zoom, graphics and simple preferences. render measures text to size the columns and
 * centre the window, and records the mode list's area in fields that input then passes to the
 * scroll bar's tick. Widgets write straight into game and static fields. OK or Enter saves them,
 * Cancel or Escape reloads the saved ones, and either returns to the main menu.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class SettingsScreen implements Screen, ScrollBar.ScrollElementAdapter<ScreenMode> {
	public final AirshipGame g;
	/**
	 * Milliseconds accumulated by input; render uses them to turn the cog.
	 */
	private int time;
	public static Img COG = new Img("cog", 0, 0, 512, 512, false);

	/**
	 * Replaces the shared cog image with a newly constructed one; the field is static, so every
	 * settings screen draws the same instance.
	 */
	public static strictfp void postLoad() {
		COG = new Img("cog", 0, 0, 512, 512, false);
	}

	public SettingsScreen(AirshipGame g) {
		this.g = g;
	}

	/**
	 * Filled lazily by input on the first tick that finds it empty, so render may see an empty
	 * list before then.
	 */
	private final ArrayList<ScreenMode> modes = new ArrayList<>();
	private final ScrollBar modeSB = new ScrollBar();
	/**
	 * Set once render has called scrollTo, so the initial scroll to the current mode happens only
	 * once per screen instance.
	 */
	private boolean modesScrolledTo = false;
	/**
	 * Mode list geometry written by render each frame and read by input; all zero until the first
	 * render.
	 */
	private int modeSBX, modeSBY, modeSBW, modeSBH;
	private final ArrayList<Locale> locales = Lang.availableLocales();

	/**
	 * Maps slider steps 0..10 to volume 0.0..1.0 in tenths; the int cast truncates when reading
	 * back.
	 */
	private final MyDraw.SliderModel volumeModel = new MyDraw.SliderModel() {
	@Override public int min() { return 0; }
	@Override public int max() { return 10; }
	@Override public int getValue() { return (int) (g.volume * 10 ); }
	@Override public void setValue(int value) { g.volume = value * 1.0 / 10; }
	};

	/**
	 * Slider 0..10 covers music volume 0.0..2.0 in steps of 0.2: setting 5 stores 1.0, and 1.0 * 5
	 * reads back as 5.
	 */
	private final MyDraw.SliderModel musicVolumeModel = new MyDraw.SliderModel() {
	@Override public int min() { return 0; }
	@Override public int max() { return 10; }
	@Override public int getValue() { return (int) (g.musicVolume * 5); }
	@Override public void setValue(int value) { g.musicVolume = value * 2.0 / 10; }
	};

	/**
	 * Slider 1..20 stores double its value, so scroll speed runs 2..40; an odd speed set
	 * elsewhere, such as 7, reads back as 3.
	 */
	private final MyDraw.SliderModel scrollModel = new MyDraw.SliderModel() {
	@Override public int min() { return 1; }
	@Override public int max() { return 20; }
	@Override public int getValue() { return AirshipGame.scrollSpeed / 2; }
	@Override public void setValue(int value) { AirshipGame.scrollSpeed = value * 2; }
	};

	/**
	 * Both zoom sliders store the step unchanged, 1..12.
	 */
	private final MyDraw.SliderModel zoomModel = new MyDraw.SliderModel() {
	@Override public int min() { return 1; }
	@Override public int max() { return 12; }
	@Override public int getValue() { return AirshipGame.zoomSpeed; }
	@Override public void setValue(int value) { AirshipGame.zoomSpeed = value; }
	};

	private final MyDraw.SliderModel mouseZoomModel = new MyDraw.SliderModel() {
	@Override public int min() { return 1; }
	@Override public int max() { return 12; }
	@Override public int getValue() { return AirshipGame.mouseWheelZoomSpeed; }
	@Override public void setValue(int value) { AirshipGame.mouseWheelZoomSpeed = value; }
	};

	@Override
	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		time += ms;
		// This runs again on every tick while the list stays empty, for instance if getModes
		// yields no modes.
		if (modes.isEmpty()) {
			modes.addAll((Collection<? extends ScreenMode>) ResChooserScreen.getModes(in).b);
		}
		// Enter keeps the edited values by saving them, while Escape discards them by reloading
		// the saved settings; both then switch to the main menu's settings submenu.
		if (in.keyPressed("ENTER")) {
			g.saveSettings();
			g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
		}
		if (in.keyPressed("ESCAPE")) {
			g.loadSettings();
			g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
		}
		ScreenMode sm = in.mode();
		int winW = 650 + MyDraw.UI_SPACING * 2 + MyDraw.WINDOW_INSET * 2;
		// The window is centred here as in render. The mode scroll bar ticks the area that
		// render last drew it in.
		int winH = StrictMath.max((SimplePref.values().length + 6) * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING), (locales.size() + 1) * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING)) + MyDraw.WINDOW_INSET * 2 - MyDraw.BUTTON_SPACING;
		int y = sm.height / 2 - winH / 2;
		int x = sm.width / 2 - winW / 2;
				x += MyDraw.WINDOW_INSET;
				y += MyDraw.WINDOW_INSET;
			int y2 = y;
				int x2 = x + 150 + MyDraw.UI_SPACING;
			// Uses the area from the last render, so before any render this ticks a zero-sized
			// area.
			modeSB.tick(in, modeSBX, modeSBY, modeSBW, modeSBH);
	}

	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.rect(AGame.SKY, 0, 0, sm.width, sm.height);
		d.drawBG(MyDraw.SCREEN_BG, sm);
		// Each column starts at an 80 px minimum and grows to its widest label; widths are
		// recomputed every frame because the locale can change.
		int col1W = 80;
		for (Locale l : locales) {
			// Each locale is named in its own language.
			col1W = StrictMath.max(col1W, d.tw(l.getDisplayName(l)));
		}
		int col2W = 80;
		for (ScreenMode m : modes) {
			col2W = StrictMath.max(col2W, d.tw(ResChooserScreen.mToString(m)));
		}
		// Inset padding is added only to the widest mode name; the GUI scale labels are compared
		// afterwards without it.
		col2W += MyDraw.WINDOW_INSET * 2;
		col2W = StrictMath.max(col2W, d.tw(Lang._t("gui_scale_AUTO")));
		for (GUIScale gs : GUIScale.values()) col2W = StrictMath.max(col2W, d.tw(Lang._t("gui_scale_" + gs.name())));
		int textW = (int) StrictMath.max(StrictMath.max(StrictMath.max(StrictMath.max(d.textSize(Lang._t("Sound_Volume"), AGame.FOUNT).x, d.textSize(Lang._t("Music_Volume"), AGame.FOUNT).x), d.textSize(Lang._t("Scroll_Speed"), AGame.FOUNT).x), d.textSize(Lang._t("Zoom_Speed"), AGame.FOUNT).x), d.textSize(Lang._t("Mouse_Zoom_Speed"), AGame.FOUNT).x);
		// Column three fits the widest slider label plus 100 px of slider, or a wider toggle
		// label.
		int col3W = textW + 100;
		col3W = StrictMath.max(col3W, d.tw(Lang._t("Send_back_bug_reports_automatically")));
		col3W = StrictMath.max(col3W, d.tw(Lang._t("Graphics_compatibility_mode")));
		col3W = StrictMath.max(col3W, d.tw(Lang._t("Lighting_effects")));
		for (SimplePref sp : SimplePref.values()) col3W = StrictMath.max(col3W, d.tw(sp.getName()));
		int winW = MyDraw.WINDOW_INSET + col1W + MyDraw.UI_SPACING + col2W + MyDraw.UI_SPACING + col3W + MyDraw.WINDOW_INSET;
		// Rows are the larger of the locale column (locales plus one) and the third column, whose
		// eight fixed rows are five sliders and three toggles ahead of one row per SimplePref; the
		// last row's spacing is subtracted.
		int winH = StrictMath.max((SimplePref.values().length + 8) * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING), (locales.size() + 1) * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING)) + MyDraw.WINDOW_INSET * 2 - MyDraw.BUTTON_SPACING;

		int y = sm.height / 2 - winH / 2;
		int x = sm.width / 2 - winW / 2;

		// The rotation argument grows with time, 10000 ms giving 1.0.
		d.blit(COG, x - 110, y - 50, time * 0.0001);
		int titleW = (int) d.textSize(Lang._t("Settings"), AGame.HUGE_FOUNT).x;
		d.text(MyDraw.TITLE_C + Lang._t("Settings"), AGame.HUGE_FOUNT, sm.width / 2 - titleW / 2, y - AGame.HUGE_FOUNT.height);
		d.drawWindow(x, y, winW, winH);

		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
			int y2 = y;
			for (Locale l : locales) {
				d.toggle(x, y2, col1W, l.getDisplayName(l), null, new InputRunnable() { @Override public void run(Input in) { Lang.setCurrentLocale(l); } }, Lang.currentLocale.equals(l), true);
				y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			y2 = y;
			int x2 = x + col1W + MyDraw.UI_SPACING;
			// A null override selects automatic scale, and each GUIScale toggle below sets that
			// scale, so exactly one of these toggles shows as selected.
			d.toggle(x2, y2, col2W, Lang._t("gui_scale_AUTO"), null, new InputRunnable() { @Override public void run(Input in) { g.guiScaleOverride = null; } }, g.guiScaleOverride == null, true);
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			for (GUIScale gs : GUIScale.values()) {
				d.toggle(x2, y2, col2W, Lang._t("gui_scale_" + gs.name()), null, new InputRunnable() { @Override public void run(Input in) { g.guiScaleOverride = gs; } }, g.guiScaleOverride == gs, true);
				y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			// Swaps the last button spacing for the larger UI gap above the mode list.
			y2 += MyDraw.UI_SPACING - MyDraw.BUTTON_SPACING;
			// Scrolls the list only on the first frame, so later scrolling by the user is not
			// overridden.
			if (!modesScrolledTo) {
				modeSB.scrollTo(false, d, x, y, col2W, winH - MyDraw.WINDOW_INSET * 2 - (GUIScale.values().length + 1) * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) + MyDraw.BUTTON_SPACING - MyDraw.UI_SPACING - MyDraw.UI_SPACING - MyDraw.BUTTON_H, modes, this, sm);
				modesScrolledTo = true;
			}
			modeSBX = x2;
			modeSBY = y2;
			modeSBW = col2W;
			// Height left in the column after the GUI scale rows, two UI gaps and the OK button
			// row; adding one BUTTON_SPACING undoes the spacing counted after the last scale row.
			modeSBH = winH - MyDraw.WINDOW_INSET * 2 - (GUIScale.values().length + 1) * (MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING) + MyDraw.BUTTON_SPACING - MyDraw.UI_SPACING - MyDraw.UI_SPACING - MyDraw.BUTTON_H;
			modeSB.draw(d, modeSBX, modeSBY, modeSBW, modeSBH, modes, this);
			int bw = d.bw(Lang._t("OK"));
			// OK and Cancel sit on the bottom row of the inner window and do the same as Enter and
			// Escape in input.
			d.button(x, y + winH - MyDraw.WINDOW_INSET * 2 - MyDraw.BUTTON_H, bw, Lang._t("OK"), null, new Runnable() { @Override public void run() { g.saveSettings(); g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO); } });
			d.button(x + bw + MyDraw.BUTTON_SPACING, y + winH - MyDraw.WINDOW_INSET * 2 - MyDraw.BUTTON_H, d.bw(Lang._t("Cancel")), Lang._t("Cancel"), null, new Runnable() { @Override public void run() { g.loadSettings(); g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO); } });
		// Back to the top row for the third column.
		y2 = y;
			x2 += col2W + MyDraw.UI_SPACING;
			d.text(Lang._t("Sound_Volume"), AGame.FOUNT, x2, y2);
			d.slider(x2 + textW + MyDraw.UI_SPACING, y2, col3W - textW - MyDraw.UI_SPACING, volumeModel);
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			d.text(Lang._t("Music_Volume"), AGame.FOUNT, x2, y2);
			d.slider(x2 + textW + MyDraw.UI_SPACING, y2, col3W - textW - MyDraw.UI_SPACING, musicVolumeModel);
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			d.text(Lang._t("Scroll_Speed"), AGame.FOUNT, x2, y2);
			d.slider(x2 + textW + MyDraw.UI_SPACING, y2, col3W - textW - MyDraw.UI_SPACING, scrollModel);
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			d.text(Lang._t("Zoom_Speed"), AGame.FOUNT, x2, y2);
			d.slider(x2 + textW + MyDraw.UI_SPACING, y2, col3W - textW - MyDraw.UI_SPACING, zoomModel);
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			d.text(Lang._t("Mouse_Zoom_Speed"), AGame.FOUNT, x2, y2);
			d.slider(x2 + textW + MyDraw.UI_SPACING, y2, col3W - textW - MyDraw.UI_SPACING, mouseZoomModel);
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			d.toggle(x2, y2, col3W, Lang._t("Send_back_bug_reports_automatically"), null, new InputRunnable() { @Override public void run(Input in) { g.phoneHomeWithErrors = !g.phoneHomeWithErrors; } }, g.phoneHomeWithErrors, true);
			d.tooltip(x2, y2, col3W, MyDraw.BUTTON_H, Lang._t("bug_report_info"));
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			// Both graphics toggles flip a static flag and then call switchSpritesheet.
			d.toggle(x2, y2, col3W, Lang._t("Graphics_compatibility_mode"), null, new InputRunnable() { @Override public void run(Input in) { Appearance.useSimpleGraphics = !Appearance.useSimpleGraphics; Appearance.switchSpritesheet(""); } }, Appearance.useSimpleGraphics, true);
			d.tooltip(x2, y2, col3W, MyDraw.BUTTON_H, Lang._t("gfx_compat_tooltip"));
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			// Lighting shows as on only while simple graphics is off, and the final argument is
			// false when simple graphics is on or canUseLighting is false.
			d.toggle(x2, y2, col3W, Lang._t("Lighting_effects"), null, new InputRunnable() { @Override public void run(Input in) { Appearance.useLighting = !Appearance.useLighting; Appearance.switchSpritesheet(""); } }, Appearance.useLighting && !Appearance.useSimpleGraphics, (!Appearance.useSimpleGraphics && Appearance.canUseLighting));
			y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			for (SimplePref sp : SimplePref.values()) {
				// Each SimplePref gets a toggle that inverts its current value, plus its own
				// tooltip.
				d.toggle(x2, y2, col3W, sp.getName(), null, new InputRunnable() { @Override public void run(Input in) { sp.set(!sp.get()); } }, sp.get(), true);
				d.tooltip(x2, y2, col3W, MyDraw.BUTTON_H, sp.getTooltip());
				y2 += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
			}
			// When the window is taller than the screen, the override is cleared so later frames
			// fall back to automatic scale.
			if (winH > sm.height) {
				g.guiScaleOverride = null;
			}
	}

	@Override
	public strictfp ArrayList<String> music() {
		return AGame.MENU_MUSIC;
	}

	@Override
	public strictfp String appearancePostfix() {
		return "DAY";
	}

	@Override
	public strictfp boolean alwaysUseAppearancePostfix() {
		return false;
	}

	/**
	 * Every mode row has the same height, a button plus list spacing, whatever the mode or width.
	 */
	@Override
	public strictfp int getHeight(ScreenMode t, MyDraw d, int availableWidth) {
		return MyDraw.BUTTON_H + MyDraw.SCROLL_EL_SPACING;
	}

	@Override
	public strictfp void draw(final ScreenMode m, MyDraw d, int x, int y, int width) {
		// Choosing a mode stores its size and both fullscreen flags in PREFS and flushes them. A
		// failure is reported without rethrowing, and setMode still runs. The toggle is selected
		// when the mode equals the frame's current one.
		d.toggle(x, y, width, ResChooserScreen.mToString(m), null, new InputRunnable() { @Override public void run(Input in) {
			try {
				AirshipGame.PREFS.putInt("screenModeW", m.width);
				AirshipGame.PREFS.putInt("screenModeH", m.height);
				AirshipGame.PREFS.putBoolean("screenModeF", m.fullscreen);
				AirshipGame.PREFS.putBoolean("screenModeFW", m.fullscreenWindow);
				AirshipGame.PREFS.flush();
			} catch (Exception e) {
				g.reportError(Lang._t("Unable_to_store_prefs"), e, null, false);
			}
			in.setMode(m);
		}}, m.equals(d.frame().mode()), true);
	}

}

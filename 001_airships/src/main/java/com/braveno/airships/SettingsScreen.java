/*
 * Shows the settings window and applies the player's choices directly to the game object, `Lang`
 * and `Appearance` as each control is used. `input` runs once per frame and handles keys: ENTER
 * saves and leaves, ESCAPE reloads the saved settings and leaves, and both go back to `returnTo`
 * or to the main menu. `render` lays out three columns and registers every control, so the click
 * callbacks live there. The two methods share the resolution chooser, and its post-apply cooldown
 * takes over both input and drawing while it lasts. A `returnTo` that is a `BackgroundTask` keeps
 * ticking and can show a notice panel.
 */
package com.braveno.airships;

import com.braveno.airships.FileScreen.BackgroundTask;
import com.braveno.airships.MainMenu.Submenu;
import com.braveno.airships.MyDraw.SliderModel;
import com.braveno.airships.MyDraw.State;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Img;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Locale;

import static com.braveno.airships.AGame.MENU_MUSIC;
import static com.braveno.airships.MyDraw.BUTTON_H;
import static com.braveno.airships.MyDraw.BUTTON_SPACING;
import static com.braveno.airships.MyDraw.PANEL_INSET;
import static com.braveno.airships.MyDraw.SCREEN_BG;
import static com.braveno.airships.MyDraw.TITLE_C;
import static com.braveno.airships.MyDraw.UI_SPACING;
import static com.braveno.airships.MyDraw.WINDOW_INSET;
import static java.lang.StrictMath.max;

/**
 * Settings screen: language, GUI scale, resolution, volume and other preferences.
 */
public class SettingsScreen implements Screen {
	public final AirshipGame g;
	/**
	 * Milliseconds accumulated in `input` outside the resolution cooldown; it drives the cog
	 * rotation in `render`.
	 */
	private int time;
	public static Img COG = new Img("cog", 0, 0, 512, 512, false);

	/**
	 * Builds the cog image again; it creates the same `Img` as the static initializer, so a later
	 * call replaces the instance made at class load.
	 */
	public static strictfp void postLoad() {
		COG = new Img("cog", 0, 0, 512, 512, false);
	}

	/**
	 * Resolution chooser; `input` and `render` both route through it, and its cooldown state
	 * decides which of them runs normally.
	 */
	private final ResChooserWidget rcw = new ResChooserWidget();
	/**
	 * Screen to show on OK, Cancel, ENTER or ESCAPE; when null, a new main menu is opened on its
	 * settings submenu.
	 */
	public Screen returnTo;

	public SettingsScreen(AirshipGame g) {
		this.g = g;
	}

	private final ArrayList<Locale> locales = Lang.availableLocales();

	/**
	 * Slider steps 0..10 map to `g.volume` 0.0..1.0; reading truncates, so a volume of 0.35 shows
	 * as step 3.
	 */
	private final SliderModel volumeModel = new SliderModel() {
		@Override public int min() { return 0; }
		@Override public int max() { return 10; }
		@Override public int getValue() { return (int) (g.volume * 10); }
		@Override public void setValue(int newV) { g.volume = newV * 1.0 / 10.0; }
	};

	/**
	 * Slider steps 0..10 map to `g.musicVolume` 0.0..2.0, twice the sound volume's range; for
	 * example step 5 sets 1.0, and 1.0 reads back as step 5.
	 */
	private final SliderModel musicVolumeModel = new SliderModel() {
		@Override public int min() { return 0; }
		@Override public int max() { return 10; }
		@Override public int getValue() { return (int) (g.musicVolume * 5); }
		@Override public void setValue(int newV) { g.musicVolume = newV * 2.0 / 10.0; }
	};

	/**
	 * Slider steps 1..20 map to even scroll speeds 2..40; an odd stored speed such as 7 reads back
	 * as step 3 by integer division.
	 */
	private final SliderModel scrollModel = new SliderModel() {
		@Override public int min() { return 1; }
		@Override public int max() { return 20; }
		@Override public int getValue() { return g.scrollSpeed / 2; }
		@Override public void setValue(int newV) { g.scrollSpeed = newV * 2; }
	};

	private final SliderModel zoomModel = new SliderModel() {
		@Override public int min() { return 1; }
		@Override public int max() { return 12; }
		@Override public int getValue() { return g.zoomSpeed; }
		@Override public void setValue(int newV) { g.zoomSpeed = newV; }
	};

	private final SliderModel mouseZoomModel = new SliderModel() {
		@Override public int min() { return 1; }
		@Override public int max() { return 12; }
		@Override public int getValue() { return g.mouseWheelZoomSpeed; }
		@Override public void setValue(int newV) { g.mouseWheelZoomSpeed = newV; }
	};

	@Override
	public strictfp void input(Input in, State drawState, Pt cursor, Pt click, int ms) {
		// The background task advances before the cooldown check, so it keeps running while the
		// resolution confirmation is up.
		if (returnTo != null && returnTo instanceof BackgroundTask) {
			((BackgroundTask) returnTo).backgroundTick(ms);
		}
		// While the applied-resolution cooldown is active, it gets all input and `time` stops,
		// which also freezes the cog.
		if (rcw.hasAppliedCooldown()) {
			rcw.inputAppliedCooldown(in, drawState, cursor, click, ms);
			return;
		}
		time += ms;
		if (in.keyPressed("ENTER")) {
			// ENTER leaves only when there is no valid pending resolution change; otherwise it
			// applies the resolution and stays on this screen.
			if (!rcw.hasChanges() || !rcw.isValid()) {
				g.saveSettings();
				g.s = returnTo == null ? new MainMenu(g, Submenu.SETTINGS_AND_INFO) : returnTo;
				return;
			}
			rcw.apply(in);
		}
		if (in.keyPressed("ESCAPE")) {
			// Reloading the stored settings discards every change made here, since the controls
			// wrote straight into the live values.
			g.loadSettings();
			g.s = returnTo == null ? new MainMenu(g, Submenu.SETTINGS_AND_INFO) : returnTo;
			return;
		}
		ScreenMode sm = in.mode();
		
		int winW = 650 + UI_SPACING * 2 + WINDOW_INSET * 2;
		int winH = max((SimplePref.values().length + 6) * (BUTTON_H + BUTTON_SPACING),
				(locales.size() + 1) * (BUTTON_H + BUTTON_SPACING)) + WINDOW_INSET * 2 - BUTTON_SPACING;

		int y = sm.height / 2 - winH / 2;
		int x = sm.width / 2 - winW / 2;
		
		x += WINDOW_INSET; y += WINDOW_INSET;
		
		int y2 = y;
		int x2 = x + 150 + UI_SPACING;
		// The chooser gets the full screen as its area and works out its own placement, so the
		// window size computed above does not affect it.
		rcw.input(0, 0, sm.width, sm.height, in, drawState, cursor, click, ms);
	}

	@Override
	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.rect(AGame.SKY, 0, 0, sm.width, sm.height);
		d.drawBG(SCREEN_BG, sm);
		
		// Column 1 holds the locales; each one is measured by its name in its own language, since
		// that is the text shown.
		int col1W = 80;
		for (Locale l : locales) {
			col1W = max(col1W, d.tw(l.getDisplayName(l)));
		}
		int col2W = 80;
		col2W = max(col2W, rcw.minWidth(d));
		// The inset padding is added to the chooser's minimum only; the GUI-scale labels are then
		// compared unpadded.
		col2W += WINDOW_INSET * 2;
		col2W = max(col2W, d.tw(Lang._t("gui_scale_AUTO")));
		for (GUIScale gs : GUIScale.values()) {
			col2W = max(col2W, d.tw(Lang._t("gui_scale_" + gs.name())));
		}
		
		// Widest slider label; the sliders in column 3 begin after this width plus `UI_SPACING`.
		int textW = (int) max(max(max(max(d.textSize(Lang._t("Sound_Volume"), AGame.FOUNT).x,
				d.textSize(Lang._t("Music_Volume"), AGame.FOUNT).x),
				d.textSize(Lang._t("Scroll_Speed"), AGame.FOUNT).x),
				d.textSize(Lang._t("Zoom_Speed"), AGame.FOUNT).x),
				d.textSize(Lang._t("Mouse_Zoom_Speed"), AGame.FOUNT).x);
		int col3W = textW + 100;
		col3W = max(col3W, d.tw(Lang._t("Send_back_bug_reports_automatically")));
		col3W = max(col3W, d.tw(Lang._t("Graphics_compatibility_mode")));
		col3W = max(col3W, d.tw(Lang._t("Lighting_effects")));
		for (SimplePref sp : SimplePref.values()) {
			col3W = max(col3W, d.tw(sp.getName()));
		}
		
		int winW = WINDOW_INSET + col1W + UI_SPACING + col2W + UI_SPACING + col3W + WINDOW_INSET;
		// The 8 extra rows in column 3 are the five sliders and three fixed toggles; locales add
		// one row, presumably for OK/Cancel, and the taller column sets the height.
		int winH = max((SimplePref.values().length + 8) * (BUTTON_H + BUTTON_SPACING),
				(locales.size() + 1) * (BUTTON_H + BUTTON_SPACING)) + WINDOW_INSET * 2 - BUTTON_SPACING;
		
		int y = sm.height / 2 - winH / 2;
		int x = sm.width / 2 - winW / 2;
		// The cog is drawn at the window's upper-left with `time` scaled by 0.0001, so it moves as
		// input time accumulates.
		d.blit(COG, x - 110, y - 50, time * 0.0001);
		int titleW = (int) d.textSize(Lang._t("Settings"), AGame.HUGE_FOUNT).x;
		d.text(TITLE_C + Lang._t("Settings"), AGame.HUGE_FOUNT, sm.width / 2 - titleW / 2, y - AGame.HUGE_FOUNT.height);
		d.drawWindow(x, y, winW, winH);
		x += WINDOW_INSET; y += WINDOW_INSET;
		
		int y2 = y;
		for (final Locale l : locales) {
			d.toggle(x, y2, col1W, l.getDisplayName(l), null, new InputRunnable() {
				@Override
				public void run(Input in) {
					// Each locale toggle only selects its locale, so the one matching
					// `Lang.currentLocale` shows as on, like radio buttons.
					Lang.setCurrentLocale(l);
				}
			}, Lang.currentLocale.equals(l), true);
			y2 += BUTTON_H + BUTTON_SPACING;
		}
		
		y2 = y;
		int x2 = x + col1W + UI_SPACING;
		d.toggle(x2, y2, col2W, Lang._t("gui_scale_AUTO"), null, new InputRunnable() {
			@Override
			public void run(Input in) {
				// A null override is the "auto" choice; choosing a specific `GUIScale` replaces
				// it.
				g.guiScaleOverride = null;
			}
		}, g.guiScaleOverride == null, true);
		y2 += BUTTON_H + BUTTON_SPACING;
		for (final GUIScale gs : GUIScale.values()) {
			d.toggle(x2, y2, col2W, Lang._t("gui_scale_" + gs.name()), null, new InputRunnable() {
				@Override
				public void run(Input in) {
					g.guiScaleOverride = gs;
				}
			}, g.guiScaleOverride == gs, true);
			y2 += BUTTON_H + BUTTON_SPACING;
		}
		
		// Gap between the scale toggles and the resolution chooser: the trailing `BUTTON_SPACING`
		// plus this adds up to `UI_SPACING`.
		y2 += UI_SPACING - BUTTON_SPACING;
		// The chooser takes the column-2 height that is left over: the inner height, less the auto
		// and scale rows, two `UI_SPACING` gaps, the Apply button with its spacing and the bottom
		// OK/Cancel row.
		int rcwH = winH - WINDOW_INSET * 2
				- (GUIScale.values().length + 1) * (BUTTON_H + BUTTON_SPACING) + BUTTON_SPACING
				- UI_SPACING - UI_SPACING - BUTTON_H - BUTTON_SPACING - BUTTON_H;
		rcw.render(x2, y2, col2W, rcwH, d, sm, hs, cursor);
		// Apply is enabled only while the chooser holds a valid change that differs from the
		// current one.
		d.goldbutton(x2, y2 + rcwH + BUTTON_SPACING, col2W, Lang._t("Apply"), null, new InputRunnable() {
			@Override
			public void run(Input in) {
				rcw.apply(in);
			}
		}, rcw.isValid() && rcw.hasChanges());

		int bw = d.bw(Lang._t("OK"));
		// OK and Cancel sit at the bottom-left of the window's inner area, side by side, with
		// widths taken from their labels.
		d.button(x, y + winH - WINDOW_INSET * 2 - BUTTON_H, bw, Lang._t("OK"), null, new Runnable() {
			@Override
			public void run() {
				g.saveSettings();
				g.s = returnTo == null ? new MainMenu(g, Submenu.SETTINGS_AND_INFO) : returnTo;
			}});
		d.button(x + bw + BUTTON_SPACING, y + winH - WINDOW_INSET * 2 - BUTTON_H, d.bw(Lang._t("Cancel")), Lang._t("Cancel"), null, new Runnable() {
			@Override
			public void run() {
				g.loadSettings();
				g.s = returnTo == null ? new MainMenu(g, Submenu.SETTINGS_AND_INFO) : returnTo;
			}});
		
		y2 = y;
		
		x2 += col2W + UI_SPACING;
		d.text(Lang._t("Sound_Volume"), AGame.FOUNT, x2, y2);
		d.slider(x2 + textW + UI_SPACING, y2, col3W - textW - UI_SPACING, volumeModel, cursor);
		y2 += BUTTON_H + BUTTON_SPACING;
		d.text(Lang._t("Music_Volume"), AGame.FOUNT, x2, y2);
		d.slider(x2 + textW + UI_SPACING, y2, col3W - textW - UI_SPACING, musicVolumeModel, cursor);
		y2 += BUTTON_H + BUTTON_SPACING;
		d.text(Lang._t("Scroll_Speed"), AGame.FOUNT, x2, y2);
		d.slider(x2 + textW + UI_SPACING, y2, col3W - textW - UI_SPACING, scrollModel, cursor);
		y2 += BUTTON_H + BUTTON_SPACING;
		d.text(Lang._t("Zoom_Speed"), AGame.FOUNT, x2, y2);
		d.slider(x2 + textW + UI_SPACING, y2, col3W - textW - UI_SPACING, zoomModel, cursor);
		y2 += BUTTON_H + BUTTON_SPACING;
		d.text(Lang._t("Mouse_Zoom_Speed"), AGame.FOUNT, x2, y2);
		d.slider(x2 + textW + UI_SPACING, y2, col3W - textW - UI_SPACING, mouseZoomModel, cursor);
		y2 += BUTTON_H + BUTTON_SPACING;

		d.toggle(x2, y2, col3W, Lang._t("Send_back_bug_reports_automatically"), null, new InputRunnable() {
			@Override
			public void run(Input in) {
				g.phoneHomeWithErrors = !g.phoneHomeWithErrors;
			}
		}, g.phoneHomeWithErrors, true);
		d.tooltip(x2, y2, col3W, BUTTON_H, Lang._t("bug_report_info"));
		y2 += BUTTON_H + BUTTON_SPACING;

		d.toggle(x2, y2, col3W, Lang._t("Graphics_compatibility_mode"), null, new InputRunnable() {
			@Override
			public void run(Input in) {
				Appearance.useSimpleGraphics = !Appearance.useSimpleGraphics;
				Appearance.switchSpritesheet("");
			}
		}, Appearance.useSimpleGraphics, true);
		d.tooltip(x2, y2, col3W, BUTTON_H, Lang._t("gfx_compat_tooltip"));
		y2 += BUTTON_H + BUTTON_SPACING;

		d.toggle(x2, y2, col3W, Lang._t("Lighting_effects"), null, new InputRunnable() {
			@Override
			public void run(Input in) {
				Appearance.useLighting = !Appearance.useLighting;
				Appearance.switchSpritesheet("");
			}
		}, Appearance.useLighting && !Appearance.useSimpleGraphics, !Appearance.useSimpleGraphics && Appearance.canUseLighting);
		y2 += BUTTON_H + BUTTON_SPACING;
		
		for (final SimplePref sp : SimplePref.values()) {
			d.toggle(x2, y2, col3W, sp.getName(), null, new InputRunnable() {
				@Override
				public void run(Input in) {
					sp.set(!sp.get());
				}
			}, sp.get(), true);
			d.tooltip(x2, y2, col3W, BUTTON_H, sp.getTooltip());
			y2 += BUTTON_H + BUTTON_SPACING;
		}
		
		// If the window no longer fits on screen, the scale override is dropped back to auto so
		// the next frame can lay out at a size that fits.
		if (winH > sm.height) {
			g.guiScaleOverride = null;
		}
		
		if (returnTo != null && returnTo instanceof BackgroundTask) {
			BackgroundTask bgt = (BackgroundTask) returnTo;
			if (bgt.showNotice()) {
				// The task notice is drawn as a panel in the bottom-left corner, a quarter of the
				// screen wide, with its height given by the task for the inner width.
				int w = sm.width / 4;
				int h = bgt.noticeHeight(d, w - PANEL_INSET * 2) + PANEL_INSET * 2;
				x = WINDOW_INSET;
				y = sm.height - h - WINDOW_INSET;
				d.drawPanel(x, y, w, h);
				x += PANEL_INSET;
				y += PANEL_INSET;
				w -= PANEL_INSET * 2;
				bgt.renderNotice(d, sm, hs, cursor, x, y, w, h);
			}
		}
		
		// Clearing the hooks drops every control registered above this frame, so only the cooldown
		// overlay can be clicked.
		if (rcw.hasAppliedCooldown()) {
			hs.list.clear();
			rcw.renderAppliedCooldown(d, sm, hs, cursor);
		}
	}

	@Override
	public strictfp ArrayList<String> music() { return MENU_MUSIC; }

	@Override
	public strictfp String appearancePostfix() { return "DAY"; }

	@Override
	public strictfp boolean alwaysUseAppearancePostfix() { return false; }
	
	
}

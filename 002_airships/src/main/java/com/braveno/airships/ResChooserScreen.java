/*
 * Startup screen where the player picks a screen mode and startup options before loading begins.
 * Each frame, render lays out the resolution widget and toggles and stores the widget's rectangle
 * in rcwR, and the next input call passes that rectangle to the widget. input then handles, in
 * order, a launch-supplied custom window on the first call, a timed auto-pick of the preferred
 * mode, the ENTER shortcut, and quitting. Each successful pick runs the graphics check, applies
 * the mode and replaces the game's current screen g.s with a LoadingScreen.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;

import org.lwjgl.opengl.Display;

public strictfp class ResChooserScreen implements Screen {
	private final AirshipGame g;
	private final ResChooserWidget rcw = new ResChooserWidget();
	/**
	 * autoChoosePreferred is the toggle shown to the player and stored in preferences;
	 * autoChoosePreferredStartup is a copy that drives the countdown and is cleared when the
	 * player presses a key or mouse button.
	 */
	private boolean autoChoosePreferred;
	private boolean autoChoosePreferredStartup;
	/**
	 * Milliseconds left before the preferred mode is chosen automatically, reduced by the ms of
	 * each input call.
	 */
	private int autoChooseTimeout = 1200;
	/**
	 * Stays true until the first input call finishes its startup work; while it is set, render
	 * draws only the title.
	 */
	private boolean first = true;
	private final IntRect rcwR = new IntRect();
	
	public ResChooserScreen(AirshipGame g) {
		this.g = g;
		System.err.println("Init ResChooserScreen");
	}

	/**
	 * If the FBO factory reports no support, or probing throws anything, lighting is switched off
	 * and marked unavailable.
	 */
	private void checkForFBO() {
		try {
			if (!FBOGraphicsFactory.init()) {
				Appearance.canUseLighting = false;
				Appearance.useLighting = false;
			}
		} catch (Throwable ex) {
			g.reportError("Can't check for FBO", new RuntimeException(ex), null, false);
			Appearance.canUseLighting = false;
			Appearance.useLighting = false;
		}
	}
	
	/**
	 * Compatibility mode skips the probe and disables lighting directly.
	 */
	private void conditionalFBOCHeck() {
		if (!Appearance.useSimpleGraphics) {
			System.err.println("Checking for FBO");
			checkForFBO();
			System.err.println("Done checking for FBO");
		} else {
			System.err.println("Disabling FBO");
			Appearance.canUseLighting = false;
			Appearance.useLighting = false;
		}
	}
	
	/**
	 * The graphics check runs before the mode is applied; if applying throws, the error is shown,
	 * the screen stays, and no preference is stored. Otherwise the toggle is stored and saved to
	 * disk, with save failures ignored, before loading starts.
	 */
	private void pickPreferred(Input in, MyDraw.State drawState) {
		conditionalFBOCHeck();
		try {
			rcw.applyPreferred(in);
		} catch (RuntimeException ex) {
			g.showError(Lang._t("Unable_to_select_resolution_") + ex.getMessage());
			return;
		}
		g.PREFS.putBoolean("autoChoosePreferredScreenMode", autoChoosePreferred);
		try {
			g.PREFS.save();
		} catch (Exception ex) {
		}
		g.s = new LoadingScreen(g);
		drawState.hasClicked();
		System.err.println("Loading screen inited");
	}
	
	/**
	 * Applies the mode chosen in the widget; on failure the error is shown and this screen stays
	 * current.
	 */
	private void pickSelected(Input in) {
		System.err.println("RCS OK");
		conditionalFBOCHeck();
		try {
			rcw.apply(in);
		} catch (RuntimeException ex) {
			g.showError(Lang._t("Unable_to_select_resolution_") + ex.getMessage());
			return;
		}
		g.s = new LoadingScreen(g);
		g.PREFS.putBoolean("autoChoosePreferredScreenMode", autoChoosePreferred);
	}

	public strictfp void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		// The widget gets the rectangle saved by the last render call.
		rcw.input(rcwR.x, rcwR.y, rcwR.w, rcwR.h, in, drawState, cursor, click, ms);
		// On the first call only, the launch settings' window size and flags override the widget,
		// and their simple-graphics flag is set before the FBO check reads it.
		if (first && LaunchSettings.useCustomWindow) {
			Appearance.useSimpleGraphics = LaunchSettings.customWindowUseSimpleGraphics;
			conditionalFBOCHeck();
			rcw.setCustomMode(
					LaunchSettings.customWindowW,
					LaunchSettings.customWindowH,
					LaunchSettings.customWindowFullscreen,
					LaunchSettings.customWindowFullscreenWindow);
			rcw.selectCustomMode();
			if (rcw.isValid()) {
				try {
					rcw.apply(in);
				} catch (RuntimeException ex) {
					// The custom window is switched off here; first is still true, so the next
					// call skips this branch and goes on to read the auto-choose preference.
					LaunchSettings.useCustomWindow = false;
					g.showError(Lang._t("Unable_to_select_resolution_") + ex.getMessage());
					return;
				}
				// A window position is set only for a plain window, not for either fullscreen
				// variant.
				if (!LaunchSettings.customWindowFullscreen && !LaunchSettings.customWindowFullscreenWindow) {
					Display.setLocation(LaunchSettings.customWindowX, LaunchSettings.customWindowY);
				}
				g.s = new LoadingScreen(g);
				drawState.hasClicked();
				System.err.println("Loading screen inited");
				return;
			} else {
				// An invalid custom mode falls back to a valid one, and the normal flow below
				// continues.
				rcw.selectValidMode();
			}
		}
		if (first) {
			autoChoosePreferred = g.PREFS.getBoolean("autoChoosePreferredScreenMode", false);
			autoChoosePreferredStartup = autoChoosePreferred;
		}
		first = false;
		// While auto-choose runs, other input is ignored; at 16 ms per call, the 1200 ms timeout
		// runs out on the 75th call unless a key or mouse press ends it first.
		if (autoChoosePreferredStartup && rcw.isValid()) {
			autoChooseTimeout -= ms;
			if (autoChooseTimeout <= 0) { pickPreferred(in, drawState); return; }
			if (in.lastKeyPressed() != null || in.mouseDown() != null) { autoChoosePreferredStartup = false; }
			return;
		}
		
		// ENTER works only when the widget holds a valid mode, matching the enabled state of the
		// Start button.
		if (in.keyDown("ENTER") && rcw.isValid()) {
			pickSelected(in);
			drawState.hasClicked();
			return;
		}
		
		if (in.keyPressed("Q") || in.keyPressed("ESCAPE")) {
			g.startExit();
		}
	}

	public strictfp void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		int x = MyDraw.SIDE_CLEARANCE;
		int y = MyDraw.SIDE_CLEARANCE;
		d.text(MyDraw.TITLE_C + "AIRSHIPS", AGame.HUGE_FOUNT, x, y);
		y += 32 * 2;
		d.text(MyDraw.TITLE_C + Lang._t("a_game_by_sam_sample") + "\nv" + "1.0.23.5", AGame.BIG_FOUNT, x, y);
		y += AGame.BIG_FOUNT.lineHeight;
		y += MyDraw.UI_SPACING;
		
		// Nothing below is laid out until input has run once, so the auto-choose preference is
		// known by then.
		if (first) { return; }
		
		if (autoChoosePreferredStartup && rcw.isValid()) {
			d.text(MyDraw.TITLE_C + Lang._t("auto_choose_notice"), AGame.FOUNT, sm.width / 2 - (int) d.textSize(Lang._t("auto_choose_notice"), AGame.FOUNT).x / 2, sm.height / 3);
			return;
		}
		
		// The column is as wide as the widest of the widget's minimum and the labels below, and is
		// centred horizontally.
		int w = rcw.minWidth(d);
		w = StrictMath.max(w, d.tw(Lang._t("Auto_choose_res")));
		w = StrictMath.max(w, d.tw(Lang._t("Graphics_compatibility_mode")));
		w = StrictMath.max(w, d.tw(Lang._t("Start_without_mods")));
		w = StrictMath.max(w, d.tw(Lang._t("Start")));
		w = StrictMath.max(w, d.bw(Lang._t("Quit")));
		x = sm.width / 2 - w / 2;
		// The widget gets the height left above the five buttons and their spacing, within five
		// sixths of the screen height.
		int h = sm.height * 5 / 6 - y - MyDraw.SIDE_CLEARANCE - MyDraw.BUTTON_H * 5 - MyDraw.UI_SPACING * 2 - MyDraw.BUTTON_SPACING * 3;
		// Saved for the next input call.
		rcwR.x = x;
		rcwR.y = y;
		rcwR.w = w;
		rcwR.h = h;
		rcw.render(x, y, w, h, d, sm, hs, cursor);
		y += h + MyDraw.UI_SPACING;
		
		// Each toggle's callback flips the flag it shows; the auto-choose value reaches
		// preferences only when a mode is picked.
		d.toggle(x, y, w, Lang._t("Auto_choose_res"), null, new InputRunnable() {
			public void run(Input in) {
				autoChoosePreferred = !autoChoosePreferred;
			}
		}, autoChoosePreferred, true);
		d.tooltip(x, y, w, MyDraw.BUTTON_H, Lang._t("auto_choose_res_tooltip"));
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		
		d.toggle(x, y, w, Lang._t("Start_without_mods"), null, new InputRunnable() {
			public void run(Input in) {
				g.disableAllModsOnStartup = !g.disableAllModsOnStartup;
			}
		}, g.disableAllModsOnStartup, true);
		d.tooltip(x, y, w, MyDraw.BUTTON_H, Lang._t("start_without_mods_tooltip"));
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		
		d.toggle(x, y, w, Lang._t("Graphics_compatibility_mode"), null, new InputRunnable() {
			public void run(Input in) {
				Appearance.useSimpleGraphics = !Appearance.useSimpleGraphics;
			}
		}, Appearance.useSimpleGraphics, true);
		d.tooltip(x, y, w, MyDraw.BUTTON_H, Lang._t("gfx_compat_tooltip"));
		y += MyDraw.BUTTON_H + MyDraw.UI_SPACING;
		
		// Start is enabled only for a valid widget mode and shares the ENTER key with the check in
		// input.
		d.button(x, y, w, Lang._t("Start"), "ENTER", new InputRunnable() {
			public void run(Input in) {
				pickSelected(in);
			}
		}, rcw.isValid());
		y += MyDraw.BUTTON_H + MyDraw.BUTTON_SPACING;
		
		d.button(x, y, w, Lang._t("Quit"), "Q", new InputRunnable() {
			public void run(Input in) {
				System.err.println("RCS quit");
				g.startExit();
			}
		});
	}

	public strictfp ArrayList<String> music() {
		return AGame.NO_MUSIC;
	}

	public strictfp String appearancePostfix() {
		return "DAY";
	}

	public strictfp boolean alwaysUseAppearancePostfix() {
		return false;
	}
}

/*
 * Debug screen for browsing and previewing crew animations. Three stacked scroll lists on the left
 * show data load errors, the available appearances and the animation types. Clicking an appearance
 * or a type changes the preview drawn on the right. input() advances the animation clock and ticks
 * the lists; render() draws them using the same layout arithmetic, so hit areas line up. A Reload
 * button runs a ModReloadProgressDialog, which takes over both input and render until it finishes.
 */
package com.braveno.airships;

import com.braveno.catengine.Hook;
import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

import java.util.ArrayList;
import java.util.Arrays;

import org.newdawn.slick.Color;

public strictfp class AnimationViewer implements Screen {
	public final AirshipGame g;
	public ScrollBar animationAppChooser = new ScrollBar();
	public ScrollBar animationTypeChooser = new ScrollBar();
	public ScrollBar loadErrorView = new ScrollBar();
	public AnimationAppearance currentAppearance = null;
	public AnimationType currentType = AnimationType.STANDING;
	/**
	 * Milliseconds into the current animation; reAnimateTime counts down the pause before the
	 * animation replays.
	 */
	public int time = 0;
	public int reAnimateTime = 0;
	public ModReloadProgressDialog mrpd = null;
	
	public AnimationViewer(AirshipGame g) {
		this.g = g;
	}
	
	@Override
	public void input(Input in, MyDraw.State drawState, Pt cursor, Pt click, int ms) {
		if (mrpd != null) {
			// Only clears mrpd if it still refers to the same dialog after tick, so a dialog set
			// during tick is kept.
			ModReloadProgressDialog myMrpd = mrpd;
			if (mrpd.tick(in)) {
				if (myMrpd == mrpd) { mrpd = null; }
			}
			return;
		}
		if (in.keyPressed("ESCAPE")) {
			g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
		}
		if (currentAppearance != null && currentAppearance.bundle != null) {
			AnimationBundle.Animation an = currentAppearance.bundle.animations.get(currentType);
			if (an == null || an.length == 0) {
				// Nothing. We will just keep animating.
				time += ms;
			} else {
				// Play to the end, clamp time at the animation's length and start a 2000 ms
				// countdown. For its first 1000 ms the last frame is held. Then time is reset to 0
				// and the first frame is held until the countdown reaches 0 and playback resumes.
				if (reAnimateTime <= 0) {
					time += ms;
					if (time > an.length) {
						time = an.length;
						reAnimateTime = 2000;
					}
				} else {
					reAnimateTime -= ms;
					if (reAnimateTime <= 1000) {
						time = 0;
					}
				}
			}
		} else {
			time += ms;
		}
		
		ScreenMode sm = in.mode();
		int x = MyDraw.SIDE_CLEARANCE;
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int totalH = sm.height - y - MyDraw.SIDE_CLEARANCE;
		// Splits the height below the top bar into three equal lists separated by two spacings;
		// for example, totalH 900 with UI_SPACING 10 gives (900 - 20) / 3 = 293 each. Each list
		// takes half the usable width, and the other half holds the preview.
		int scrollBarH = (totalH - MyDraw.UI_SPACING * 2) / 3;
		int scrollBarW = (sm.width - MyDraw.SIDE_CLEARANCE * 2 - MyDraw.UI_SPACING) / 2;
		loadErrorView.tick(in, x, y, scrollBarW, scrollBarH);
		y += scrollBarH + MyDraw.UI_SPACING;
		animationAppChooser.tick(in, x, y, scrollBarW, scrollBarH);
		y += scrollBarH + MyDraw.UI_SPACING;
		animationTypeChooser.tick(in, x, y, scrollBarW, scrollBarH);
	}

	/**
	 * Error rows wrap to the available width, so their height is measured from the wrapped text.
	 */
	public strictfp class ErrorAdapter implements ScrollBar.ScrollElementAdapter<String> {
		@Override
		public int getHeight(String t, MyDraw d, int availableWidth) {
			return (int) d.textSize(t, AGame.FOUNT, 0, 0, availableWidth).height + MyDraw.SCROLL_EL_SPACING;
		}

		@Override
		public void draw(String t, MyDraw d, int x, int y, int width) {
			d.text(t, AGame.FOUNT, x, y, width, 10000, 0, false);
		}
	}
	private final ErrorAdapter ea = new ErrorAdapter();
	
	/**
	 * Rows are a fixed single line; clicking one selects that appearance. The highlight compares
	 * by object identity.
	 */
	public strictfp class AnimationAppearanceAdapter implements ScrollBar.ScrollElementAdapter<AnimationAppearance> {
		@Override
		public int getHeight(AnimationAppearance t, MyDraw d, int availableWidth) {
			return AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING;
		}

		@Override
		public void draw(AnimationAppearance t, MyDraw d, int x, int y, int width) {
			if (t == currentAppearance) {
				d.text(MyDraw.SELECTED_C + t.name, AGame.FOUNT, x, y);
			} else {
				d.text(t.name, AGame.FOUNT, x, y);
			}
			d.hook(x, y, width, AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING, new Hook(Hook.Type.MOUSE_1_CLICKED) {
				@Override
				public void run(Input in, Pt p, Type type) {
					currentAppearance = t;
				}
			});
		}
	}
	private final AnimationAppearanceAdapter aaa = new AnimationAppearanceAdapter();
	
	/**
	 * Same single-line, click-to-select rows as the appearance list, applied to the current
	 * animation type.
	 */
	public strictfp class AnimationTypeAdapter implements ScrollBar.ScrollElementAdapter<AnimationType> {
		@Override
		public int getHeight(AnimationType t, MyDraw d, int availableWidth) {
			return AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING;
		}

		@Override
		public void draw(AnimationType t, MyDraw d, int x, int y, int width) {
			if (t == currentType) {
				d.text(MyDraw.SELECTED_C + t.name(), AGame.FOUNT, x, y);
			} else {
				d.text(t.name(), AGame.FOUNT, x, y);
			}
			d.hook(x, y, width, AGame.FOUNT.height + MyDraw.SCROLL_EL_SPACING, new Hook(Hook.Type.MOUSE_1_CLICKED) {
				@Override
				public void run(Input in, Pt p, Type type) {
					currentType = t;
				}
			});
		}
	}
	private final AnimationTypeAdapter ata = new AnimationTypeAdapter();
	
	@Override
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		d.drawBG(MyDraw.SCREEN_BG, sm);
		d.rect(Clr.fromHex("7b421b").mix(0.9, Clr.BLACK), 0, 0, sm.width, sm.height);
		d.drawTopBar(sm);
		
		// While reloading, only the background, top bar and dialog are drawn.
		if (mrpd != null) {
			mrpd.render(d, sm, hs, cursor);
			return;
		}
		
		int bw = d.bw("Leave");
		int x = sm.width - MyDraw.SIDE_CLEARANCE - bw;
		d.button(x, MyDraw.TOP_BAR_INSET, bw, "Leave", new Runnable() { @Override public void run() {
			g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
		}});
		
		bw = d.bw("Reload");
		x -= bw + MyDraw.UI_SPACING;
		d.button(x, MyDraw.TOP_BAR_INSET, bw, "Reload", new InputRunnable() { @Override public void run(Input in) {
			// Captures the selected appearance's name before reloading. Afterwards the selection
			// is looked up by name among the loaded appearances, since the list highlight compares
			// object identity.
			final String appName = currentAppearance == null ? null : currentAppearance.name;
			mrpd = new ModReloadProgressDialog(false, new Runnable() { @Override public void run() {
				if (appName != null) {
					for (AnimationAppearance app : Loadable.all(AnimationAppearance.class)) {
						if (app.name.equals(appName)) {
							currentAppearance = app;
						}
					}
				}
			}}, new Runnable() { @Override public void run() {
				g.s = new MainMenu(g, MainMenu.Submenu.SETTINGS_AND_INFO);
				g.showError("Reload failed!");
			}});
		}});

		x = MyDraw.SIDE_CLEARANCE;
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		int totalH = sm.height - y - MyDraw.SIDE_CLEARANCE;
		int scrollBarH = (totalH - MyDraw.UI_SPACING * 2) / 3;
		int scrollBarW = (sm.width - MyDraw.SIDE_CLEARANCE * 2 - MyDraw.UI_SPACING) / 2;
		ArrayList<String> errs = new ArrayList<String>();
		errs.addAll(Loadable.getErrors(BodyPlan.class));
		errs.addAll(Loadable.getErrors(AnimationBundle.class));
		errs.addAll(Loadable.getErrors(AnimationAppearance.class));
		// A placeholder line keeps the error list from looking empty when no errors were reported.
		if (errs.isEmpty()) {
			errs.add("All data files loaded successfully.");
		}
		loadErrorView.draw(d, x, y, scrollBarW, scrollBarH, errs, ea);
		y += scrollBarH + MyDraw.UI_SPACING;
		animationAppChooser.draw(d, x, y, scrollBarW, scrollBarH, Loadable.all(AnimationAppearance.class), aaa);
		y += scrollBarH + MyDraw.UI_SPACING;
		ArrayList<AnimationType> ats = new ArrayList<AnimationType>(Arrays.asList(AnimationType.values()));
		animationTypeChooser.draw(d, x, y, scrollBarW, scrollBarH, ats, ata);
		
		// Preview only when the appearance defines the selected type, either in its bundle or in
		// its frame animations.
		if (currentAppearance != null && (
				(currentAppearance.bundle != null && currentAppearance.bundle.animations.containsKey(currentType))
				|| (currentAppearance.frameAnimations != null && currentAppearance.frameAnimations.containsKey(currentType))
		)) {
			// Draws the animation at normal size beside the lists, then again scaled 5.5 times,
			// offset 200 pixels right and down. The transforms are reset afterwards so later
			// drawing is unaffected.
			CrewAnimator.draw(d, x + scrollBarW + MyDraw.UI_SPACING, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING, null, currentType, currentAppearance, time, 0, null, null, 1, Color.white, 1, Clr.WHITE, null, null, (float[][]) null);
			d.shift(x + scrollBarW + MyDraw.UI_SPACING + 200, MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + 200);
			d.scale(5.5, 5.5);
			CrewAnimator.draw(d, 0, 0, null, currentType, currentAppearance, time, 0, null, null, 1, Color.white, 1, Clr.WHITE, null, null, (float[][]) null);
			d.resetTransforms();
		}
	}

	@Override
	public ArrayList<String> music() {
		return AGame.NO_MUSIC;
	}

	@Override
	public String appearancePostfix() {
		return "";
	}

	@Override
	public boolean alwaysUseAppearancePostfix() {
		return false;
	}
}

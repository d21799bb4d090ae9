/*
 * Runs a Mod.LoadProcess one step per `tick` and draws a centred panel with the current step's
 * description and a progress bar.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class ModReloadProgressDialog {
	private final Mod.LoadProcess lp;
	private Mod.LoadProgress lt;
	private final Runnable postReload;
	private final Runnable onFail;
	
	public ModReloadProgressDialog(boolean preloadGraphics, Runnable postReload, Runnable onFail) {
		this.postReload = postReload;
		this.onFail = onFail;
		lt = null;
		lp = new Mod.LoadProcess(preloadGraphics);
	}
	
	/**
	 * After completion it returns true without stepping again, so only one callback, chosen by
	 * `failed`, runs, and only once. Either callback may be null.
	 */
	public boolean tick(Input in) {
		if (lt != null && lt.complete) { return true; }
		lt = lp.doLoad(in);
		if (lt.complete) {
			if (lt.failed && onFail != null) {
				onFail.run();
			}
			if (!lt.failed && postReload != null) {
				postReload.run();
			}
		}
		return lt.complete;
	}
	
	public void render(MyDraw d, ScreenMode sm, Hooks h, Pt cursor) {
		h.list.clear();
		int w = 300 + MyDraw.WINDOW_INSET * 2;
		// Fits one line of text, the spacing and one progress bar, inside the window insets on
		// both sides.
		int h2 = AGame.FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H + MyDraw.WINDOW_INSET * 2;
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 2 - h2 / 2;
		d.drawShadowedPanel(x, y, w, h2);
		x += MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		if (lt != null) { d.text(lt.desc, AGame.FOUNT, x, y); }
		y += AGame.FOUNT.height + MyDraw.UI_SPACING;
		// The max(1, …) guards against zero total steps. Example: progress 3 of 12 fills 0.25 of
		// the bar.
		d.progressBar(x, y, 300, lt == null ? 0 : (1.0 * lt.progress / StrictMath.max(1, lt.totalSteps)));
	}
}

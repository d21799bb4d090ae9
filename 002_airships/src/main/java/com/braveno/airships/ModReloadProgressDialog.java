/*
 * Runs a Mod.LoadProcess step by step and draws its progress as a centred panel. The owner calls
 * tick each frame until it returns true, and render to draw. When loading completes, onFail runs
 * if it failed and postReload runs otherwise, each only if it is non-null.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class ModReloadProgressDialog {
	private final Mod.LoadProcess process;
	private Mod.LoadProgress progress = null;
	private final Runnable postReload, onFail;
	
	public ModReloadProgressDialog(boolean preloadGraphics, Runnable postReload, Runnable onFail) {
		this.postReload = postReload;
		this.onFail = onFail;
		process = new Mod.LoadProcess(preloadGraphics);
	}

	public ModReloadProgressDialog(Runnable postReload, Runnable onFail) {
		this(false, postReload, onFail);
	}
	
	public boolean tick(Input in) {
		// Once complete, doLoad is never called again, so the callbacks fire a single time.
		if (progress != null && progress.complete) { return true; }
		progress = process.doLoad(in);
		if (progress.complete) {
			if (progress.failed && onFail != null) { onFail.run(); }
			if (!progress.failed && postReload != null) { postReload.run(); }
		}
		return progress.complete;
	}
	
	public void render(MyDraw d, ScreenMode sm, Hooks hs, Pt cursor) {
		// Dropping the hooks from earlier in this frame leaves only this dialog drawn with hooks.
		hs.list.clear();
		int w = 300 + MyDraw.WINDOW_INSET * 2;
		int h = AGame.FOUNT.height + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H + MyDraw.WINDOW_INSET * 2;
		int x = sm.width / 2 - w / 2;
		int y = sm.height / 2 - h / 2;
		d.drawShadowedPanel(x, y, w, h);
		x +=  MyDraw.WINDOW_INSET;
		y += MyDraw.WINDOW_INSET;
		if (progress != null) {
			d.text(progress.desc, AGame.FOUNT, x, y);
		}
		y += AGame.FOUNT.height + MyDraw.UI_SPACING;
		// max(1, totalSteps) avoids dividing by zero. For example, 3 of 12 steps gives 0.25, and
		// before the first tick the bar is empty with no text.
		d.progressBar(x, y, 300, progress == null ? 0.0 : (1.0 * progress.progress) / StrictMath.max(1, progress.totalSteps));
	}
}

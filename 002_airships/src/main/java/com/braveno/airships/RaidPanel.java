/*
 * Draws a window centred below the top bar with the raid loot text and a progress bar under it.
 * Other layout can read h afterwards to move below it.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

/** Panel shown at the top during a raid: the loot taken so far out of the most there is. h is its height with spacing, 0 outside raids. */
public strictfp class RaidPanel implements UniScreen.InfoPanel {
	public int h;

	public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}

	public boolean chatEnabled(UniScreen us) {
		return false;
	}

	public boolean doScroll(UniScreen us, int i, Pt cursor, ScreenMode sm) {
		return false;
	}

	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		// Reset first so that every early return, for hidden UI, no combat or no raid, leaves h at
		// 0.
		h = 0;
		if (us.hideUI || us.combat == null || !us.combat.isRaid) { return; }
		String text = Lang._t("Raid_loot_x_of_y", us.combat.lootAmount, us.combat.maxLootAmount);
		int w = (int) d.textSize(text, AGame.FOUNT).x + MyDraw.WINDOW_INSET * 2;
		int wh = AGame.FOUNT.lineHeight + MyDraw.UI_SPACING + MyDraw.PROGRESS_BAR_H + MyDraw.WINDOW_INSET * 2;
		int x = sm.width / 2 - w / 2, y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING;
		d.drawShadowedWindow(x, y, w, wh);
		d.text(text, AGame.FOUNT, x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET);
		// A maximum of 0 or less gives an empty bar instead of dividing by zero; 30 of 120 fills
		// 0.25, and the fill is capped at 1.
		d.progressBar(x + MyDraw.WINDOW_INSET, y + MyDraw.WINDOW_INSET + AGame.FOUNT.lineHeight + MyDraw.UI_SPACING, w - MyDraw.WINDOW_INSET * 2,
				us.combat.maxLootAmount <= 0 ? 0 : StrictMath.min(1.0, us.combat.lootAmount * 1.0 / us.combat.maxLootAmount));
		h = wh + MyDraw.UI_SPACING;
	}

	public void tick(Input in, int i, UniScreen us) {
	}
}

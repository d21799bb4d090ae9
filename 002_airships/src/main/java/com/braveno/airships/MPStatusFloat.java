/*
 * Draws a centred waiting notice with animated dots while combat is waiting for network messages,
 * and otherwise draws nothing. As an info panel it ignores ticks and reports no chat, scrolling or
 * arrow-key use.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class MPStatusFloat implements UniScreen.InfoPanel {
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.combat != null && us.combat.waitingForNetworkMessages()) {
			int y = sm.height / 3;
			String text = Lang._t("Waiting_for_network_messages");
			// The width is measured without the dots, so the text stays in place as the dots grow.
			int x = sm.width / 2 - (int) d.textSize(text, AGame.BIGGER_FOUNT).x / 2;
			String dots = "";
			// Gives 0 to 3 dots, adding one for each 500 of us.time. For example, 1700 gives
			// 1700/500 = 3 dots, and 2000 gives 4 % 4 = 0.
			int nDots = (us.time / 500) % 4;
			for (int i = 0; i < nDots; i++) {
				dots += ".";
			}
			d.text(text + dots, AGame.BIGGER_FOUNT, x, y);
		}
	}

	public void tick(Input in, int ms, UniScreen us) {
		// This space intentionally left blank.
	}

	public boolean chatEnabled(UniScreen us) { return false; }
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	public boolean arrowKeysInUse(UniScreen us) { return false; }
}

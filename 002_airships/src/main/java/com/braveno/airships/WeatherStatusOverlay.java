/*
 * Draws the weather effect icons for the current time of day in the top-right corner, just below
 * the raid panel, each with the effect's tooltip. The panel takes no input, chat, scrolling or
 * arrow keys.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class WeatherStatusOverlay implements UniScreen.InfoPanel {
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (us.hideUI) return;
		WeatherEffect we = us.getTimeOfDay().effect;
		// Offset by RaidPanel's height so the icons sit beneath that panel.
		int y = MyDraw.TOP_BAR_H + MyDraw.UI_SPACING + us.panel(RaidPanel.class).h;
		if (we.icon != null) {
			we.icon.draw(d, sm.width - MyDraw.SIDE_CLEARANCE - 16, y, 0, false);
			d.tooltip(sm.width - MyDraw.SIDE_CLEARANCE - 16, y, 16.0, 16.0, we.getEffectTooltip());
		}
		if (we.icon2 != null) {
			// The second icon sits one icon width plus spacing left of the first and shares its
			// tooltip.
			we.icon2.draw(d, sm.width - MyDraw.SIDE_CLEARANCE - 32 - MyDraw.UI_SPACING, y, 0, false);
			d.tooltip(sm.width - MyDraw.SIDE_CLEARANCE - 32 - MyDraw.UI_SPACING, y, 16.0, 16.0, we.getEffectTooltip());
		}
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {}

	@Override
	public boolean chatEnabled(UniScreen us) {
		return false;
	}

	@Override
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	@Override
	public boolean arrowKeysInUse(UniScreen us) {
		return false;		
	}
	
}

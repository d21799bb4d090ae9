/*
 * Draws the strategic screen's notice in a panel when the current intent carries a
 * StrategicScreen, the world is multiplayer and the screen reports a notice to show. The panel
 * sits bottom-left, or bottom-right while editing a ship, and takes no input, scrolling or chat.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class MultiplayerCombatInfoPanel implements UniScreen.InfoPanel {
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		StrategicScreen ss = null;
		if (us.intent instanceof DefencesIntent) {
			ss = ((DefencesIntent) us.intent).ss;
		}
		if (us.intent instanceof EspionageIntent) {
			ss = ((EspionageIntent) us.intent).ss;
		}
		if (us.intent instanceof ViewCityIntent) {
			ss = ((ViewCityIntent) us.intent).ss;
		}
		if (us.intent instanceof StrategicEditShipIntent) {
			ss = ((StrategicEditShipIntent) us.intent).ss;
		}
		if (ss == null) {
			return;
		}
		if (!ss.w.isMultiplayer()) { return; }

		if (!ss.showNotice()) { return; }
		// Width is a quarter of the screen, so 1600 gives 400. Height is the notice height at the
		// inner width plus top and bottom insets.
		int w = sm.width / 4;
		int h = ss.noticeHeight(d, w - MyDraw.PANEL_INSET * 2) + MyDraw.PANEL_INSET * 2;
		int x = MyDraw.WINDOW_INSET;
		int y = sm.height - h - MyDraw.WINDOW_INSET;
		if (us.intent instanceof StrategicEditShipIntent) {
			x = sm.width - w - MyDraw.WINDOW_INSET;
		} else {
			// Outside ship editing, the panel is raised by one line of text plus spacing.
			y -= AGame.FOUNT.lineHeight + MyDraw.UI_SPACING;
		}
		d.drawPanel(x, y, w, h);
		x += MyDraw.PANEL_INSET;
		y += MyDraw.PANEL_INSET;
		w -= MyDraw.PANEL_INSET * 2;
		ss.renderNotice(d, sm, hs, cursor, x, y, w, h);
	}

	@Override
	public void tick(Input in, int ms, UniScreen us) {		
	}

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

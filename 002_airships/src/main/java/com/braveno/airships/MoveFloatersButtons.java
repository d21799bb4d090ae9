/*
 * Puts a "Move" button above every movable land formation while a mission or single-combat setup
 * is being edited with the landscape editor enabled. Pressing a button installs a MoveLFTool for
 * that formation, and the panel itself handles no input, scrolling or chat.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public class MoveFloatersButtons implements UniScreen.InfoPanel {
	@Override public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, final UniScreen us) {
		// The buttons appear only in these two editing intents and only when the landscape editor
		// panel is switched on.
		if (!(us.intent instanceof EditMissionIntent || us.intent instanceof SingleCombatSetupIntent)) { return; }
		if (!us.panel(LandscapeEditorPanel.class).enabled) { return; }
		
		for (final LandFormation lf : us.combat.landFormations) {
			if (lf.immobile) { continue; }
			int screenX = (int) us.worldToScreenX(lf.getX());
			int screenY = (int) us.worldToScreenY(lf.getY());
			// The button sits one button height plus spacing above the formation's screen
			// position.
			int buttonY = screenY - MyDraw.BUTTON_H - MyDraw.BUTTON_SPACING;			
			d.button(screenX, buttonY, d.bw(Lang._t("Move")), Lang._t("Move"), new Runnable() {
				@Override public void run() {
					us.tool = new MoveLFTool(lf);
				}
			});
		}
	}

	@Override public void tick(Input in, int ms, UniScreen us) { }

	@Override
	public boolean chatEnabled(UniScreen us) {
		return false;
	}

	@Override
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor,
			ScreenMode sm) {
		return false;
	}

	@Override
	public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}

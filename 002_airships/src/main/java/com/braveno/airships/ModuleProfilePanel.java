/*
 * Info panel that, while the intent is an EditorAttractIntent, draws a bottom strip with the
 * chosen module type's name and description. It draws nothing for other intents or for a
 * `typeToAdd` outside the ModuleType list, such as -1. It does no ticking and doesn't handle chat,
 * scrolling or arrow keys.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class ModuleProfilePanel implements UniScreen.InfoPanel {
	@Override
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (!(us.intent instanceof EditorAttractIntent)) return;
		EditorAttractIntent eai = (EditorAttractIntent) us.intent;
		if (eai.typeToAdd < 0 || eai.typeToAdd >= Loadable.all(ModuleType.class).size()) return;
		ModuleType mt = Loadable.all(ModuleType.class).get(eai.typeToAdd);
		int x = MyDraw.SIDE_CLEARANCE;
		// The strip fits two lines of HUGE_FOUNT plus side clearance. The text wraps at the screen
		// width minus both side clearances.
		int h = MyDraw.SIDE_CLEARANCE + AGame.HUGE_FOUNT.height * 2;
		int y = sm.height - h;
		// Extends 5 pixels past the strip height, which runs beyond the bottom screen edge.
		d.rect(ShipProfilePanel.OVERLAY, 0, y, sm.width, h + 5);
		d.text(mt.getName() + ": " + Lang._t("mod_desc_" + mt.name), AGame.HUGE_FOUNT, x, y, sm.width - MyDraw.SIDE_CLEARANCE * 2);
	}

	@Override public void tick(Input in, int ms, UniScreen us) {}

	@Override public boolean chatEnabled(UniScreen us) { return false; }
	@Override public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	@Override public boolean arrowKeysInUse(UniScreen us) { return false; }
}

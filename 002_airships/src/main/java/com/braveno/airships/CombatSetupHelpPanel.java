/*
 * Info panel that, only in attract mode, overlays centred instruction text. On the single-combat
 * setup screen it shows the placement and start steps. During the first 5000 ms of a single combat
 * it shows a hint on aiming and giving orders. It never takes input: tick does nothing, and chat,
 * scrolling and arrow keys are all declined.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class CombatSetupHelpPanel implements UniScreen.InfoPanel {
	public void tick(Input in, int ms, UniScreen us) {}

	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (!AGame.useAttractMode()) { return; }
		
		if (us.intent instanceof SingleCombatSetupIntent) {
			String text = "1. Platziere dein Schiff mit dem Knopf \"+Schiff links\".\n2. Platziere ein gegnerisches Schiff mit dem Knopf \"+Schiff rechts\".\n3. Starte das Gefecht mit dem Knopf \"Start\".";
			int w = (int) d.textSize(text, AGame.BIG_FOUNT).x;
			// Centres the text horizontally: on a 1920-wide screen, an 800-pixel text starts at
			// 960 - 400 = 560.
			d.borderedText(text, AGame.BIG_FOUNT, Clr.WHITE, Clr.BLACK, (sm.width / 2) - (w / 2), 40 + MyDraw.UI_SPACING);
		}
		if (us.intent instanceof SingleCombatIntent) {
			if (us.combat.time > 5000) { return; }
			String text = "Schiffe zielen und schiessen automatisch.\nMit den Kn\u00f6pfen unten kannst du deinem Schiff Befehle geben.\nPositioniere es so, dass der Gegner im Schusswinkel ist.";
			int w = (int) d.textSize(text, AGame.BIG_FOUNT).x;
			d.borderedText(text, AGame.BIG_FOUNT, Clr.WHITE, Clr.BLACK, (sm.width / 2) - (w / 2), 40 + MyDraw.UI_SPACING);
		}
	}
	
	public boolean chatEnabled(UniScreen us) {
		return false;
	}

	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) {
		return false;
	}

	public boolean arrowKeysInUse(UniScreen us) {
		return false;
	}
}

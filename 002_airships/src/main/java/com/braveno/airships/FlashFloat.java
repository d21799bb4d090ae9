/*
 * An info panel that whitens the screen while blasts flash. It sums each blast's flash
 * contribution into the alpha of a full-screen white rectangle. It draws nothing when reduced
 * flashing is on or there is no combat, and it ignores all input.
 */
package com.braveno.airships;

import com.braveno.catengine.Hooks;
import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;
import com.braveno.catengine.util.Pt;
import com.braveno.catengine.util.ScreenMode;

public strictfp class FlashFloat implements UniScreen.InfoPanel {
	public void draw(MyDraw d, Pt cursor, ScreenMode sm, Hooks hs, UniScreen us) {
		if (SimplePref.REDUCED_FLASHING.get()) { return; }
		if (us.combat == null) { return; }
		double flash = 0;
		for (Blast b : us.combat.blasts) {
			flash += b.getFlashContribution(us, sm);
		}
		// Alpha is capped at 200 so that stacked blasts never fully white out the view. The cast
		// truncates, so 37.8 becomes 37.
		d.rect(new Clr(255, 255, 255, (int) StrictMath.min(flash, 200)), 0, 0, sm.width, sm.height);
	}

	public void tick(Input in, int ms, UniScreen us) { }
	public boolean chatEnabled(UniScreen us) { return false; }
	public boolean doScroll(UniScreen us, int scrollAmt, Pt cursor, ScreenMode sm) { return false; }
	public boolean arrowKeysInUse(UniScreen us) { return false; }
}

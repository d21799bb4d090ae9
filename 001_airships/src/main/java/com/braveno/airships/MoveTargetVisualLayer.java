/*
 * Shows a faint outline of the selected mobile ship at its ordered destination during live,
 * non-spectated combat while the UI is visible.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

import static java.lang.StrictMath.abs;

public strictfp class MoveTargetVisualLayer implements UniScreen.VisualLayer {
	@Override public void tick(Input in, int ms, UniScreen us) {
		// Nothing
	}
	
	public static final Clr TINT = new Clr(255, 255, 255, 60);
	
	@Override public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.hideUI) {
			return;
		}
		if (us.intent instanceof PlaybackIntent) {
			return;
		}
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) { return; }
		// The outline appears only when the target is more than 32 units away by summed x and y
		// distance. A ship at (100, 100) heading to (120, 115) gives 35, so the outline is drawn.
		if (us.intent instanceof CombatIntent && us.selectedShip != null && us.selectedShip.type.mobile && abs(us.selectedShip.getX() - us.selectedShip.moveTo.x) + abs(us.selectedShip.getY() - us.selectedShip.moveTo.y) > 32) {
			us.selectedShip.drawOutline(d, us.selectedShip.moveTo.x, us.selectedShip.moveTo.y, us.selectedShip.flipTo, TINT);
		}
	}
}

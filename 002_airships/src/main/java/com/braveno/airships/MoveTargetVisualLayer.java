/*
 * Draws a faint outline of the selected ship at its pending move target during live combat, so the
 * player can see where it is heading.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

public strictfp class MoveTargetVisualLayer implements UniScreen.VisualLayer {
	@Override
	public void tick(Input in, int ms, UniScreen us) { }
	
	/**
	 * White at alpha 60, so the target outline stays translucent.
	 */
	public static final Clr TINT = new Clr(255, 255, 255, 60);

	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY,
			double cropW, double cropH) {
		// Nothing is drawn with the UI hidden, in playback, when spectating, outside combat, or
		// without a single selected mobile ship.
		if (us.hideUI) { return; }
		if (us.intent instanceof PlaybackIntent) { return; }
		if (us.intent instanceof CombatIntent && ((CombatIntent) us.intent).spectate()) { return; }
		if (!(us.intent instanceof CombatIntent)) { return; }
		if (us.selectedShip == null) { return; }
		
		if (!us.selectedShip.type.mobile) { return; }
		// Targets within 32 units (Manhattan distance) are skipped. For example, a ship at
		// (100,100) heading to (120,110) is 30 away, so no outline is drawn.
		if (StrictMath.abs(us.selectedShip.getX() - us.selectedShip.moveTo.x)
				+ StrictMath.abs(us.selectedShip.getY() - us.selectedShip.moveTo.y) <= 32.0) { return; }
		us.selectedShip.drawOutline(d, us.selectedShip.moveTo.x, us.selectedShip.moveTo.y, us.selectedShip.flipTo, TINT);
	}
}

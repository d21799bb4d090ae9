/*
 * Draws translucent rectangles over each physics body's planned position, blue for grid bodies and
 * red for the rest; draws nothing without a combat or physics.
 */
package com.braveno.airships;

import com.braveno.catengine.Input;
import com.braveno.catengine.util.Clr;

public class PhysicsDebugLayer implements UniScreen.VisualLayer {
	@Override
	public void tick(Input in, int ms, UniScreen us) {}

	@Override
	public void draw(MyDraw d, UniScreen us, double cropX, double cropY, double cropW, double cropH) {
		if (us.combat == null || us.combat.physics == null) {
			return;
		}
		
		for (Body b : us.combat.physics.bodies) {
			Clr bodyColour = (b instanceof GridBody) ?
					new Clr(50, 50, 200, 50) : new Clr(255, 100, 100, 120);
			// Uses newX and newY, the move planned before collision grouping.
			d.rect(bodyColour, b.newX - 2, b.newY - 2, b.getBBWidth() + 2, b.getBBHeight() + 2);
		}
	}
}

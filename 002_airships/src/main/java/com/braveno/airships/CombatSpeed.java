/*
 * Combat speed presets, each a mult/div ratio with a toolbar icon: STOP is 0, QUARTER_SPEED 1/4,
 * NORMAL 1, FAST 2 and VERY_FAST 4.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

public enum CombatSpeed {
	STOP(0, 1, new Img("ui", 96, 512, 16, 16, false)),
	QUARTER_SPEED(1, 4, new Img("ui", 240, 512, 16, 16, false)),
	NORMAL(1, 1, new Img("ui", 112, 512, 16, 16, false)),
	FAST(2, 1, new Img("ui", 128, 512, 16, 16, false)),
	VERY_FAST(4, 1, new Img("ui", 144, 512, 16, 16, false));
	
	CombatSpeed(int mult, int div, Img icon) { this.div = div; this.mult = mult; this.icon = icon; }
	
	public final int mult;
	public final int div;
	public final Img icon;
	
	/**
	 * Multiplayer allows only non-zero whole multiples, which rules out STOP and QUARTER_SPEED.
	 */
	public boolean isMPCapable() { return mult > 0 && div == 1; }
}

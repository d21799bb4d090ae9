/*
 * Lists the aircraft behaviour modes. Each has a default shortcut key and a 16x16 icon cut from
 * the "ui" image, with the icons placed 16 apart along one row.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

public strictfp enum AircraftBehaviourMode {
	STAY_PUT("U", new Img("ui", 448, 400, 16, 16, false)),
	NORMAL("Y", new Img("ui", 464, 400, 16, 16, false)),
	GUARD("Q", new Img("ui", 480, 400, 16, 16, false)),
	INTERCEPT("X", new Img("ui", 496, 400, 16, 16, false)),
	ATTACK("Z", new Img("ui", 512, 400, 16, 16, false));
	
	public final Img img;
	public final String defaultShortcut;
	
	private AircraftBehaviourMode(String defaultShortcut, Img img) {
		this.defaultShortcut = defaultShortcut;
		this.img = img;
	}
}

/*
 * Picks one of four 16x16 UI moon icons from the map's age: cycle day 0 is new, the middle day is
 * full, earlier days are waxing, and later days show the waxing icon mirrored.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

public enum MoonPhase {
	NEW(624, 432, false), WAXING(640, 432, false), FULL(656, 432, false), WANING(640, 432, true);
	public final Img img;

	MoonPhase(int x, int y, boolean flipped) {
		img = new Img("ui", x, y, 16, 16, flipped);
	}
	
	public static MoonPhase calc(int mapAge, Moon moon) {
		int dayInCycle = (mapAge / WorldMap.MS_PER_DAY + moon.offsetInDays) % moon.periodInDays;
		if (dayInCycle == 0) { return NEW; }
		if (dayInCycle < moon.periodInDays / 2) { return WAXING; }
		if (dayInCycle == moon.periodInDays / 2) { return FULL; }
		return WANING;
	}
}

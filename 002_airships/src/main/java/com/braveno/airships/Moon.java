package com.braveno.airships;

/** The moon of the strategic map. */
public strictfp class Moon {
	public int offsetInDays;
	public int periodInDays;
}

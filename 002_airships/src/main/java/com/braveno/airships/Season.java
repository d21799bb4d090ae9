package com.braveno.airships;

/** A season of the strategic campaign. */
public strictfp class Season {
	public static Season getSeason(int i) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

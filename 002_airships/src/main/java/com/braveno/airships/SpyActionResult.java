package com.braveno.airships;

/** The outcome of a spy action. */
public strictfp class SpyActionResult {
	public SpyActionResult(Enum e1, boolean b, City city, Empire e2, Empire e3, Object obj1, Object obj2) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

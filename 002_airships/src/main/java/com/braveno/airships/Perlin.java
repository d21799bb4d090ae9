package com.braveno.airships;

import java.util.*;

/** Perlin noise. */
public strictfp class Perlin {
	public Perlin(Random r) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public double pnoise(double v1, double v2, double v3) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

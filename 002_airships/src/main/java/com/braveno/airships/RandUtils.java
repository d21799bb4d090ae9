package com.braveno.airships;

import java.util.*;

/** Random number helpers. */
public strictfp class RandUtils {
	/** A normally distributed value (mean 0, deviation 1) from r; the same seed gives the same values. */
	public static double nextGaussian(Random r) {
		return r.nextGaussian();
	}
}

package com.braveno.airships;

import java.util.*;

/** Random number helpers. */
public strictfp class RandUtils {
	public static double nextGaussian(Random r) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

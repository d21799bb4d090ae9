/*
 * Gives smooth 3D noise whose permutation comes from a Fisher-Yates shuffle by r, so equal seeds
 * give equal noise. pnoise hashes the eight corners of the unit cube around a point through p,
 * takes each corner's gradient dotted with the offset, and blends them with the fade curve.
 */
package com.braveno.airships;

import java.util.*;

/** Gradient noise in three dimensions (the improved Perlin noise), its permutation shuffled by the given source. */
public strictfp class Perlin {
	private final int[] p = new int[512];

	public Perlin(Random r) {
		int[] perm = new int[256];
		for (int i = 0; i < 256; i++) { perm[i] = i; }
		for (int i = 255; i > 0; i--) {
			int j = r.nextInt(i + 1);
			int t = perm[i];
			perm[i] = perm[j];
			perm[j] = t;
		}
		// Doubled so that corner hashes such as p[a + 1] or p[aa + 1], at most 255 + 255 + 1,
		// index without wrapping.
		for (int i = 0; i < 512; i++) { p[i] = perm[i & 255]; }
	}

	/** Smooth noise of about -1 to 1 at x, y, z, repeating every 256 units. */
	public double pnoise(double x, double y, double z) {
		int xi = (int) StrictMath.floor(x) & 255, yi = (int) StrictMath.floor(y) & 255, zi = (int) StrictMath.floor(z) & 255;
		x -= StrictMath.floor(x);
		y -= StrictMath.floor(y);
		z -= StrictMath.floor(z);
		double u = fade(x), v = fade(y), w = fade(z);
		int a = p[xi] + yi, aa = p[a] + zi, ab = p[a + 1] + zi, b = p[xi + 1] + yi, ba = p[b] + zi, bb = p[b + 1] + zi;
		return lerp(w,
			lerp(v, lerp(u, grad(p[aa], x, y, z), grad(p[ba], x - 1, y, z)), lerp(u, grad(p[ab], x, y - 1, z), grad(p[bb], x - 1, y - 1, z))),
			lerp(v, lerp(u, grad(p[aa + 1], x, y, z - 1), grad(p[ba + 1], x - 1, y, z - 1)), lerp(u, grad(p[ab + 1], x, y - 1, z - 1), grad(p[bb + 1], x - 1, y - 1, z - 1))));
	}

	private static double fade(double t) {
		// 6t^5 - 15t^4 + 10t^3 has zero slope and curvature at 0 and 1, so cells join smoothly.
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	private static double grad(int hash, double x, double y, double z) {
		int h = hash & 15;
		// The low four hash bits pick two of x, y, z; h = 5 gives u = x, v = z, so the result is
		// -x + z.
		double u = h < 8 ? x : y, v = h < 4 ? y : h == 12 || h == 14 ? x : z;
		return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
	}
}

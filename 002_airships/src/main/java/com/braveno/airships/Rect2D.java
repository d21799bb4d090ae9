package com.braveno.airships;

/** A rectangle with double coordinates, and static rectangle tests. */
public strictfp class Rect2D {
	public double h;
	public double w;
	public double x;
	public double y;

	public Rect2D(double v1, double v2, double v3, double v4) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static boolean contains(double v1, double v2, double v3, double v4, double v5, double v6) {
		throw new UnsupportedOperationException("missing: combat");
	}

	public static boolean intersects(double v1, double v2, double v3, double v4, double v5, double v6, double v7, double v8) {
		throw new UnsupportedOperationException("missing: combat");
	}
}

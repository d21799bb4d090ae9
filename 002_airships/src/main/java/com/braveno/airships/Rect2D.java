package com.braveno.airships;

/** A rectangle with double coordinates (left, top, width, height), and static rectangle tests. */
public strictfp class Rect2D {
	public double h;
	public double w;
	public double x;
	public double y;

	public Rect2D(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/** Whether point px, py lies in the rectangle x, y, w, h (left and top edges included). */
	public static boolean contains(double x, double y, double w, double h, double px, double py) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** Whether two rectangles overlap (touching edges do not). */
	public static boolean intersects(double x1, double y1, double w1, double h1, double x2, double y2, double w2, double h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}
}

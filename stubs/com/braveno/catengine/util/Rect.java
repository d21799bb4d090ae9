// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine.util;

/** An axis-aligned rectangle in pixels. */
public class Rect {
	public final double x, y, width, height;

	public Rect(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Whether the point lies inside (left/top edges inclusive, right/bottom exclusive). */
	public boolean contains(double px, double py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Rect)) { return false; }
		Rect r = (Rect) o;
		return Double.compare(x, r.x) == 0 && Double.compare(y, r.y) == 0
				&& Double.compare(width, r.width) == 0 && Double.compare(height, r.height) == 0;
	}

	@Override
	public int hashCode() {
		return ((Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(width)) * 31 + Double.hashCode(height);
	}

	@Override
	public String toString() {
		return "Rect(" + x + ", " + y + ", " + width + " x " + height + ")";
	}
}

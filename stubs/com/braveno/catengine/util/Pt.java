// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine.util;

/** A point or size in pixels. */
public class Pt {
	public final double x, y;

	public Pt(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pt)) { return false; }
		Pt p = (Pt) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}

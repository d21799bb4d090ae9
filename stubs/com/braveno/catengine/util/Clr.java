// Stand-in for the engine, written from the project's calls; not the engine itself.
package com.braveno.catengine.util;

/** An RGBA colour, each component 0-255. */
public class Clr {
	public static final Clr BLACK = new Clr(0, 0, 0);
	public static final Clr WHITE = new Clr(255, 255, 255);
	public static final Clr RED = new Clr(255, 0, 0);
	public static final Clr GREEN = new Clr(0, 255, 0);
	public static final Clr BLUE = new Clr(0, 0, 255);
	public static final Clr CYAN = new Clr(0, 255, 255);
	public static final Clr GREY = new Clr(128, 128, 128);
	public static final Clr MAGENTA = new Clr(255, 0, 255);
	public static final Clr ORANGE = new Clr(255, 165, 0);
	public static final Clr YELLOW = new Clr(255, 255, 0);

	public final int r, g, b, a;

	public Clr(int r, int g, int b) {
		this(r, g, b, 255);
	}

	public Clr(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/** Parses "rrggbb" (an optional leading '#' and a trailing "aa" byte are accepted). */
	public static Clr fromHex(String hex) {
		String h = hex.startsWith("#") ? hex.substring(1) : hex;
		int r = Integer.parseInt(h.substring(0, 2), 16);
		int g = Integer.parseInt(h.substring(2, 4), 16);
		int b = Integer.parseInt(h.substring(4, 6), 16);
		int a = h.length() >= 8 ? Integer.parseInt(h.substring(6, 8), 16) : 255;
		return new Clr(r, g, b, a);
	}

	/** Linear blend: amount is the weight of other (0 = this colour, 1 = other). */
	public Clr mix(double amount, Clr other) {
		return new Clr(
				blend(r, other.r, amount),
				blend(g, other.g, amount),
				blend(b, other.b, amount),
				blend(a, other.a, amount));
	}

	private static int blend(int from, int to, double amount) {
		int v = (int) Math.round(from + (to - from) * amount);
		return Math.max(0, Math.min(255, v));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Clr)) { return false; }
		Clr c = (Clr) o;
		return r == c.r && g == c.g && b == c.b && a == c.a;
	}

	@Override
	public int hashCode() {
		return ((r * 256 + g) * 256 + b) * 256 + a;
	}

	/** "rrggbb" in lowercase hex, so that "[" + clr + "]" is a text colour tag. */
	@Override
	public String toString() {
		return String.format("%02x%02x%02x", r & 255, g & 255, b & 255);
	}
}

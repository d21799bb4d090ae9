package com.braveno.airships;

import com.braveno.catengine.util.Clr;

import java.util.Arrays;

/**
 * The layout of a coat of arms: how the field is divided into parts, one per tincture, and where
 * the charges go. Positions are fractions of the width (u) and height (v) of the drawn area; each
 * charge is given as its centre and its size (a fraction of the width).
 */
public strictfp enum ArmsLayout {
	PLAIN(1, 0.5, 0.5, 0.55),
	PER_PALE(2, 0.25, 0.5, 0.3, 0.75, 0.5, 0.3),
	PER_FESS(2, 0.5, 0.25, 0.3, 0.5, 0.72, 0.3),
	PER_BEND(2, 0.72, 0.28, 0.3, 0.3, 0.68, 0.3),
	QUARTERLY(2, 0.25, 0.25, 0.28, 0.75, 0.25, 0.28, 0.25, 0.72, 0.28, 0.75, 0.72, 0.28),
	FESS(2, 0.5, 0.5, 0.26),
	PALE(2, 0.5, 0.5, 0.26),
	CHIEF(2, 0.5, 0.16, 0.24, 0.5, 0.62, 0.4),
	CROSS(2, 0.2, 0.2, 0.24, 0.8, 0.2, 0.24, 0.2, 0.76, 0.24, 0.8, 0.76, 0.24),
	SALTIRE(2),
	BEND(2, 0.74, 0.26, 0.3, 0.26, 0.7, 0.3),
	CHEVRON(2, 0.22, 0.2, 0.26, 0.78, 0.2, 0.26, 0.5, 0.76, 0.26),
	BORDURE(2, 0.5, 0.5, 0.5),
	BARRY(2),
	PALY(2),
	CHEQUY(2),
	TIERCED_PER_PALE(3),
	TIERCED_PER_FESS(3),
	QUARTERLY_OF_FOUR(4);

	/** The shield that drawShield draws is SHIELD_W x SHIELD_H times its scale. */
	public static final int SHIELD_W = 36, SHIELD_H = 40;
	/** The parts of the small picture of a layout, and the charges on metal and on colour in it. */
	private static final Tincture[] ICON = { Tincture.ARGENT, Tincture.AZURE, Tincture.OR, Tincture.GULES };

	public final int charges;
	public final int tinctures;
	private final double[] chargePos;

	ArmsLayout(int tinctures, double... chargePos) {
		this.tinctures = tinctures;
		this.chargePos = chargePos;
		this.charges = chargePos.length / 3;
	}

	/** The name in the current language. */
	public String getName() {
		return Lang._t("layout_" + name());
	}

	/** Charge i's centre u, v and size (a fraction of the width). */
	public double[] chargePos(int i) {
		return Arrays.copyOfRange(chargePos, i * 3, i * 3 + 3);
	}

	/** The part of the field that charge i lies on. */
	public int chargeField(int i) {
		return field(chargePos[i * 3], chargePos[i * 3 + 1], false);
	}

	/** Half the width of the drawn area at height v: the whole width for a rectangle, narrowing to a point in a shield's base. */
	private static double half(double v, boolean shield) {
		if (v >= 1) { return 0; }
		if (!shield || v < 0.45) { return 0.5; }
		double t = (v - 0.45) / 0.55;
		return 0.5 * (1 - t * t);
	}

	/** The part of the field (0 to tinctures - 1) at u, v. */
	public int field(double u, double v, boolean shield) {
		switch (this) {
			case PER_PALE: return u < 0.5 ? 0 : 1;
			case PER_FESS: return v < 0.5 ? 0 : 1;
			case PER_BEND: return u > v ? 0 : 1;
			case QUARTERLY: return (u < 0.5) == (v < 0.5) ? 0 : 1;
			case FESS: return v >= 1 / 3.0 && v < 2 / 3.0 ? 1 : 0;
			case PALE: return u >= 1 / 3.0 && u < 2 / 3.0 ? 1 : 0;
			case CHIEF: return v < 1 / 3.0 ? 1 : 0;
			case CROSS: return StrictMath.abs(u - 0.5) < 0.1 || StrictMath.abs(v - 0.5) < 0.1 ? 1 : 0;
			case SALTIRE: return StrictMath.abs(u - v) < 0.1 || StrictMath.abs(u + v - 1) < 0.1 ? 1 : 0;
			case BEND: return StrictMath.abs(u - v) < 0.14 ? 1 : 0;
			case CHEVRON:
				double top = 0.3 + StrictMath.abs(u - 0.5) * 0.9;
				return v >= top && v < top + 0.16 ? 1 : 0;
			case BORDURE: return v < 0.1 || StrictMath.abs(u - 0.5) > half(v + 0.1, shield) - 0.1 ? 1 : 0;
			case BARRY: return (int) (v * 6) % 2;
			case PALY: return (int) (u * 6) % 2;
			case CHEQUY: return ((int) (u * 5) + (int) (v * 5)) % 2;
			case TIERCED_PER_PALE: return StrictMath.min(2, (int) (u * 3));
			case TIERCED_PER_FESS: return StrictMath.min(2, (int) (v * 3));
			case QUARTERLY_OF_FOUR: return v < 0.5 ? (u < 0.5 ? 0 : 1) : (u < 0.5 ? 3 : 2);
			default: return 0;
		}
	}

	/**
	 * Fills the field, w x h pixels at x, y (a shield's outline when shield, else the whole
	 * rectangle), part i in clrs[i]. Rows of the same runs are drawn as one rectangle each.
	 */
	public void drawField(MyDraw d, double x, double y, int w, int h, boolean shield, Clr[] clrs) {
		int[] band = null;
		int bandY = 0;
		for (int j = 0; j <= h; j++) {
			int[] runs = j == h ? null : runs(j, w, h, shield);
			if (band != null && !Arrays.equals(band, runs)) {
				for (int k = 0; k < band.length; k += 3) {
					d.rect(clrs[band[k + 2]], x + band[k], y + bandY, band[k + 1] - band[k], j - bandY);
				}
				band = null;
			}
			if (band == null) {
				band = runs;
				bandY = j;
			}
		}
	}

	/** Row j as runs of (from, to, part). */
	private int[] runs(int j, int w, int h, boolean shield) {
		double v = (j + 0.5) / h;
		int x0 = (int) StrictMath.round((0.5 - half(v, shield)) * w);
		int[] r = new int[3 * StrictMath.max(0, w - 2 * x0)];
		int n = 0;
		for (int i = x0; i < w - x0; i++) {
			int f = field((i + 0.5) / w, v, shield);
			if (n > 0 && r[n - 1] == f) {
				r[n - 2] = i + 1;
			} else {
				r[n] = i;
				r[n + 1] = i + 1;
				r[n + 2] = f;
				n += 3;
			}
		}
		return Arrays.copyOf(r, n);
	}

	/** A 16x16 picture of the layout, its charges as squares. */
	public void drawLayout(MyDraw d, int x, int y) {
		Clr[] clrs = new Clr[ICON.length];
		for (int i = 0; i < ICON.length; i++) { clrs[i] = ICON[i].tint; }
		drawField(d, x, y, 16, 16, false, clrs);
		for (int i = 0; i < charges; i++) {
			double[] p = chargePos(i);
			double s = StrictMath.max(2, StrictMath.floor(p[2] * 16));
			d.rect(ICON[chargeField(i)].metal ? Tincture.SABLE.tint : Tincture.ARGENT.tint, x + StrictMath.floor(p[0] * 16 - s / 2), y + StrictMath.floor(p[1] * 16 - s / 2), s, s);
		}
	}

	/** The arms on a shield of SHIELD_W x SHIELD_H times scale pixels at x, y, inside a border of one scale unit in border (none if null). */
	public void drawShield(CoatOfArms arms, MyDraw d, int x, int y, int scale, Clr border) {
		if (border != null) {
			drawField(d, x, y, SHIELD_W * scale, SHIELD_H * scale, true, new Clr[] { border, border, border, border });
		}
		arms.draw(d, x + scale, y + scale, (SHIELD_W - 2) * scale, (SHIELD_H - 2) * scale, true, null);
	}
}

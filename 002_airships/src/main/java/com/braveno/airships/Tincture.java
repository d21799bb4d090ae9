package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Clr;

/**
 * A tincture (heraldic colour or metal) of a coat of arms. The rule of tincture: metal is not put
 * on metal, nor colour on colour. values() is the list of all tinctures in order.
 */
public strictfp class Tincture {
	private static final ArrayList<Tincture> VALUES = new ArrayList<Tincture>();

	public static final Tincture OR = new Tincture("OR", true, 232, 184, 48), ARGENT = new Tincture("ARGENT", true, 236, 236, 230), GULES = new Tincture("GULES", false, 190, 36, 36), AZURE = new Tincture("AZURE", false, 36, 76, 168), VERT = new Tincture("VERT", false, 40, 130, 60), PURPURE = new Tincture("PURPURE", false, 120, 50, 140), SABLE = new Tincture("SABLE", false, 36, 32, 32);

	private final String name;
	public final boolean metal;
	public final Clr tint;
	/** The tint as red, green and blue parts (0 to 1), the form shaders take it in. */
	public final float[] replacementValue;

	private Tincture(String name, boolean metal, int r, int g, int b) {
		this.name = name;
		this.metal = metal;
		this.tint = new Clr(r, g, b);
		this.replacementValue = new float[] { r / 255f, g / 255f, b / 255f };
		VALUES.add(this);
	}

	public static List<Tincture> values() {
		return Collections.unmodifiableList(VALUES);
	}

	/** The tincture of the given name, as name() gives it. */
	public static Tincture valueOf(String name) {
		for (Tincture t : VALUES) {
			if (t.name.equals(name)) { return t; }
		}
		throw new IllegalArgumentException("No tincture " + name);
	}

	public String name() {
		return name;
	}

	/** The place in values(). */
	public int ordinal() {
		return VALUES.indexOf(this);
	}

	@Override
	public String toString() {
		return name;
	}

	/** The name in the current language, as a blazon spells it. */
	public String getName() {
		return Lang._t("tincture_" + name);
	}
}

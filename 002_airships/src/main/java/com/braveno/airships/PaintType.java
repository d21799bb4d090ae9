package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/**
 * A kind of paint for armour, modules and decals: the colour or the metal of the owner's coat of
 * arms, or a fixed colour.
 */
public strictfp enum PaintType {
	ARMS_COLOUR(null), ARMS_METAL(null), BLACK(new Clr(40, 36, 34)), WHITE(new Clr(232, 228, 216)), GREY(new Clr(128, 128, 124)), RED(new Clr(150, 40, 32)), BLUE(new Clr(40, 64, 140)), GREEN(new Clr(48, 110, 52));

	/** The constant's name, as designs spell it. */
	public final String name = name();
	private final Clr fixed;

	PaintType(Clr fixed) {
		this.fixed = fixed;
	}

	/** The name in the current language. */
	public String getName() {
		return Lang._t("paint_" + name);
	}

	/** The colour the paint gives under these arms (grey for arms paints when there are none). */
	public Clr getTint(CoatOfArms arms) {
		if (fixed != null) {
			return fixed;
		}
		if (arms == null) {
			return GREY.fixed;
		}
		return (this == ARMS_COLOUR ? arms.getFirstColour() : arms.getFirstMetal()).tint;
	}

	/** The paint as the red, green and blue parts (0 to 1) that a decal's coloured pixels take. */
	public float[] getPaintType(CoatOfArms arms) {
		Clr c = getTint(arms);
		return new float[] {c.r / 255f, c.g / 255f, c.b / 255f};
	}
}

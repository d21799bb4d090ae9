package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/**
 * A tincture (heraldic colour or metal) of a coat of arms. The rule of tincture: metal is not put
 * on metal, nor colour on colour.
 */
public strictfp enum Tincture {
	OR(true, 232, 184, 48), ARGENT(true, 236, 236, 230), GULES(false, 190, 36, 36), AZURE(false, 36, 76, 168), VERT(false, 40, 130, 60), PURPURE(false, 120, 50, 140), SABLE(false, 36, 32, 32);

	public final boolean metal;
	public final Clr tint;
	/** The tint as red, green and blue parts (0 to 1), the form shaders take it in. */
	public final float[] replacementValue;

	Tincture(boolean metal, int r, int g, int b) {
		this.metal = metal;
		this.tint = new Clr(r, g, b);
		this.replacementValue = new float[] { r / 255f, g / 255f, b / 255f };
	}

	/** The name in the current language, as a blazon spells it. */
	public String getName() {
		return Lang._t("tincture_" + name());
	}
}

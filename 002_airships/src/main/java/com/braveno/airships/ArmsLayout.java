package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/** The layout of a coat of arms: how the shield is divided and where the charges go. */
public strictfp enum ArmsLayout {
	;

	public int charges;
	public int tinctures;

	public void drawLayout(MyDraw d, int i1, int i2) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public void drawShield(CoatOfArms arms, MyDraw d, int i1, int i2, int i3, Clr clr) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

package com.braveno.airships;

/** Air resistance of a ship in combat, by the direction the air comes from. */
public strictfp class Aerodynamics {
	public static void drag(MyDraw d, Airship ship, Aerodynamics.Dir dir) {
		throw new UnsupportedOperationException("missing: combat");
	}

	/** The side of a ship the air comes from. */
	public strictfp enum Dir {
		FROM_BACK, FROM_BOTTOM, FROM_FRONT, FROM_TOP;
	}
}

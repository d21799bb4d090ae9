package com.braveno.airships;

import com.braveno.catengine.util.Clr;

/** Panel that shows a ship's profile. */
public strictfp class ShipProfilePanel {
	public static Clr OVERLAY;
}

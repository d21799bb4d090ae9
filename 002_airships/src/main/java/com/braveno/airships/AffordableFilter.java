package com.braveno.airships;

import java.io.*;

/** File-screen filter that only lets through ship designs the player can afford. */
public strictfp class AffordableFilter implements FileScreen.Filter {
	public AffordableFilter(int i, ShipHelperWidget shipHelperWidget, Airship ship) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public boolean retain(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

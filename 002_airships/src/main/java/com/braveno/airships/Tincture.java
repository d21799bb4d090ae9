package com.braveno.airships;

import java.util.*;
import com.braveno.catengine.util.Clr;

/** A tincture (heraldic colour or metal) of a coat of arms. */
public strictfp class Tincture {
	public float[] replacementValue;
	public Clr tint;

	public static ArrayList<Tincture> values() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static Tincture valueOf(String name) {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public int ordinal() {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

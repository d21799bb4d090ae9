package com.braveno.airships;

import org.json.*;

/** A category of decals in the ship editor, loaded from the data files. */
public strictfp class DecalCategory extends Loadable {
	public DecalCategory(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public static DecalCategory ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}
}

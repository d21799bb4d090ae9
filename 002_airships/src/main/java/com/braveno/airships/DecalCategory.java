package com.braveno.airships;

import org.json.*;

/** A category of decals in the ship editor, loaded from the data files. Keys: name. A decal names its category. */
public strictfp class DecalCategory extends Loadable {
	public DecalCategory(JSONObject o) {
		super(o.getString("name"));
	}

	public static DecalCategory ofName(String s) {
		return Loadable.ofName(DecalCategory.class, s);
	}
}

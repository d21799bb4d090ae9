package com.braveno.airships;

import java.util.*;
import org.json.*;

/** The look of a combat background (sky, backdrops, birds), loaded from the data files. */
public strictfp class CombatBackgroundFlavor extends Loadable {
	public ArrayList<BackdropType> backdrops = new ArrayList<>();
	public BirdType birds;

	public CombatBackgroundFlavor(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}

	public LandscapeType getLandscapeType(Random r) {
		throw new UnsupportedOperationException("missing: ship");
	}

	public static CombatBackgroundFlavor ofName(String s) {
		throw new UnsupportedOperationException("missing: ship");
	}
}

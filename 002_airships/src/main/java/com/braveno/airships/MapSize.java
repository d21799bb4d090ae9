package com.braveno.airships;

import org.json.*;

/** A map size setting of the strategic campaign, loaded from the data files. */
public strictfp class MapSize extends Loadable {
	public int empires;
	public int gridSize;
	public int nests;
	public int townsPerEmpire;

	public MapSize(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static MapSize ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

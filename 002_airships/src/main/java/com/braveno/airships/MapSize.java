package com.braveno.airships;

import org.json.*;

/**
 * A map size setting of the strategic campaign, loaded from the data files. Keys: name, gridSize
 * (tiles a side), empires, townsPerEmpire, nests.
 */
public strictfp class MapSize extends Loadable {
	public int empires;
	public int gridSize;
	public int nests;
	public int townsPerEmpire;

	public MapSize(JSONObject o) {
		super(o.getString("name"));
		empires = o.getInt("empires");
		gridSize = o.getInt("gridSize");
		nests = o.getInt("nests");
		townsPerEmpire = o.getInt("townsPerEmpire");
	}

	public String getName() {
		return Lang._t("mapsize_" + name);
	}

	public static MapSize ofName(String s) {
		return Loadable.ofName(MapSize.class, s);
	}
}

package com.braveno.airships;

import org.json.*;

/**
 * A sea level setting of the strategic campaign, loaded from the data files. Keys: name, boundary
 * (height below which a tile is water), tilt (slope of the land across the map, 0 for none),
 * empireLandshipFocusChance.
 */
public strictfp class SeaLevelSetting extends Loadable {
	public double boundary;
	public double empireLandshipFocusChance;
	public int tilt;

	public SeaLevelSetting(JSONObject o) {
		super(o.getString("name"));
		boundary = o.getDouble("boundary");
		empireLandshipFocusChance = o.getDouble("empireLandshipFocusChance");
		tilt = o.optInt("tilt", 0);
	}

	public String getName() {
		return Lang._t("sealevel_" + name);
	}

	public static SeaLevelSetting ofName(String s) {
		return Loadable.ofName(SeaLevelSetting.class, s);
	}
}

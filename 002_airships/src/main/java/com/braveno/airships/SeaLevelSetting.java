package com.braveno.airships;

import org.json.*;

/** A sea level setting of the strategic campaign, loaded from the data files. */
public strictfp class SeaLevelSetting extends Loadable {
	public double boundary;
	public double empireLandshipFocusChance;
	public int tilt;

	public SeaLevelSetting(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static SeaLevelSetting ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

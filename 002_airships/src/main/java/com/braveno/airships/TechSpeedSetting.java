package com.braveno.airships;

import org.json.*;

/** A technology speed setting of the strategic campaign, loaded from the data files. */
public strictfp class TechSpeedSetting extends Loadable {
	public TechSpeedSetting(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static TechSpeedSetting ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

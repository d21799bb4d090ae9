package com.braveno.airships;

import org.json.*;

/**
 * A technology speed setting of the strategic campaign, loaded from the data files. Keys: name,
 * researchPerDay (research points an empire gains a day).
 */
public strictfp class TechSpeedSetting extends Loadable {
	public double researchPerDay;

	public TechSpeedSetting(JSONObject o) {
		super(o.getString("name"));
		researchPerDay = o.getDouble("researchPerDay");
	}

	public String getName() {
		return Lang._t("techspeed_" + name);
	}

	public static TechSpeedSetting ofName(String s) {
		return Loadable.ofName(TechSpeedSetting.class, s);
	}
}

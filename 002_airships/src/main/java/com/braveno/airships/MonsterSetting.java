package com.braveno.airships;

import org.json.*;

/**
 * A monster setting of the strategic campaign, loaded from the data files. Keys: name,
 * nestDensityMult and nestIncomeMult, which scale the difficulty's nest density and income.
 */
public strictfp class MonsterSetting extends Loadable {
	public double nestDensityMult;
	public double nestIncomeMult;

	public MonsterSetting(JSONObject o) {
		super(o.getString("name"));
		nestDensityMult = o.getDouble("nestDensityMult");
		nestIncomeMult = o.getDouble("nestIncomeMult");
	}

	public String getName() {
		return Lang._t("monsters_" + name);
	}

	public static MonsterSetting ofName(String s) {
		return Loadable.ofName(MonsterSetting.class, s);
	}
}

package com.braveno.airships;

import org.json.*;

/** A monster setting of the strategic campaign, loaded from the data files. */
public strictfp class MonsterSetting extends Loadable {
	public MonsterSetting(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}

	public String getName() {
		throw new UnsupportedOperationException("missing: campaign");
	}

	public static MonsterSetting ofName(String s) {
		throw new UnsupportedOperationException("missing: campaign");
	}
}

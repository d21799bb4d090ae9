package com.braveno.airships;

import org.json.*;

/** A research speed setting of the strategic campaign, loaded from the data files. */
public strictfp class ResearchSpeed extends Loadable {
	public ResearchSpeed(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: campaign");
	}
}

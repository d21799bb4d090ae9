package com.braveno.airships;

import org.json.*;

/** The body plan of a crew type, loaded from the data files. */
public strictfp class BodyPlan extends Loadable {
	public BodyPlan(JSONObject o) {
		super(o.getString("name"));
		throw new UnsupportedOperationException("missing: ship");
	}
}

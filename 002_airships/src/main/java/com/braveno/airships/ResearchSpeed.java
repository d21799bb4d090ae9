package com.braveno.airships;

import org.json.*;

/**
 * How fast an AI empire researches, loaded from the data files; each AI empire gets one at random.
 * Keys: name, mult (factor on the research an empire gains).
 */
public strictfp class ResearchSpeed extends Loadable {
	public double mult;

	public ResearchSpeed(JSONObject o) {
		super(o.getString("name"));
		mult = o.getDouble("mult");
	}
}

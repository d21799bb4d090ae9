package com.braveno.airships;

import java.util.*;
import org.json.*;

/**
 * The body plan of a crew type, loaded from the data files: the names of its parts, in the order
 * they are drawn (later over earlier). Keys: name, parts.
 */
public strictfp class BodyPlan extends Loadable {
	public final ArrayList<String> parts = new ArrayList<String>();

	public BodyPlan(JSONObject o) {
		super(o.getString("name"));
		JSONArray a = o.getJSONArray("parts");
		for (int i = 0; i < a.length(); i++) {
			parts.add(a.getString(i));
		}
	}
}

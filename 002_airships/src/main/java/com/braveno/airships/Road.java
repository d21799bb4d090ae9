/*
 * A route stored as a list of integer pairs and flagged as by sea or not; it converts to and from
 * JSON with the pairs flattened into one array.
 */
package com.braveno.airships;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public strictfp class Road {
	public boolean seaRoute;
	public ArrayList<int[]> intPath = new ArrayList<int[]>();
	
	public Road() {}
	
	public Road(JSONObject o) {
		seaRoute = o.getBoolean("seaRoute");
		JSONArray pathA = o.getJSONArray("intPath");
		// Reads two values per step, so an array of odd length makes getInt throw at its last
		// index.
		for (int i = 0; i < pathA.length(); i += 2) {
			intPath.add(new int[] { pathA.getInt(i), pathA.getInt(i + 1) });
		}
	}
	
	public JSONObject toJSON(WorldMap wm) {
		JSONObject o = new JSONObject().put("seaRoute", seaRoute);
		JSONArray pathA = new JSONArray();
		o.put("intPath", pathA);
		for (int[] n : intPath) {
			pathA.put(n[0]);
			pathA.put(n[1]);
		}
		return o;
	}
	
	@Override
	public String toString() {
		// The length counts segments, one fewer than the points, so an empty path reports -1.
		return "road of length " + (intPath.size() - 1);
	}
}

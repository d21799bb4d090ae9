/*
 * Builds a loadable entry from the "name" string of a JSON object.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class CityName extends Loadable {
	public CityName(JSONObject o) { super(o.getString("name")); }
}

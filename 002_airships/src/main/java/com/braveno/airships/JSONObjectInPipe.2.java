/*
 * Reads named child objects from one wrapped JSONObject: read(id) returns the object stored under
 * key id.
 */
package com.braveno.airships;

import java.io.IOException;

import org.json.JSONObject;

public strictfp class JSONObjectInPipe implements InPipe {
	public final JSONObject o;
	public JSONObjectInPipe(JSONObject o) { this.o = o; }
	
	public JSONObject read(String id) throws IOException {
		return o.getJSONObject(id);
	}
}

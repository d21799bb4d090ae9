/*
 * Serves keyed reads from a packed save by returning the named sub-object of the single wrapping
 * JSON object.
 */
package com.braveno.airships;

import java.io.IOException;

import org.json.JSONObject;

public strictfp class PackedJSONInPipe implements InPipe {
	public final JSONObject o;
	
	public PackedJSONInPipe(JSONObject o) { this.o = o; }

	@Override public JSONObject read(String key) throws IOException {
		return o.getJSONObject(key);
	}
}

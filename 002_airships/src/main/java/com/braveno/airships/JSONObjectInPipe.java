/*
 * Wraps one JSON object as an input source whose read returns the nested object stored under the
 * given key.
 */
package com.braveno.airships;

import java.io.IOException;

import org.json.JSONObject;

public strictfp class JSONObjectInPipe implements InPipe {
	public final JSONObject o;
	public JSONObjectInPipe(JSONObject o) { this.o = o; }
	public JSONObject read(String id) throws IOException { return o.getJSONObject(id); }
}

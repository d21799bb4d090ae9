/*
 * Position, size and kind of a flag, read from a JSON object or given directly.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class FlagSpec {
	public static strictfp enum Type {
		ARMS,
		PENNANT
	}
	
	public final int x, y;
	public final int size;
	public final FlagSpec.Type type;
	
	public FlagSpec(JSONObject o) {
		x = o.getInt("x");
		y = o.getInt("y");
		size = o.getInt("size");
		// valueOf throws IllegalArgumentException unless the string is exactly ARMS or PENNANT;
		// missing integer keys throw JSONException.
		type = Type.valueOf(o.getString("type"));
	}
	
	public FlagSpec(int x, int y, int size, FlagSpec.Type type) {
		this.x = x;
		this.y = y;
		this.size = size;
		this.type = type;
	}
}

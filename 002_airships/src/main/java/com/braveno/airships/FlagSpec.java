/*
 * Describes where a flag is drawn and how: its position, its size, and whether it shows arms or a
 * pennant. It is read from JSON or given directly.
 */
package com.braveno.airships;

import org.json.JSONObject;

public strictfp class FlagSpec {
	public strictfp enum Type {
		ARMS,
		PENNANT,
	}
	
	public final int x, y, size;
	public final Type type;
	
	public FlagSpec(JSONObject o) {
		x = o.getInt("x");
		y = o.getInt("y");
		size = o.getInt("size");
		// Type.valueOf throws if the string is not exactly ARMS or PENNANT.
		type = Type.valueOf(o.getString("type"));
	}
	
	public FlagSpec(int x, int y, int size, Type type) {
		this.x = x;
		this.y = y;
		this.size = size;
		this.type = type;
	}
}

/*
 * Marks types that can turn themselves into a JSONObject through toJSON.
 */
package com.braveno.airships;

import org.json.JSONObject;

public interface JSONAble {
	public JSONObject toJSON();
}
